/*
 * Shows one page of a book as a two-page spread with subtitle, a language picker and a list of the
 * book's user recordings, and lets the user add, rename, delete, record and play per-page audio.
 * onActivityCreated reads the arguments into fields, draws the page through
 * updateLanguageRelatedStuff, then wires a language spinner over a plain query cursor and a
 * recording spinner fed by a CursorLoader. The selected recording's id in mRecordingId and the
 * current mBookId and mPage build the URIs used to record, play and delete. One
 * VoiceStatusViewHandler serves every audio action, and its isFree() state decides whether a
 * button starts or stops. The static sLastRecordingName carries the chosen title across list
 * reloads so the same recording is reselected.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.BitmapUtilities;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;

public class RecordingFragment extends Fragment
{
  /**
   * Argument keys read in onActivityCreated; a missing book id or page becomes -1, and a missing
   * language falls back to the book's default language.
   */
  public static final String EXTRA_PAGE = "page";
  public static final String EXTRA_BOOK_ID = "book_id";
  public static final String EXTRA_LANGUAGE = "language";
  
  static final String TAG = RecordingFragment.class.getSimpleName();
  
  /**
   * Cursor over the book's languages ordered by language_id; it backs the language spinner and is
   * closed in onDestroy.
   */
  Cursor mLanguageCursor;
  VoiceStatusViewHandler   mVoiceStatusHandler;
  long                     mBookId;
  String                   mLanguage;
  /**
   * Id of the recording picked in the recording spinner; -1 means none, and deleteRecording then
   * does nothing.
   */
  long                     mRecordingId = -1;
  int                      mPage;
  /**
   * Host activity, set in onActivityCreated and refreshed in onResume; setLanguage checks it for
   * null to skip redrawing before setup.
   */
  Activity                 mContext;
  private ImageView        mPageImageRight;
  private ImageView        mPageImageLeft;
  /**
   * Narrator voice of the current page, rebuilt per language by updateLanguageRelatedStuff and
   * used by playVoice and for the recording length limit.
   */
  private Uri              mVoiceUri;

  /**
   * Once the loaded list holds this many recordings, the add-recording button is hidden and
   * disabled.
   */
  private static final int    MAX_RECORDINGS          = 3;
  /**
   * Floor for a recording's maximum length: a 30000 ms voice gives 1.5 × 30000 = 45000, below
   * 60000, so 60000 is used.
   */
  private static final int    MIN_RECORDING_DURATION = 1000 * 60;                          // One minute in milliseconds
  /**
   * Static, so it outlives one fragment; set when a recording is added, renamed or selected, and
   * matched by title in onLoadFinished to reselect that recording after the list reloads.
   */
  static String               sLastRecordingName;
  
  /**
   * Without a microphone the user gets a long toast and the host activity is finished;
   * onActivityCreated still continues its setup after this call.
   */
  private void checkIfDeviceHasMicrophone ()
  {
    final PackageManager pm = mContext.getPackageManager();
    boolean hasMic = pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    
    if (!hasMic) {
      Toast toast = Toast.makeText(mContext, getString(R.string.msg_no_microphone), Toast.LENGTH_LONG);
      toast.show();
      mContext.finish();
    }
  }
  
  /**
   * Walks the whole cursor for the row whose language_id equals language and returns its index, or
   * 0 when absent so the spinner falls back to the first row; the earlier cursor position is
   * restored. Example: rows de, en, ja with "en" gives 1.
   */
  private int findLanguagePosition (String language, Cursor c)
  {
    int currentPos = c.getPosition();
    boolean languageFound = false;
    int pos = 0;
    c.moveToPosition(-1);
    while (c.moveToNext()) {
      if (language.equals(c.getString(c.getColumnIndexOrThrow("language_id")))) {
        languageFound = true;
        break;
      }
    }
    if (languageFound) {
      pos = c.getPosition();
    }
    c.moveToPosition(currentPos);
    return pos;
  }
  
  /**
   * Queries the current book and language for the row with page_number equal to mPage and returns
   * its subtitle; the cursor is closed on both branches, and a missing row throws
   * IllegalArgumentException instead of returning null.
   */
  private String getSubtitle ()
  {
    Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/languages/" + mLanguage + "/pages");
    Cursor c = mContext.getContentResolver().query(uri, new String[] { "subtitle" }, "page_number=?", new String[] { String.valueOf(mPage) }, null);
    String retVal = null;
    int subtitleColIndex = c.getColumnIndexOrThrow("subtitle");
    if(c.moveToFirst()){
      retVal = c.getString(subtitleColIndex);
      c.close();
    }else{
      c.close();
      throw new IllegalArgumentException("There is no subtitle for the given parameters!");
    }
    return retVal;
  }
  
  /**
   * Reloads everything that depends on mBookId, mLanguage and mPage: both page images and their
   * sizes, the subtitle and the voice URI. It does nothing until the view exists, since the
   * bitmaps are scaled to the view's current width and height.
   */
  final void updateLanguageRelatedStuff ()
  {
    View view = getView();
    if (view != null) {
      int frameWidth = view.getWidth();
      int frameHeight = view.getHeight();
      
      mPageImageLeft = (ImageView) view.findViewById(R.id.page_image_left);
      mPageImageRight = (ImageView) view.findViewById(R.id.page_image_right);
      
      // Left page
      int pageNumberLeft = Math.max(mPage - 1, 0);
      String name = mPage - 1 < 0 ? "art_zero" : "art_back";
      Uri leftUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/languages/" + mLanguage + "/pages/" + pageNumberLeft + "/" + name);
      Bitmap leftBitmap = BitmapUtilities.loadFileBitmap(mContext, leftUri, frameWidth, frameHeight, 0);
      mPageImageLeft.setImageBitmap(leftBitmap);
      
      // Right page
      Uri rightUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/languages/" + mLanguage + "/pages/" + mPage + "/art_front");
      Bitmap rightBitmap = BitmapUtilities.loadFileBitmap(mContext, rightUri, frameWidth, frameHeight, 0);
      mPageImageRight.setImageBitmap(rightBitmap);

      // Layout
      double dualPageAspect = (leftBitmap.getWidth() * 2.0) / leftBitmap.getHeight();
      
      ViewGroup.LayoutParams layoutRight = mPageImageRight.getLayoutParams();
      ViewGroup.LayoutParams layoutLeft = mPageImageLeft.getLayoutParams();

      double frameAspect = (double) frameWidth / frameHeight;
      // Fits the spread in the frame: a frame narrower than the spread fills the width, else the
      // height. Example: a 1000×500 frame (aspect 2.0) with aspect 1.33 takes the else branch,
      // giving height 500 and each half (int)(1.33 × 500 / 2) = 333 wide.
      if (frameAspect < dualPageAspect) {
        // Each page takes half the width and a height from the spread aspect; an 800 wide frame at
        // 1.33 gives 400 × 600 per page.
        layoutLeft.width = frameWidth / 2;
        layoutLeft.height = (int)(frameWidth / dualPageAspect);
        layoutRight.width = frameWidth / 2;
        layoutRight.height = (int)(frameWidth / dualPageAspect);
      } else {
        layoutLeft.height = frameHeight;
        layoutLeft.width = (int)(dualPageAspect * frameHeight / 2.0);
        layoutRight.height = frameHeight;
        layoutRight.width = (int)(dualPageAspect * frameHeight / 2.0);
      }
      
      mPageImageLeft.setLayoutParams(layoutLeft);
      mPageImageRight.setLayoutParams(layoutRight);

      // Subtitles
      TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
      subtitleView.setText(getSubtitle());
      // Lets long subtitles scroll inside their TextView.
      subtitleView.setMovementMethod(ScrollingMovementMethod.getInstance());
      
      // Voice
      mVoiceUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/languages/" + mLanguage + "/pages/" + mPage + "/voice");
    }
  }
  
  final void updateRecordPlayButton ()
  {
    // The recording check runs on the calling thread; only the visibility change is posted to the
    // UI thread, and the null check covers a view that is gone by the time it runs.
    final int visibility = BookModel.hasRecording(mContext, mBookId, mRecordingId, mPage) ? View.VISIBLE : View.GONE;
    mContext.runOnUiThread(new Runnable() {
      public void run ()
      {
        View view = getView();
        if (view != null) {
          view.findViewById(R.id.record_play_button).setVisibility(visibility);
        }
      }
    });
  }

  /**
   * Asks for a title in a dialog; OK inserts a recording row for this book and stores the title in
   * sLastRecordingName, so onLoadFinished selects the new entry when the list reloads.
   */
  public void addRecording (final View view)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog));
    
    final EditText text = new EditText(new ContextThemeWrapper(mContext, R.style.AlertDialog));
    builder.setView(text);
    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
      public void onClick (DialogInterface dialog, int which)
      {
        String trackName = text.getText().toString();
        ContentValues values = new ContentValues();
        sLastRecordingName = trackName;
        values.put("title", trackName);
        values.put("language_pack", mBookId);
        mContext.getContentResolver().insert(PrimebookProvider.URI_RECORDING_TABLE, values);
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void deleteRecording (View view)
  {
    // Only acts with a recording selected; the dialog offers No, deleting the whole recording, or
    // deleting only this page's file of it.
    if (mRecordingId >= 0) {
      AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog));
      builder.setMessage(R.string.msg_realy_delete);
      
      builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        public void onClick (DialogInterface dialog, int which)
        {
          // Do nothing
        }
      });
  
      builder.setPositiveButton(R.string.text_button_delete_recording, new DialogInterface.OnClickListener() {
        public void onClick (DialogInterface dialog, int which)
        {
          // The recording's file rows are deleted first, then the recording row; the play button
          // is refreshed because this page then has no recording.
          mContext.getContentResolver().delete(PrimebookProvider.URI_RECORDING_FILES_TABLE, "recording_id=?", new String[] { String.valueOf(mRecordingId) });
          mContext.getContentResolver().delete(PrimebookProvider.URI_RECORDING_TABLE, "_id=?", new String[] { String.valueOf(mRecordingId) });
          updateRecordPlayButton();
        }
      });
      
      builder.setNeutralButton(R.string.text_button_delete_recording_pages, new DialogInterface.OnClickListener() {
        public void onClick (DialogInterface dialog, int which)
        {
          // Removes only this recording's file row for mPage, keeping the recording and its other
          // pages.
          mContext.getContentResolver().delete(PrimebookProvider.URI_RECORDING_FILES_TABLE, "recording_id=? AND page_number=?", new String[] { String.valueOf(mRecordingId), String.valueOf(mPage) });
          updateRecordPlayButton();
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
    }
  }

  public String getLanguage ()
  {
    return mLanguage;
  }

  /**
   * Builds the fragment once its activity exists. getView() is used here without a null check, so
   * onCreateView must already have returned the layout.
   */
  @Override
  public void onActivityCreated (Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    mContext = getActivity();
    checkIfDeviceHasMicrophone();

    /* Get arguments */
    final long bookId = getArguments().getLong(EXTRA_BOOK_ID, -1);
    final int page = getArguments().getInt(EXTRA_PAGE, -1);
    final String language = getArguments().getString(EXTRA_LANGUAGE);

    this.mBookId = bookId;
    this.mPage = page;
    this.mLanguage = language == null ? LanguageUtilities.getDefaultLanguageForBook(bookId, getActivity()) : language;
    
    final Map<String, String> bookDetails = BookModel.getBookDetails(getActivity(), mBookId);
    // "Page Count" must be a numeric string, as parseInt throws otherwise.
    final int pageCount = Integer.parseInt(bookDetails.get("Page Count"));
    
    // Runs before the spinners exist, so the first drawing uses the argument or default language.
    updateLanguageRelatedStuff();
    /* Language Spinner */
    Uri uri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, bookId + "/languages");
    // A plain query, not a loader, so this cursor is not refreshed by the loader; it is closed in
    // onDestroy.
    mLanguageCursor = getActivity().getContentResolver().query(uri, new String[] { "language_id", "_id" }, null, null, "language_id");

    Spinner languageSpinner = (Spinner) getView().findViewById(R.id.language_spinner);
    SpinnerAdapter langAdapter = new BookPlayerLangSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, mLanguageCursor,
        new String[] { "language_id" }, new int[] {
          android.R.id.text1
        }, 0);
    languageSpinner.setAdapter(langAdapter);
    // Preselects the row of the current language, or row 0 if it is not listed.
    languageSpinner.setSelection(findLanguagePosition(this.mLanguage, mLanguageCursor));
    languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
      {
        assert mLanguageCursor.getCount() > position;
        // Moves the shared language cursor to the chosen row, reads its language_id and redraws
        // page art, subtitle and voice URI for it.
        mLanguageCursor.moveToPosition(position);
        mLanguage = mLanguageCursor.getString(mLanguageCursor.getColumnIndexOrThrow("language_id"));
        updateLanguageRelatedStuff();
      }

      @Override
      public void onNothingSelected (AdapterView<?> parent)
      {
      }
    });

    final Spinner recordingSpinner = (Spinner) getView().findViewById(R.id.recording_spinner);
    // Starts with no cursor; onLoadFinished supplies one through swapCursor.
    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, null, new String[] { "title" }, new int[] {
      android.R.id.text1
    }, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    recordingSpinner.setAdapter(adapter);
    recordingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected (AdapterView<?> parent, View view, int position, long id)
      {
        // The spinner position is the adapter cursor's row; its title and id are kept so record,
        // play and delete target that recording.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        sLastRecordingName = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        mRecordingId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        updateRecordPlayButton();
      }

      @Override
      public void onNothingSelected (AdapterView<?> parent)
      {
        // With no selection, deleteRecording does nothing and record and play URIs carry -1.
        mRecordingId = -1;
      }
    });

    // The fragment's own loader manager keeps the loader, so each RecordingFragment gets its own
    // loader and callbacks, and the loader ends with the fragment.
    this.getLoaderManager().initLoader(this.getClass().hashCode(), null, new LoaderManager.LoaderCallbacks<Cursor>() {

      @Override
      public CursorLoader onCreateLoader (int id, Bundle args)
      {
        // Loads title and _id of the book's recordings, sorted by title.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/" + "recordings"), new String[] { "title",
            "_id", "_id" }, null, null, "title");
      }

      @Override
      public void onLoadFinished (Loader<Cursor> loader, Cursor data)
      {
        adapter.swapCursor(data);

        View addRecordingButton = getView().findViewById(R.id.add_recording_button);
        boolean enabled = true;
        int visibility = View.VISIBLE;
        // With MAX_RECORDINGS 3, counts 0 to 2 keep the add button shown and enabled; 3 or more
        // hides and disables it.
        if (data.getCount() >= MAX_RECORDINGS) {
          visibility = View.GONE;
          enabled = false;
        }
        addRecordingButton.setEnabled(enabled);
        addRecordingButton.setVisibility(visibility);

        /* Remember the cursor position, since data.moveToPosition() is called below */
        int currentPosition = data.getPosition();

        final int colTitle = data.getColumnIndexOrThrow("title");
        data.moveToPosition(-1);
        // Selects each row whose title equals sLastRecordingName; with duplicate titles the last
        // match wins.
        while (data.moveToNext()) {
          if (data.getString(colTitle).equals(sLastRecordingName)) {
            int position = data.getPosition();
            recordingSpinner.setSelection(position);
          }
        }
        
        /* Account for initial selection of recordingSpinner object which might not always be at position 0 */
        final int selectedPosition = recordingSpinner.getSelectedItemPosition();
        // Skipped when the spinner has no selection (-1) or points past the new list, for example
        // after a deletion shrank it.
        if(selectedPosition >= 0 && data.getCount() > selectedPosition){
          data.moveToPosition(recordingSpinner.getSelectedItemPosition());
          mRecordingId = data.getInt(data.getColumnIndexOrThrow("_id"));
          updateRecordPlayButton();
        }
        // Restores the position saved before the scan.
        data.moveToPosition(currentPosition);
        // An empty list gets one recording inserted, titled with the default name, for this book.
        if (data.getCount() <= 0) {
          ContentValues values = new ContentValues();
          values.put("title", getActivity().getString(R.string.default_recording_name));
          values.put("language_pack", mBookId);
          getActivity().getContentResolver().insert(PrimebookProvider.URI_RECORDING_TABLE, values);
        }
      }

      @Override 
      public void onLoaderReset (Loader<Cursor> loader)
      {
        adapter.swapCursor(null);
        // The reset arrives as the fragment is destroyed, after its view, so the views are only
        // touched while the view exists.
        if(getView() != null){
          View addRecordingButton = getView().findViewById(R.id.add_recording_button);
          addRecordingButton.setEnabled(false);
          addRecordingButton.setVisibility(View.GONE);
        }
      }

    });

    // Long press opens a rename dialog prefilled with the shown title; OK updates rows matching
    // this book and the old title, so every recording with that title is renamed, and the new
    // title goes into sLastRecordingName to stay selected after reload.
    recordingSpinner.setOnLongClickListener(new View.OnLongClickListener() {

      @Override
      public boolean onLongClick (View v)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(RecordingFragment.this.getActivity(), R.style.AlertDialog));
        final TextView text = new EditText(new ContextThemeWrapper(RecordingFragment.this.getActivity(), R.style.AlertDialog));
        builder.setView(text);
        final String oldName = ((TextView) recordingSpinner.getSelectedView()).getText().toString();

        text.setText(oldName);

        builder.setPositiveButton(RecordingFragment.this.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick (DialogInterface dialog, int which)
          {
            String trackName = text.getText().toString();
            ContentValues values = new ContentValues();
            sLastRecordingName = trackName;
            values.put("title", trackName);
            values.put("language_pack", mBookId);
            // bookId here equals mBookId, which is assigned once from it above.
            RecordingFragment.this.getActivity().getContentResolver().update(PrimebookProvider.URI_RECORDING_TABLE, values, "language_pack=? AND title=?", new String[] { String.valueOf(bookId), oldName });
          }
        });
        builder.create().show();
        return true;
      }
    });

    TextView pageNumberWidget = (TextView) getView().findViewById(R.id.pagenumber);
    // Pages are 0-based inside and shown 1-based: mPage 0 of 12 shows "1/12".
    pageNumberWidget.setText(mPage + 1 + "/" + pageCount);

    updateRecordPlayButton();

    // Disable Buttons at Beginning or End of Book respectively
    getView().findViewById(R.id.previous_page_button).setEnabled(page > 0);
    // Previous works after page 0 and Next before the last page; with 12 pages, page 11 disables
    // Next.
    getView().findViewById(R.id.next_page_button).setEnabled(page < pageCount - 1);

    // One handler serves voice playback, recording playback and recording, so its stop callback
    // resets all three icons and refreshes the play button's visibility.
    mVoiceStatusHandler = new VoiceStatusViewHandler(getView().findViewById(R.id.recordingStatusView));
    mVoiceStatusHandler.setOnStopCallback(new VoiceStatusViewHandler.OnStopCallback() {
      public void onStopCallback ()
      {
        ImageButton rpButton = (ImageButton) getView().findViewById(R.id.record_play_button);
        ImageView voiceButton = (ImageView) getView().findViewById(R.id.voice);
        ((ImageButton) getView().findViewById(R.id.record_button)).setImageResource(R.drawable.ic_microphone);
        voiceButton.setImageResource(R.drawable.ic_speaker);
        rpButton.setImageResource(R.drawable.ic_play);
        updateRecordPlayButton();
      }
    });
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // attachToRoot is false because the fragment manager adds the view to the container itself.
    return inflater.inflate(R.layout.fragment_page_views, container, false);
  }

  /**
   * Stops audio, closes the language cursor and recycles both page bitmaps before clearing the
   * views, so those bitmaps must not be used anywhere after this. It relies on setup having set
   * the handler, cursor and image views.
   */
  @Override
  public void onDestroy ()
  {
    mVoiceStatusHandler.stop();
    mLanguageCursor.close();
    Drawable drawable = mPageImageLeft.getDrawable();
    if(drawable instanceof BitmapDrawable)
    {
      Bitmap bitmapLeft = ((BitmapDrawable) drawable).getBitmap();
      bitmapLeft.recycle();
    }
    drawable = mPageImageRight.getDrawable();
    if(drawable instanceof BitmapDrawable)
    {
      Bitmap bitmapRight =  ((BitmapDrawable) drawable).getBitmap();
      bitmapRight.recycle();
    }
    mPageImageLeft.setImageDrawable(null);
    mPageImageRight.setImageDrawable(null);
    mPageImageLeft = null;
    mPageImageRight = null;
    super.onDestroy();
  }
  
  @Override
  public void onPause ()
  {
    super.onPause();
    // Audio stops whenever the fragment leaves the foreground.
    mVoiceStatusHandler.stop();
  }
  
  @Override
  public void onResume ()
  {
    super.onResume();
    // Keeps mContext pointing at the current activity when one is attached.
    FragmentActivity context = getActivity();
    if (context != null) {
      mContext = context;
    }
  }

  /**
   * Toggles playback of the selected recording's file for this page: when the handler is free it
   * plays and shows a stop icon, otherwise it stops and shows play. It locks the fragment, as the
   * overwrite dialog's record start does; any exception is only logged.
   */
  public synchronized void playRecording (View view)
  {
    try {
      ImageButton rpButton = (ImageButton) getView().findViewById(R.id.record_play_button);
      if (mVoiceStatusHandler.isFree()) {
        rpButton.setImageResource(R.drawable.ic_stop);
        mVoiceStatusHandler.play(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId+"/pages/"+mPage+"/recordings/"+mRecordingId));
      } else {
        rpButton.setImageResource(R.drawable.ic_play);
        mVoiceStatusHandler.stop();
      }
    } catch (Exception e) {
      Log.e(TAG, "Something went wrong.", e);
    }
  }

  /**
   * Same toggle for the page's narrator voice at mVoiceUri; the icon is looked up under the passed
   * view, which must contain R.id.voice.
   */
  public void playVoice (View view)
  {
    try {
      ImageView voiceButton = (ImageView) view.findViewById(R.id.voice);
      if (mVoiceStatusHandler.isFree()) {
        voiceButton.setImageResource(R.drawable.ic_stop);
        mVoiceStatusHandler.play(mVoiceUri);
      } else {
        voiceButton.setImageResource(R.drawable.ic_speaker);
        mVoiceStatusHandler.stop();
      }
    } catch (Exception e) {
      Log.e(TAG, "Something went wrong.", e);
    }
  }

  /**
   * Before onActivityCreated only the field changes, and that method then replaces it with the
   * argument or the book default.
   */
  public void setLanguage (String language)
  {
    this.mLanguage = language;
    if(mContext != null){
      updateLanguageRelatedStuff();
    }
  }

  /**
   * Toggles recording of the selected recording for this page. When the handler is free and a file
   * exists, it asks before overwriting, otherwise it records directly; when busy it stops. In the
   * dialog path the play button refresh below runs before the user answers.
   */
  public void startRecording (View view)
  {
    try {
      // The limit is 1.5× the voice length but at least one minute: a 50000 ms voice allows 75000
      // ms. It is computed before the busy check, so the duration is read even when stopping.
      final long maxDuration = Math.max((long) (1.5 * mVoiceStatusHandler.getDuration(mVoiceUri)), MIN_RECORDING_DURATION);
      final ImageButton recordButton = (ImageButton) getView().findViewById(R.id.record_button);
      if (mVoiceStatusHandler.isFree()) {
        if (BookModel.hasRecording(mContext, mBookId, mRecordingId, mPage)) {
          AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.AlertDialog));
          builder.setMessage(getResources().getString(R.string.msg_realy_overwrite));

          builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which)
            {
              // Do nothing
            }
          });

          builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick (DialogInterface dialog, int which)
            {
              // Runs later on the dialog click, so it takes the same fragment lock as
              // playRecording.
              synchronized (RecordingFragment.this) {
                try {
                  recordButton.setImageResource(R.drawable.ic_stop_record);
                  mVoiceStatusHandler.record(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/pages/" + mPage + "/recordings/" + mRecordingId), maxDuration);
                } catch (IOException e) {
                  Log.e(TAG, "An IOException occured!", e);
                }
              }
            }
          });
          AlertDialog dialog = builder.create();
          dialog.show();
        } else {
          recordButton.setImageResource(R.drawable.ic_stop_record);
          mVoiceStatusHandler.record(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE, mBookId + "/pages/" + mPage + "/recordings/" + mRecordingId), maxDuration);
        }
      } else {
        mVoiceStatusHandler.stop();
        recordButton.setImageResource(R.drawable.ic_microphone);
      }
      updateRecordPlayButton();
    } catch (Exception e) {
      Log.e(TAG, "Something went wrong.", e);
    }
  }

}
