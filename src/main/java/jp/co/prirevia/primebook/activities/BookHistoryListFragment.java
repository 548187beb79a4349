/*
 * Shows the book table newest first by add_date in a list backed by a CursorLoader and
 * BookHistoryAdapter, and turns a tap on a book into a QuickAction popup. The popup has one
 * checkable entry per child row, checked when that child's shelf already holds the book. It also
 * has a delete entry when external storage is present. Toggling a child entry writes the shelf
 * change on a background thread, and the delete entry opens BookDelDialog. While the fragment is
 * resumed, a Timer runs StatusUpdateTask against the list, and a header button opens
 * StoreActivity; onActivityCreated must create the adapter before initLoader so the loader
 * callbacks have an adapter to swap into.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.store.StoreActivity;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

/**
 * Book list fragment; the host activity must implement OnBookDeletedListener or attaching fails.
 */
public class BookHistoryListFragment extends
        ListFragment
        implements LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    public static final String CHILD_ID = "CHILD_ID";

    static final String TAG = BookHistoryListFragment.class.getSimpleName();
    /**
     * Created in onResume and cancelled in onPause; a fresh Timer is needed on every resume
     * because a cancelled Timer accepts no more tasks.
     */
    private Timer mStatusTimer;
    /**
     * Identifies this fragment's single loader within its LoaderManager; the same id reconnects to
     * an existing loader after a configuration change.
     */
    private static final int LOADER_ID = 12948;

    /**
     * Cursor adapter to supply data to underlying list view.
     */
    private CursorAdapter mAdapter = null;

    /**
     * Underlying list view.
     */
    private ListView mList = null;
    
    public interface OnBookListItemClickListener {
        void onBookItemClick(long bookId);
    }

    public interface OnBookDeletedListener {
        void onBookDeleted(long bookId);
    }

    /**
     * Appends the delete entry after all child entries, so the click handler can recognise it by
     * an index at or past the child count. Without external storage nothing is added and the popup
     * holds only children.
     */
    private void addDeleteAction(QuickAction quickAction, final int state) {
        if (PrimebookProvider.hasExternalStorage()) {
            ActionItem actionItem = new ActionItem();
            actionItem.setTitle(getResources().getString(
                    R.string.message_process_book_delete));
            actionItem.setIcon(getResources().getDrawable(
                    R.drawable.ic_delete));
            // Not sticky, so tapping delete closes the popup, unlike the sticky child entries.
            actionItem.setSticky(false);
            actionItem.setChecked(false);
            quickAction.addActionItem(actionItem);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //prevent color change when for click on default selector
        mList = getListView();
        mList.setCacheColorHint(0);
        mAdapter = new BookHistoryAdapter(getActivity(), null,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mList.setOnItemClickListener(this);
        setListAdapter(mAdapter);
        // Results arrive in onLoadFinished, which swaps them into mAdapter, so the adapter has to
        // exist before this call.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        if (!(activity instanceof OnBookDeletedListener)) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement the OnBookDeletedListener interface");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Only _id, state and cover_image_url are fetched, so the adapter's row views can read
        // only these columns; no filter, newest rows first.
        Uri uri = PrimebookProvider.URI_BOOK_TABLE;
        return new CursorLoader(getActivity(), // Context
                uri, // URI
                new String[] { // Projection to include
                    "_id",
                    "state",
                    "cover_image_url", },
                null, // Columns for the WHERE clause
                null, // Values for the WHERE clause
                "add_date DESC"// sort
                );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookhistory, container,
                false);

        BitmapUtilities.fixBackgroundRepeat(view
                .findViewById(R.id.fragment_bookhistory));

        Button btnLibrary = (Button) view.findViewById(R.id.btn_to_store);
        btnLibrary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StoreActivity.class);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Builds the popup for the tapped row in this order: read the book's id and state, add one
     * entry per child with its current shelf membership, add the delete entry, wire the taps, then
     * show it.
     */
    public void onItemClick(final AdapterView<?> parent, final View view,
            final int position, final long id) {
        // Get the Cursor
        Cursor cursor = mAdapter.getCursor();
        // Move to the selected book
        if (cursor != null) {
            // The list is filled from this same cursor, so the row position is also the cursor
            // row.
            cursor.moveToPosition(position);
            // Get the _ID value
            final long bookId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("_id"));

            final int state = cursor.getInt(cursor
                    .getColumnIndexOrThrow("state"));

            final QuickAction quickAction = new QuickAction(getActivity());
            final List<Long> childIds = new ArrayList<Long>();

            // No selection or sort order, so every child comes back in the provider's default
            // order; this query runs synchronously on the UI thread on each tap.
            Cursor childrenCursor = getActivity().getContentResolver().query(
                    PrimebookProvider.URI_CHILD,
                    new String[] { "_id",
                            "name" }, null,
                    null, null);

            // One size is used for both width and height, so avatars are square.
            final int avatarSize = getResources().getDimensionPixelSize(
                    R.dimen.avatar_small);

            // Each child adds exactly one entry and one id in the same order, so childIds.get(i)
            // is the child behind entry i.
            while (childrenCursor.moveToNext()) {
                ActionItem actionItem = new ActionItem();
                final long childId = childrenCursor
                        .getLong(childrenCursor
                                .getColumnIndexOrThrow("_id"));
                actionItem
                        .setTitle(childrenCursor.getString(childrenCursor
                                .getColumnIndexOrThrow("name")));
                Bitmap avatarBitmap = ChildModel.loadPhotoBitmap(
                        getActivity(), childId, avatarSize, avatarSize);
                // A child without a photo keeps a title-only entry with no icon.
                if (avatarBitmap != null) {
                    actionItem.setIcon(new BitmapDrawable(getResources(),
                            avatarBitmap));
                }

                // Sticky entries leave the popup open after a tap, so several children can be
                // toggled in one go.
                actionItem.setSticky(true);
                // Starts checked when this child's shelf already contains the book.
                actionItem
                        .setChecked(ChildModel.hasChildBookInShelf(
                                getActivity(), childId, bookId));
                quickAction.addActionItem(actionItem);
                childIds.add(Long.valueOf(childId));
            }
            childrenCursor.close();

            addDeleteAction(quickAction, state);

            quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
                @Override
                public void onItemClick(QuickAction quickAction, int index, int actionId) {
                    // Only the delete entry can sit at or past the child count: with three
                    // children, indices 0 to 2 are children and index 3 is delete.
                    if (index >= childIds.size()) {
                        DialogFragment dialog = BookDelDialog.getInstance(
                                getActivity(), bookId);
                        dialog.show(getActivity().getSupportFragmentManager(),
                                "book_del_dialog");
                    } else {
                        final long childId = childIds.get(index);
                        ActionItem actionItem = quickAction.getActionItem(index);
                        // The state before the tap decides the action: checked means the book is
                        // on the shelf and gets removed, unchecked means it gets added.
                        final boolean checked = actionItem.isChecked();
                        // The check mark flips at once on the UI thread; the database change runs
                        // on a background thread so the popup stays responsive, through the app's
                        // context, which stays when the screen is left meanwhile.
                        actionItem.setChecked(!checked);
                        final Context context = getActivity().getApplicationContext();
                        new Thread() {
                            public synchronized void run() {
                                if (checked)
                                    ChildModel.removeBookFromShelf(
                                            context, childId, bookId);
                                else
                                    ChildModel.addBookToShelf(context,
                                            childId, bookId);

                                // Builds URI_CHILD/<childId>/books, for example URI_CHILD/7/books
                                // for child 7, so observers of that child's shelf reload once the
                                // write is done.
                                Uri uri = Uri
                                        .withAppendedPath(
                                                PrimebookProvider.URI_CHILD,
                                                childId + "/books");
                                context.getContentResolver()
                                        .notifyChange(uri, null);
                            }
                        }.start();

                    }
                }
            });

            // The popup is anchored to the tapped row's view.
            quickAction.show(view);

        }
    }

    @Override
    public void onListItemClick(final ListView l, final View v,
            final int position, final long id) {
        Log.i(TAG, "Item clicked: " + id);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor c) {
        Log.e(TAG, "swap cursor!");
        // swapCursor hands back the previous cursor without closing it; the loader owns its
        // cursors and closes them itself.
        mAdapter.swapCursor(c);
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        Log.e(TAG, "reset cursor!");
        // Drops the adapter's reference before the loader closes the cursor, so the list stops
        // reading from it.
        mAdapter.swapCursor(null);
        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic status task while the fragment is not in the foreground.
        mStatusTimer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        mStatusTimer = new Timer();
        // First run after 500 ms, then every 2500 ms. The Handler is created here, on the main
        // thread where onResume runs, so it is bound to the main looper.
        mStatusTimer.schedule(new StatusUpdateTask( getActivity(), mList, new Handler()),
                        500, 2500);
    }
}
