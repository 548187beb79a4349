package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Lists children from the provider and opens a QuickAction menu on each row for the shelf, photo,
 * edit and delete actions.
 */
public class ChildListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int              ACTION_DELETE = 3;
    private static final int              ACTION_EDIT = 2;
    private static final int              ACTION_GO_TO_SHELF = 0;
    private static final int              ACTION_PHOTO_GALLERY = 1;
	private static final int              CAMERA_CAPTURE = 2;
    private static final int              LOADER_ID = 129767;
    static final String                   TAG = ChildListFragment.class.getSimpleName();

    /**
     * The request code that onActivityResult checks to tell a crop result apart from other
     * results.
     */
    private static final int PHOTO_CROP = 1; // Go to different activity to get a rect to crop, which return an cropped image


    ChildListAdapter mAdapter = null;
    private ListView mList    = null;

    // QuickAction related:
    private QuickAction mQuickAction;

	private boolean checkSupportForCameraCropping() {
		final Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		
    	final PackageManager packageManager = getActivity().getPackageManager();
    	final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
    	
    	return !(list.size() == 0);
	}
	
	// Below are the callbacks from {@link QuickAction}
	
	final void invokeGetContentActivity(final long childId) {
        // The extras ask the picker for a square 1:1 crop scaled to 64x64 and returned inline, so
        // the bitmap comes back in the result's "data" extra rather than as a file.
        try {
    		final Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
    		
    		getContentIntent.setType("image/*");
    		getContentIntent.putExtra("crop", "true");
    		getContentIntent.putExtra("outputX", 64);
    		getContentIntent.putExtra("outputY", 64);
    		getContentIntent.putExtra("aspectX", 1);
    		getContentIntent.putExtra("aspectY", 1);
    		getContentIntent.putExtra("scale", true);
    		getContentIntent.putExtra("return-data", true);

            final Intent intent = Intent.createChooser(getContentIntent,"Choose Photo");
            
            startActivityForResult(intent, PHOTO_CROP);
        } catch (ActivityNotFoundException e) {
            // Only this log line is written when no activity can handle the chooser, so the user
            // gets no feedback.
            Log.e(TAG, "Device does not support image cropping");
        }
    }
    
    
    /**
     * Initialize quickaction
     */
    public void initializeQuickAction() {
        mQuickAction = new QuickAction(getActivity());
        
        // go to shelf
        ActionItem nextItem     = new ActionItem();
        nextItem.setActionId(ACTION_GO_TO_SHELF);
        nextItem.setIcon(getResources().getDrawable(R.drawable.book_shelf));
        nextItem.setTitle(getResources().getString(R.string.ui_act_book_list));
        mQuickAction.addActionItem(nextItem);
        
        // photo gallery
        nextItem     = new ActionItem();
        nextItem.setActionId(ACTION_PHOTO_GALLERY);
        nextItem.setIcon(getResources().getDrawable(R.drawable.qa_photo));
        nextItem.setTitle(getResources().getString(R.string.ui_act_photo));
        mQuickAction.addActionItem(nextItem);
        
        //edit
        nextItem      = new ActionItem();
        nextItem.setActionId(ACTION_EDIT);
        nextItem.setIcon(getResources().getDrawable(R.drawable.qa_edit));
        nextItem.setTitle(getResources().getString(R.string.ui_act_edit));
        mQuickAction.addActionItem(nextItem);
        
        // delete
        nextItem      = new ActionItem();
        nextItem.setActionId(ACTION_DELETE);
        nextItem.setIcon(getResources().getDrawable(R.drawable.qa_delete));
        nextItem.setTitle(getResources().getString(R.string.ui_act_toolbar_delete));
        mQuickAction.addActionItem(nextItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A screen made anew while the picker was open still knows whose photo comes back.
        if (savedInstanceState != null) {
            cChildId = savedInstanceState.getLong("child_id");
        }
        mList = getListView();
        // A zero (transparent) cache color hint keeps the custom background visible while the list
        // scrolls.
        mList.setCacheColorHint(0);
        // The adapter starts with a null cursor, and the list stays empty until onLoadFinished
        // supplies one.
        mAdapter = new ChildListAdapter(getActivity(), null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        setListAdapter(mAdapter);
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    /**
     * Get cropped image from Activity and store it in the database
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are dropped entirely, including those for other request
        // codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PHOTO_CROP) {
	            Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
	            // A picker that does not crop answers with the picture's URI instead.
	            if (bitmap == null) {
	                bitmap = BitmapUtilities.loadFileBitmap(getActivity(), data.getData(), 64, 64, 0);
	            }
	            // The returned photo gets rounded corners with radius 10 before it is stored and
	            // shown.
	            final Bitmap roundedBitmap = BitmapUtilities.createRoundedBitmap(bitmap, 10);
	            
	            // cChildId and cChildHolder were set by the QuickAction click that launched the
	            // picker, so they name the child being edited; a list made anew meanwhile has no
	            // holder, and its rows load the stored photo.
	            ChildModel.changePhotoBitmap(getActivity(), cChildId, roundedBitmap);
	            
	            if (cChildHolder != null) {
	                cChildHolder.photoView.setImageBitmap(roundedBitmap);
	            }
            } else {
            	super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public interface OnChildSelectedListener {
        /**
         * Call back when the child is selected from the list
         * @param childId The child id selected
         */
        void onChildSelected(long childId);
        
        void onChildDeleted(long childId);
    }

    // host activity notified about child selection
    OnChildSelectedListener mChildSelectedListener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnChildSelectedListener, and attaching to any other
            // activity fails fast here.
            mChildSelectedListener = (OnChildSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement the OnChildSelectedListener inteface");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == mList) {
            final MenuInflater mi = getActivity().getMenuInflater();
            mi.inflate(R.menu.child_context, menu);
        }
    }

    /**
     * The current child id is used to detect on the callback. Since we use the Gallery Intent to select an image
     * and then finish the interaction with Crop.
     */
    long cChildId;
    
    /**
     * Cached view holder of the child whose photo is being changed, so the new photo can be set directly.
     */
    ChildListAdapter.ChildViewHolder cChildHolder = null;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // build child uri
        final Uri childUri = PrimebookProvider.URI_CHILD;

        // The projection lists the columns the adapter reads, including "_id", which both
        // CursorAdapter and the click handler require.
        return new CursorLoader(getActivity(), childUri,
                new String[] { "_id", "name", "birthday", "female" }, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The QuickAction is built before the list can be clicked, because onListItemClick uses
        // mQuickAction without a null check.
        initializeQuickAction();
        final View rootView = inflater.inflate(R.layout.child_list_frame, container, false);
        
        BitmapUtilities.fixBackgroundRepeat(rootView.findViewById(R.id.main_background));

        /**
         * Register onClickListener to the Add buttons, A dialog will pop up if the add button clicked.
         */
        final Button addButton = (Button) rootView.findViewById(R.id.add_child);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // An id of -1 with null fields opens the dialog to add a new child rather than
                // edit one.
                ChildAddDialog.getInstance(getActivity(), -1L, null, null, true).
                    show(getActivity().getSupportFragmentManager(), "child_add_dialog");
            }
        });

        return rootView;
    }

    /**
     * List item clicked. SelectItem Quick action and pop up on it.
     */
    @Override
    public void onListItemClick(ListView l, final View v, final int position, final long id) {
        Log.i(TAG, "Item clicked: " + id);
        // The listener is replaced on every click so that it captures this row's view and
        // position.
        mQuickAction.show(v);
        
        mQuickAction.setOnActionItemClickListener(
        new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                final ChildListAdapter.ChildViewHolder holder = (ChildListAdapter.ChildViewHolder) v.getTag();

                Cursor cursor = mAdapter.getCursor();
                // The adapter may have left the cursor on another row while binding views
                cursor.moveToPosition(position);

                final long childId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // Saved in fields because the photo result arrives later in onActivityResult,
                // which has no other way to know the child.
                cChildId = childId;
                cChildHolder = holder;

                switch (actionId) {
                case ACTION_GO_TO_SHELF:
                    mChildSelectedListener.onChildSelected(childId);
                    break;

                case ACTION_EDIT:
                    // The edit dialog is prefilled from the values cached in the row's view
                    // holder.
                    ChildAddDialog.getInstance(getActivity(), holder.id, holder.name, holder.birth, holder.female).
                        show(ChildListFragment.this.getActivity().getSupportFragmentManager(), "child_add_dialog");

                    break;

                case ACTION_PHOTO_GALLERY:
                	invokeGetContentActivity(childId);
                	
                    break;
                case ACTION_DELETE:

                    // delete_child dialog
                    ChildDelDialog.getInstance(getActivity(), childId).show(getActivity().getSupportFragmentManager(), "child_del_dialog");
                default:
                    break;
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("child_id", cChildId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
