/*
 * Drives a full-screen reader for one picture book, whose id must arrive as the "book_id" intent
 * extra: a page-curl view fed by a cursor of pages, per-page narration and subtitles, looping
 * background music, optional multiple-choice questions between pages, and a closing credits
 * screen. Pages load on a worker thread started from onStart through onLoadStart, and that thread
 * calls onLoadFinished to hand the cursor to the page adapter and restore the last read page.
 * Every later page change arrives through onIndexChange, which saves the page and prepares its
 * voice and text. Settings live in one private preferences file with per-book keys. The two
 * MediaPlayer fields are replaced, started, paused and released under the activity's own monitor,
 * because worker threads, completion callbacks and UI handlers all reach them.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewAnimator;

import fi.harism.curl.CurlView;
import fi.harism.curl.CurlView.OnIndexChangeListener;
import fi.harism.curl.CurlView.OnStartChangingPageListener;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.prirevia.primebook.Constants;
import jp.co.prirevia.primebook.Flurry;
import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;
import jp.co.prirevia.primebook.activities.player.BookPage;
import jp.co.prirevia.primebook.activities.player.BookPageAdapter;
import jp.co.prirevia.primebook.contentprovider.model.BookModel;
import jp.co.prirevia.primebook.contentprovider.model.ChildModel;
import jp.co.prirevia.primebook.contentprovider.model.OptionModel;
import jp.co.prirevia.primebook.contentprovider.model.QuestionModel;
import jp.co.prirevia.primebook.contentprovider.provider.PrimebookProvider;
import jp.co.prirevia.primebook.contentprovider.provider.utility.LanguageUtilities;
import jp.co.prirevia.primebook.view.bookviewer.AutoscrollerThread;

/**
 * Implements the curl view's page-change callbacks and the callbacks of the three dialogs it opens
 * (question, child mode, and the move-to-first-page message), so each dialog reports back through
 * methods of this class.
 */
public class BookPlayerActivity extends FragmentActivity implements
		OnIndexChangeListener, OnStartChangingPageListener,
		BookPlayerMiDialog.BookPlayerMiDialogListener,
		ChildModeDialog.ChildModeDialogListener,
		MsgDialog.MsgDialogListener {
	/**
	 * Log tag for errors about corrupted books and failed audio or descriptor handling.
	 */
	private static final String TAG = "PRIMEBOOK "
			+ BookPlayerActivity.class.getSimpleName();

	/**
	 * Fling thresholds in the pixel units of MotionEvent coordinates: horizontal travel must
	 * exceed 120 and vertical drift must stay at or below 250.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Compared against the absolute horizontal fling velocity that GestureDetector supplies.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/** Message id for the call to {@link #startActivityForResult} */
	private static final int TAG_SHARE_ACTION = 5843;

	// Preference keys:
	private static final String PREFERENCES_NAMESPACE = "BOOK_PLAYER";
	/**
	 * Each key below is stored with a "_<bookId>" suffix by getBookPreferencesKey, so book 42's
	 * last page lives under "LAST_PAGE_42" and books never share settings.
	 */
	private static final String PREFERENCES_LAST_PAGE = "LAST_PAGE";
	private static final String PREFERENCES_BGM = "BGM";
	private static final String PREFERENCES_VOICE = "VOICE";
	private static final String PREFERENCES_AUTOPLAY = "AUTOPLAY";
	private static final String PREFERENCES_SUBTITLE = "SUBTITLE";
	private static final String PREFERENCES_VOICE_LANGUAGE = "VOICE_LANGUAGE";
	private static final String PREFERENCES_STORY_LANGUAGE = "STORY_LANGUAGE";

	// Status constants
	/**
	 * Constant value to indicate a "disable" status, used in global parameters
	 */
	private static final int DISABLE = 1;

	/**
	 * Constant value to indicate an "enable" status, used in global parameters
	 */
	private static final int ENABLE = 0;

	/**
	 * Constant value to indicate that this Primebook screen is on the last page
	 */
	private static final int ON_LAST_PAGE = -7;

	/**
	 * Created in onCreate, acquired in onResume and released in onPause, keeping the screen bright
	 * while the reader is in front.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	// BGM MediaPlayer.
	MediaPlayer bgmPlayer = null;
	// Voice MediaPlayer
	MediaPlayer voicePlayer = null;
	/**
	 * Holds the current AutoscrollerThread; startAutoScroll replaces it and stopAutoScroll
	 * interrupts it, both under the activity lock.
	 */
	private Thread autoscrollThread = null;

	/**
	 * True while the options panel is open; onKeyUp and resumePlayer consult it, and
	 * hideOptionsMenu resets it.
	 */
	private boolean mIsMenuSlideShown = false;
	/**
	 * Question mode is kept only in this field, not in preferences, so it starts off in each new
	 * activity instance and toggleMi flips it directly.
	 */
	private boolean mShowMiQuestion = false;
	private View mMenuView;
	private ImageView mLockView = null;
	private ImageView mMenuButton = null;
	ToggleButton mAutoPlayCheck = null;
	ToggleButton mVoiceCheck = null;
	ToggleButton mStoryCheck = null;
	ToggleButton mMiCheck = null;
	SeekBar mVoiceVolumeBar = null;
	ToggleButton mBgmCheck = null;
	SeekBar mBgmVolumeBar = null;
	private View mShowPreferencesView;
	private View mHidePreferencesView;
	private Typeface mTypeface = null;

	/**
	 * Page cursor built by the loader thread in onLoadStart; onLoadFinished gives it to the
	 * adapter, and it is closed in onStop or before a subtitle-language reload.
	 */
	Cursor mCursor = null;
	/**
	 * The book's language packs, sorted by language id; they fill the story spinner and the first
	 * part of the voice spinner.
	 */
	Cursor mLanguagesCursor;
	/**
	 * Holds only recordings that have at least one page file, sorted by title; they fill the voice
	 * spinner after the language rows.
	 */
	Cursor mRecordingsCursor;
	/**
	 * Null means no voice language is chosen; otherwise it follows a language pack, or the story
	 * language while a recording is selected.
	 */
	String mVoiceLanguage;
	String mStoryLanguage;
	CurlView mCurlView;
	private BookPageAdapter mAdapter;

	/**
	 * Columns read for each page row when the page cursor is queried.
	 */
	static final String[] PROJECTION = new String[] { "pages._id",
			"pages.page_number", "pages.subtitle", "language_pack.book_id" };

	/**
	 * Read from the intent in onCreate; a negative value aborts creation, so every method below
	 * can rely on a non-negative id.
	 */
	long mBookId;

	GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private boolean mHasFocus = false;
	private boolean mFirstTimeLoading = true;
	/**
	 * Row id of the selected user recording, or -1 when narration comes from a language pack;
	 * setVoice and setText pass it on to pick the audio and the recording icon.
	 */
	long mRecordingId = -1;

	/**
	 * Non-null while the child-mode dialog is open, which stops a second touch on the lock icon
	 * from opening another; both dialog callbacks clear it.
	 */
	ChildModeDialog mChildModeDialog = null;

	/**
	 * Created while the activity is constructed, so the delayed long-press runnable runs on the
	 * main thread's looper.
	 */
	final Handler mLongClickHandler = new Handler();
	/**
	 * Posted 3.5 seconds after a press on the lock icon and removed on release, so only a hold at
	 * least that long reaches run(); outside lock mode it does nothing.
	 */
	protected final Runnable mLongClicker = new Runnable() {
		@Override
		public void run() {
			if (Preferences.isLockMode(BookPlayerActivity.this)) {
				disableChildMode();
				/* Trigger vibration */
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				if (vibrator != null) {
					vibrator.vibrate(150L);
				}
			}
		}
	};

	/**
	 * Set by showMiQuestion when a question dialog is shown, and cleared when an option is picked
	 * or the activity pauses.
	 */
	private BookPlayerMiDialog mMiDialog = null;
	/** Columns to retrieve for a book page question */
	private static final String[] MI_QUESTION_PROJECTION = new String[] {
			"questions._id", "questions.title", "questions.content" };
	/** Colums to retrieve for a page question's options */
	private static final String[] MI_OPTIONS_PROJECTION = new String[] {
			"options._id", "options.content" };
	/**
	 * Prevents the "move to first page" dialog from being shown twice
	 */
	private boolean mMoveToFirstPageDialogIsVisable = false;
	/**
	 * Set by the voice completion listener and cleared whenever setVoice prepares a new clip;
	 * hideOptionsMenu uses it to turn the page instead of restarting narration that already ended.
	 */
	boolean isVoiceFinished = false;
	/**
	 * Set by the story spinner when the subtitle language changes; hideOptionsMenu then reloads
	 * every page in the new language and clears it.
	 */
	boolean subtitlesChanged = false;

	/**
	 * Turns autoplay of book pages off and updates the relative preference
	 */
	private void disableAutoPlay() {
		// Posting the checkbox change with runOnUiThread lets callers on any thread use this; the
		// stored value is written on the calling thread straight away.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAutoPlayCheck.setChecked(false);
			}
		});
		setPreference(PREFERENCES_AUTOPLAY, DISABLE);
	}

	/**
	 * Turns the background music off and updates the relative preference
	 */
	private void disableBgm() {
		// The preference is written before the player is touched, so isBgmEnabled reads the new
		// value at once; the player is only paused, not released, so enableBgm can resume it.
		setPreference(PREFERENCES_BGM, DISABLE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBgmCheck.setChecked(false);
				mBgmVolumeBar.setEnabled(false);
			}
		});
		pauseBgm();
	}

	/**
	 * Runs from the long-press runnable: it clears the stored lock, swaps and hides the icon, and
	 * brings back the menu button.
	 */
	final void disableChildMode() {
		Preferences.removeLock(this);
		mLockView.setImageResource(R.drawable.icon_child_safe_off);
		mLockView.setVisibility(View.GONE);
		mMenuButton.setVisibility(View.VISIBLE);
		/* Display toast */
		String text = getApplicationContext().getString(
				R.string.text_child_safe_mode_disabled);
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Turns MI off
	 */
	final void disableMi() {
		// Only the in-memory flag changes and no preference is written, so the choice lasts until
		// the activity is recreated.
		mShowMiQuestion = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMiCheck.setChecked(false);
			}
		});
	}

	/**
	 * Turns subtitle display off and updates the relative preference
	 */
	private void disableSubtitle() {
		// hideSubtitles also unchecks the story toggle.
		setPreference(PREFERENCES_SUBTITLE, DISABLE);
		hideSubtitles();
	}

	/**
	 * Turns voice narration off and updates the relative preference
	 */
	private void disableVoice() {
		// The stored autoplay value is left as it is; the control is only disabled and unchecked.
		// isAutoPlayEnabled already reports false while voice is disabled, so turning voice back
		// on restores the earlier autoplay choice.
		setPreference(PREFERENCES_VOICE, DISABLE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAutoPlayCheck.setEnabled(false);
				mAutoPlayCheck.setChecked(false);
				mVoiceCheck.setChecked(false);
				mVoiceVolumeBar.setEnabled(false);
			}
		});
	}

	/**
	 * Turns autoplay of book pages on and updates the relative preference
	 */
	private void enableAutoPlay() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAutoPlayCheck.setChecked(true);
			}
		});
		setPreference(PREFERENCES_AUTOPLAY, ENABLE);
	}

	/**
	 * Turns the background music on and updates the relative preference
	 */
	private void enableBgm() {
		// The preference must be written before startBgm, because startBgm starts the player only
		// when isBgmEnabled reads ENABLE; with the order reversed the music would stay silent.
		setPreference(PREFERENCES_BGM, ENABLE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mBgmCheck.setChecked(true);
				mBgmVolumeBar.setEnabled(true);
			}
		});
		startBgm();
	}

	/**
	 * Saves the lock, shows the locked icon and hides the menu button; showOptionsMenu also
	 * refuses to open while the lock is stored.
	 */
	private void enableChildMode() {
		Preferences.setLock(this);
		mLockView.setImageResource(R.drawable.icon_child_safe_on);
		mLockView.setVisibility(View.VISIBLE);
		mMenuButton.setVisibility(View.GONE);
		/* Display toast */
		String text = getApplicationContext().getString(
				R.string.text_child_safe_mode_enabled);
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Turns MI on
	 */
	final void enableMi() {
		mShowMiQuestion = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMiCheck.setChecked(true);
			}
		});
	}

	/**
	 * Turns subtitle display on and updates the relative preference
	 */
	private void enableSubtitle() {
		// showSubtitles also checks the story toggle.
		setPreference(PREFERENCES_SUBTITLE, ENABLE);
		showSubtitles();
	}

	/**
	 * Turns voice narration on and updates the relative preference
	 */
	private void enableVoice() {
		// The autoplay control is enabled again and its check restored from the stored autoplay
		// value, which disableVoice left untouched.
		setPreference(PREFERENCES_VOICE, ENABLE);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAutoPlayCheck.setEnabled(true);

				if (isAutoPlayEnabled()) {
					mAutoPlayCheck.setChecked(true);
				} else {
					mAutoPlayCheck.setChecked(false);
				}

				mVoiceCheck.setChecked(true);
				mVoiceVolumeBar.setEnabled(true);
			}
		});
	}

	/**
	 * Finds the cursor position of a given language in a spinner cursor
	 * 
	 * @return the position of the language, 0 otherwise
	 */
	private int findLanguageInCursor(final Cursor cursor, final String languageId) {
		// Scans from before the first row and then puts the cursor back at its earlier position,
		// so callers sharing this cursor keep their row. A match in the first row and no match
		// both return 0: for rows "de", "en", "fr", looking up "fr" gives 2 and "it" gives 0.
		int prevPosition = cursor.getPosition();
		int position = 0;
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			if (cursor.getString(cursor.getColumnIndex("language_id"))
					.equals(languageId)) {
				position = cursor.getPosition();
				break; /* Found */
			}
		}
		cursor.moveToPosition(prevPosition);
		return position;
	}

	/**
	 * Retrieves the key value for a specific preference according to current
	 * book. This is to guarantee that each book has unique storing of
	 * preferences
	 * 
	 * @param key
	 *            Key to associate preference to
	 * @return A String value, the preference key
	 */
	private String getBookPreferencesKey(final String key) {
		// Example: key "VOICE" for book 42 gives "VOICE_42".
		return key + "_" + mBookId;
	}

	/**
	 * Obtains an integer preference value
	 * 
	 * @return The integer preference, 0 if non-existent
	 */
	final int getIntPreference(final String key) {
		// Missing keys read as 0, which equals ENABLE, so a book with no stored settings starts
		// with music, voice, autoplay and subtitles all enabled and with page 0 as its last page.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAMESPACE,
				MODE_PRIVATE);
		return prefs.getInt(getBookPreferencesKey(key), 0);
	}

	/**
	 * Returns null for a key that has never been written, which inflateLanguages treats as a
	 * request for the book's default language.
	 */
	private String getStringPreference(final String key) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAMESPACE,
				MODE_PRIVATE);
		return prefs.getString(getBookPreferencesKey(key), null);
	}

	/**
	 * Hides the options menu, restoring player status
	 */
	private void hideOptionsMenu() {
		// Besides hiding the panel, this restores either the lock icon or the menu button
		// according to the stored lock.
		mMenuView.setVisibility(View.GONE);
		if (mShowPreferencesView != null) {
			mShowPreferencesView.setVisibility(View.VISIBLE);
		}
		if (mHidePreferencesView != null) {
			mHidePreferencesView.setVisibility(View.GONE);
		}
		if (Preferences.isLockMode(this)) {
			mLockView.setVisibility(View.VISIBLE);
			mMenuButton.setVisibility(View.GONE);
		} else {
			mLockView.setVisibility(View.GONE);
			mMenuButton.setVisibility(View.VISIBLE);
		}
		mIsMenuSlideShown = false;
		// A changed subtitle language needs a fresh page cursor: the old one is closed and
		// detached before onLoadStart queries the pages again in the new language.
		if (subtitlesChanged) {
			if (mCursor != null) {
				mCursor.close();
			}
			mAdapter.swapCursor(null); // Remove pages from the Curl View since
										// we're changing language
			onLoadStart();
			subtitlesChanged = false;
		} else {
			// If narration ended while the panel was open, closing it turns to the next page when
			// autoplay is on, on a separate thread; otherwise the paused narration resumes.
			if (isVoiceFinished) {
				new Thread() {
					@Override
					public void run() {
						if (isAutoPlayEnabled()) {
							mCurlView.setCurrentIndex(mCurlView
									.getCurrentIndex() + 1);
						}
					}
				}.start();
			} else {
				startVoice();
			}
		}
	}

	/**
	 * Switches off subtitles from the interface
	 */
	final void hideSubtitles() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView storyView = (TextView) findViewById(R.id.story_text);
				storyView.setVisibility(View.GONE);
				mStoryCheck.setChecked(false);
			}
		});
	}

	/**
	 * Retrieves both stored audio and text language preferences and sets the UI
	 * accordingly
	 */
	private void inflateLanguages() {
		// Stored choices win; the book's default language fills in whichever of the two was never
		// saved.
		final String defaultLanguage = LanguageUtilities
				.getDefaultLanguageForBook(mBookId, getApplicationContext());
		final String voiceLanguage = getStringPreference(PREFERENCES_VOICE_LANGUAGE);
		final String storyLanguage = getStringPreference(PREFERENCES_STORY_LANGUAGE);
		mVoiceLanguage = (voiceLanguage == null) ? defaultLanguage
				: voiceLanguage;
		mStoryLanguage = (storyLanguage == null) ? defaultLanguage
				: storyLanguage;
		final Spinner storyLangSpinner = (Spinner) findViewById(R.id.story_lang);
		final Spinner voiceLangSpinner = (Spinner) findViewById(R.id.voice_lang);
		// Spinners are shown only when there is a choice. With 1 language and 0 recordings both
		// are hidden; with 1 language and 2 recordings only the voice spinner stays, since the
		// story spinner lists languages alone.
		final int numMedia = mLanguagesCursor.getCount()
				+ mRecordingsCursor.getCount();
		if (numMedia <= 1) {
			/* There aren't any languages packs to choose from, hide spinners */
			storyLangSpinner.setVisibility(View.GONE);
			voiceLangSpinner.setVisibility(View.GONE);
		} else {
			if (mLanguagesCursor.getCount() <= 1) {
				/* There's no story language to choose from, hide spinner */
				storyLangSpinner.setVisibility(View.GONE);
			}
			// The same language adapter backs both spinners, and the recordings adapter shows each
			// recording's title.
			final BookPlayerLangSpinnerAdapter languagesAdapter = new BookPlayerLangSpinnerAdapter(
					getApplicationContext(), R.layout.spinner_item,
					mLanguagesCursor, new String[] { "language_id" },
					new int[] { R.id.item }, 0);

			final SimpleCursorAdapter recordingsAdapter = new SimpleCursorAdapter(
					this, R.layout.spinner_item, mRecordingsCursor,
					new String[] { "title" },
					new int[] { R.id.item }, 0);

			if (voiceLangSpinner != null) {
				/*
				 * Add all the languages and recordings to the VOICE spinner
				 */
				voiceLangSpinner.setAdapter(new DoubleBaseAdapter(
						languagesAdapter, recordingsAdapter));
				// The selection is a position in the language cursor, so a voice language that is
				// not found selects the first row.
				voiceLangSpinner.setSelection(findLanguageInCursor(
						mLanguagesCursor, mVoiceLanguage));
				voiceLangSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(
									AdapterView<?> parentView, View selectedItem,
									int position, long id) {
								// Positions below the language count are language packs and the
								// rest are recordings offset by that count; with 3 languages,
								// position 4 is recording row 1.
								final int lastPage = getIntPreference(PREFERENCES_LAST_PAGE);
								/*
								 * voiceLangSpinner has both story languages and
								 * recordings, check if this entry is a
								 * language pack or a recording first
								 */
								if (position < mLanguagesCursor.getCount()) {
									/*
									 * Check if the voice language has changed
									 */
									final String oldVoiceLanguage = mVoiceLanguage;
									mVoiceLanguage = mLanguagesCursor
											.moveToPosition(position) ? mLanguagesCursor
											.getString(mLanguagesCursor
													.getColumnIndexOrThrow("language_id"))
											: null;
									if ((mVoiceLanguage != null && !mVoiceLanguage
											.equals(oldVoiceLanguage))
											|| (oldVoiceLanguage != null && !oldVoiceLanguage
													.equals(mVoiceLanguage))
											|| (oldVoiceLanguage == null && mVoiceLanguage == null)) {
									}
									// Choosing a language saves it and drops any recording by
									// setting the id back to -1.
									setPreference(PREFERENCES_VOICE_LANGUAGE,
											mVoiceLanguage);
									mRecordingId = -1;
								} else {
									/*
									 * It's a recording, no user recording ==>
									 * -1
									 */
									mRecordingsCursor
											.moveToPosition(position
													- mLanguagesCursor
															.getCount());
									// A recording is narrated with the current story language and
									// keeps its row id for setVoice.
									mVoiceLanguage = mStoryLanguage;
									mRecordingId = mRecordingsCursor
											.getLong(mRecordingsCursor
													.getColumnIndexOrThrow(BaseColumns._ID));
								}
								// Before the pages are loaded, onLoadFinished sets the voice chosen here.
								if (mAdapter.getCount() > lastPage) {
									setVoice(lastPage);
								}
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parentView) {
								// With nothing selected the voice language is cleared, and the
								// last page's voice is reloaded only if a language was set before.
								final int lastPage = getIntPreference(PREFERENCES_LAST_PAGE);
								final String oldVoiceLanguage = mVoiceLanguage;
								mVoiceLanguage = null;
								if (oldVoiceLanguage != null) {
									setVoice(lastPage);
								}
							}
						});
			}

			if (storyLangSpinner != null) {
				/*
				 * Add the story languages to the STORY spinner
				 */
				storyLangSpinner.setAdapter(languagesAdapter);
				storyLangSpinner.setSelection(findLanguageInCursor(
						mLanguagesCursor, mStoryLanguage));
				storyLangSpinner
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							@Override
							public void onItemSelected(
									AdapterView<?> parentView, View selectedItem,
									int position, long id) {
								// The test below is true for any change, including to or from
								// null, and also when both are null; then the language is saved
								// and the page reload is left to hideOptionsMenu through
								// subtitlesChanged.
								final String oldStoryLanguage = mStoryLanguage;
								mStoryLanguage = mLanguagesCursor
										.moveToPosition(position) ? mLanguagesCursor
										.getString(mLanguagesCursor
												.getColumnIndexOrThrow("language_id"))
										: null;
								if ((mStoryLanguage != null && !mStoryLanguage
										.equals(oldStoryLanguage))
										|| (oldStoryLanguage != null && !oldStoryLanguage
												.equals(mStoryLanguage))
										|| (oldStoryLanguage == null && mStoryLanguage == null)) {
									subtitlesChanged = true;
									setPreference(PREFERENCES_STORY_LANGUAGE,
											mStoryLanguage);
								}
								// While a recording is selected, its voice follows the story
								// language.
								if (mRecordingId >= 0) {
									mVoiceLanguage = mStoryLanguage;
								}
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parentView) {
								mStoryLanguage = null;
							}
						});
			}
		}
	}

	/**
	 * Returns true if autoscrolling book pages is enabled
	 */
	final boolean isAutoPlayEnabled() {
		// Autoplay counts only while voice is also enabled: with VOICE_42 set to DISABLE this
		// reports false whatever AUTOPLAY_42 holds.
		return getIntPreference(PREFERENCES_VOICE) == ENABLE
				&& getIntPreference(PREFERENCES_AUTOPLAY) == ENABLE;
	}

	/**
	 * Returns true if the background music should play
	 */
	private boolean isBgmEnabled() {
		return getIntPreference(PREFERENCES_BGM) == ENABLE;
	}

	/**
	 * Returns true if MI feature is enabled
	 */
	private boolean isMiEnabled() {
		return mShowMiQuestion;
	}

	/**
	 * Returns true if subtitles should be displayed
	 */
	final boolean isSubtitleEnabled() {
		return getIntPreference(PREFERENCES_SUBTITLE) == ENABLE;
	}

	private boolean isVoiceEnabled() {
		return getIntPreference(PREFERENCES_VOICE) == ENABLE;
	}

	@Override
	public void acceptMsg(MsgDialog dialog) {
		// The message dialog from onLoadFinished asks whether to restart; accepting jumps to page
		// 0 without the curl animation and runs onIndexChange by hand so page 0's voice and text
		// are loaded.
		mCurlView.setCurrentIndexWithoutCurl(0);
		onIndexChange(0);
		mMoveToFirstPageDialogIsVisable = false;
	}

	@Override
	public void cancelMsg(MsgDialog dialog) {
		mMoveToFirstPageDialogIsVisable = false;
	}

	/**
	 * Gets the information for the last page from the database
	 */
	public void initializeLastPage() {
		/* First init the view in order to be able to swipe back to the book */
		findViewById(R.id.player_layout_last_page).setOnTouchListener(
				gestureListener);
		((TextView) findViewById(R.id.text_last_book_title))
				.setText(BookModel.getBookTitle(getApplicationContext(),
						mBookId));

		// Credits come from every language pack of the book except the one with id 'shared',
		// queried off the UI thread; the finished text is then set on the UI thread.
		new Thread() { /* Get all the info in the cursor */

			@Override
			public void run() {
				final StringBuilder authorsCreditBuilder;
				final Cursor languagePacks = getContentResolver()
						.query(PrimebookProvider.URI_LANGUAGE_PACK,
								new String[] { "language_id", "bgm_author",
										"picture_author", "story_author",
										"voice_author" },
								"book_id=" + mBookId
										+ " AND language_id<>'shared'", null,
								null);
				final int bgmAuthorColumn = languagePacks
						.getColumnIndexOrThrow("bgm_author");
				final int illustratorColumn = languagePacks
						.getColumnIndexOrThrow("picture_author");
				final int storyAuthorColumn = languagePacks
						.getColumnIndexOrThrow("story_author");
				final int narratorColumn = languagePacks
						.getColumnIndexOrThrow("voice_author");
				final int languageIdColumn = languagePacks
						.getColumnIndexOrThrow("language_id");
				authorsCreditBuilder = new StringBuilder();
				while (languagePacks.moveToNext()) {
					final String languageId = languagePacks
							.getString(languageIdColumn);
					// Each pack's id becomes a display name through Locale, such as "en" shown as
					// "English" on an English device, followed by lines for narrator, author (the
					// bgm_author column), illustrator and story author, with a blank line between
					// packs.
					final String language = new Locale(languageId)
							.getDisplayLanguage();
					final String bgmAuthor = languagePacks.getString(bgmAuthorColumn);
					final String illustrator = languagePacks
							.getString(illustratorColumn);
					final String storyAuthor = languagePacks
							.getString(storyAuthorColumn);
					final String narrator = languagePacks
							.getString(narratorColumn);
					authorsCreditBuilder.append(language).append("\n");
					authorsCreditBuilder.append(getString(R.string.text_credits_narrator)).append(narrator)
							.append('\n');
					authorsCreditBuilder.append(getString(R.string.text_credits_author)).append(bgmAuthor)
							.append('\n');
					authorsCreditBuilder.append(getString(R.string.text_credits_illustrator)).append(illustrator)
							.append('\n');
					authorsCreditBuilder.append(getString(R.string.text_credits_story_author)).append(storyAuthor);
					authorsCreditBuilder.append("\n\n");
				}
				languagePacks.close();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((TextView) findViewById(R.id.text_last_book_story))
								.setText(authorsCreditBuilder.toString());
					}
				});
			}
		}.start();
		
		{ /* Set the last page picture */
			// The picture is sized from the image view's current width and height.
			final ImageView imageView = (ImageView) findViewById(R.id.image_last_book_illustration);
			BookModel.setLastPageBitmap(imageView, mBookId,
					imageView.getWidth(), imageView.getHeight(), false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any return from the share chooser, whatever its result code, reports one share event for
		// this book.
		switch (requestCode) {
		case TAG_SHARE_ACTION:
			Flurry.shareBookEvent(this, mBookId);
			break;

		default:
			break;
		}
	}

	@Override
	public void onChildModeDialogNegativeClick(DialogFragment dialog) {
		// Clearing the reference lets the next touch on the lock icon open a new dialog.
		mChildModeDialog = null;
	}

	@Override
	public void onChildModeDialogPositiveClick(DialogFragment dialog) {
		// Accepting turns the lock on and closes the options panel, which then shows the lock icon
		// in place of the menu button.
		mChildModeDialog = null;
		enableChildMode();
		hideOptionsMenu();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* Ensure that the book id is always provided in the intent */
		mBookId = getIntent().getLongExtra("book_id", -1);
		// A missing extra reads as -1, so the activity throws instead of opening without a book.
		if (mBookId < 0) {
			throw new IllegalArgumentException("Cannot start book player "
					+ "without a book id");
		}

		// The credits-screen sentinel is not kept across launches: a book left on its credits
		// opens again at page 0.
		if (getIntPreference(PREFERENCES_LAST_PAGE) == ON_LAST_PAGE) {
			setPreference(PREFERENCES_LAST_PAGE, 0);
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"PrimeBook");

		// Window features must be requested before setContentView, which is why these calls come
		// first.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_book_player);

		mShowPreferencesView = findViewById(R.id.show_preferences);
		mHidePreferencesView = findViewById(R.id.hide_preferences);
		mMenuView = findViewById(R.id.player_options_menu);
		mLockView = (ImageView) findViewById(R.id.image_lock);
		// mMenuButton must be set before setLockView, which switches its visibility.
		mMenuButton = (ImageView) findViewById(R.id.show_preferences);
		setLockView();
		mCurlView = (CurlView) findViewById(R.id.player_curl_view);

		// The adapter starts with no cursor; pages appear only when onLoadFinished swaps the
		// loaded cursor in.
		mAdapter = new BookPageAdapter(BookPlayerActivity.this, mCurlView,
				null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mCurlView.setPageProvider(mAdapter);
		mCurlView.setBackgroundColor(0xFFFFFF);
		mCurlView.setOnIndexChangeListener(this);
		mCurlView.setOnStartChangingPageListener(this);

		mCurlView.setViewMode(CurlView.SHOW_TWO_PAGES);
		mCurlView.setAllowLastPageCurl(false);
		mCurlView.setRenderLeftPage(true);
		mTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

		// Fling detection
		gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// Returning true on the down event is what lets GestureDetector go on to
						// report the fling.
						return true;
					}

					@Override
					/*
					 * Hack to know if swipe has been made on the last book page
					 * screen
					 */
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						try {
							// Flings drifting more than 250 pixels vertically are ignored. A move
							// from x=300 to x=500 with 40 pixels of drift at 900 px/s counts as a
							// right swipe and brings the book back from the credits screen.
							if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
								return false;
							if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								// left swipe
								Toast.makeText(BookPlayerActivity.this,
										"Left Swipe", Toast.LENGTH_SHORT)
										.show();
							} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
									&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
								// right swipe
								showBookPlayer(true);
							}
						} catch (Exception e) {
						}
						// Any exception is swallowed, and every path reports the fling as not
						// consumed.
						return false;
					}
				});

		// Attached to the credits view in initializeLastPage so swipes there reach the detector.
		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		final Uri voiceLanguagesUri = Uri.withAppendedPath(
				PrimebookProvider.URI_BOOK_TABLE, mBookId + "/languages");
		// Both cursors must exist before inflateLanguages builds the spinners from them; they stay
		// open until onDestroy.
		mLanguagesCursor = getContentResolver()
				.query(voiceLanguagesUri,
						new String[] { "language_id", "_id" },
						null, null,
						"language_id");
		mRecordingsCursor = getContentResolver()
				.query(Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE,
						mBookId + "/recordings"),
						new String[] { "title", "_id" },
						"EXISTS( SELECT * FROM page_recording_files WHERE "
								+ "page_recording_files.recording_id=recordings._id)",
						null,
						"title");
		inflateLanguages();
		// Closes the panel at startup; no voice player exists yet, so the final startVoice call
		// inside does nothing.
		hideOptionsMenu();

		// Options menu
		mAutoPlayCheck = ((ToggleButton) findViewById(R.id.check_autoplay));
		mVoiceCheck = ((ToggleButton) findViewById(R.id.check_voice));
		mStoryCheck = ((ToggleButton) findViewById(R.id.check_story));
		mMiCheck = ((ToggleButton) findViewById(R.id.check_question));

		mBgmCheck = ((ToggleButton) findViewById(R.id.check_bgm));
		mBgmVolumeBar = (SeekBar) findViewById(R.id.seek_bgm_volume);
		mVoiceVolumeBar = (SeekBar) findViewById(R.id.seek_voice_volume);

		// Stored volumes are fractions mapped onto the 0 to 100 bars, so 0.75 becomes progress 75.
		final float bgmVolume = Preferences.getBgmVolume(this);
		final float voiceVolume = Preferences.getVoiceVolume(this);
		mBgmVolumeBar.setProgress((int) (bgmVolume * 100));
		mVoiceVolumeBar.setProgress((int) (voiceVolume * 100));
		mBgmVolumeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (bgmPlayer != null) {
							// Progress is turned back into a fraction, 40 becoming 0.4, and saved;
							// while no music player exists the change is neither saved nor
							// applied.
							final float volume = ((float) progress / 100);
							Preferences.setBgmVolume(BookPlayerActivity.this,
									volume);
							bgmPlayer.setVolume(volume, volume);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		mVoiceVolumeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (voicePlayer != null) {
							// As with music, the voice volume is saved and applied only while a
							// voice player exists.
							final float volume = ((float) progress / 100);
							Preferences.setVoiceVolume(
									BookPlayerActivity.this, volume);
							voicePlayer.setVolume(volume, volume);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		// The four labels share one sans-serif typeface; any label missing from the layout is
		// skipped.
		TextView label = (TextView) findViewById(R.id.label_autoplay);
		if (label != null) {
			label.setTypeface(mTypeface);
		}
		label = (TextView) findViewById(R.id.label_bgm);
		if (label != null) {
			label.setTypeface(mTypeface);
		}
		label = (TextView) findViewById(R.id.label_voice);
		if (label != null) {
			label.setTypeface(mTypeface);
		}
		label = (TextView) findViewById(R.id.label_mi);
		if (label != null) {
			label.setTypeface(mTypeface);
		}
		// The credits screen is prepared here so it is ready when the last page is reached.
		initializeLastPage();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both players are released and the spinner cursors closed, and the credits sentinel is
		// turned back into page 0.
		stopBgm();
		stopVoice();
		mLanguagesCursor.close();
		mRecordingsCursor.close();
		if (getIntPreference(PREFERENCES_LAST_PAGE) == ON_LAST_PAGE) {
			setPreference(PREFERENCES_LAST_PAGE, 0);
		}
	}

	@Override
	public void onDialogOptionSelected(final long questionId, final long optionId) {
		// The dialog is dismissed first, whatever was chosen.
		mMiDialog.dismiss();
		mMiDialog = null; // onPause dismisses only a dialog still shown
		// A negative option id records nothing. Otherwise a worker thread inserts the choice,
		// marked as not yet sent, plus one score row per category from the option's score map,
		// each carrying the current child and the current date in the SQLite format.
		if (optionId >= 0) {
			new Thread() {
				public void run() {
					final long childId = Preferences
							.getCurrentChildId(getBaseContext());
					final ContentValues contentValues = new ContentValues();
					contentValues.put("child_id", childId);
					contentValues.put("server_book_id",
							BookModel.getExternalBookId(getBaseContext(),
									mBookId));
					contentValues.put("server_option_id",
							OptionModel.getServerOptionId(getBaseContext(),
									optionId));
					contentValues.put("option_id", optionId);
					contentValues.put("server_question_id",
							QuestionModel.getServerQuestionId(
									getBaseContext(), questionId));
					contentValues.put("sent_to_server", false);
					contentValues.put("date",
							Constants.SQLITE_DATE_FORMAT.format(new Date()));
					getContentResolver().insert(
							PrimebookProvider.URI_CHILD_CHOOSES_OPTION,
							contentValues);
					for (Map.Entry<String, Float> score : BookModel.getMiScore(
							getBaseContext(), optionId).entrySet()) {
						// The same ContentValues is cleared and reused for each score row.
						contentValues.clear();
						contentValues.put("value", score.getValue()
								.floatValue());
						contentValues.put("category_id", score.getKey());
						contentValues.put("date", Constants.SQLITE_DATE_FORMAT
								.format(new Date()));
						contentValues.put("child_id", childId);
						getContentResolver().insert(
								PrimebookProvider.URI_MI_SCORE, contentValues);
					}
				}
			}.start();
		}

		// Question mode is switched off around the page turn so onStartChangeingPage does not ask
		// this page's question again, then switched back on.
		new Thread() {
			public void run() {
				disableMi();
				mCurlView.setCurrentIndex(mCurlView.getCurrentIndex() + 1);
				enableMi();
			}
		}.start();
	}

	public void onFinishButtonClick(final View v) {
		// Leaving through this button stores page 0, so the book opens at its start next time.
		setPreference(PREFERENCES_LAST_PAGE, 0);
		finish();
	}

	public void onHidePreferencesClick(final View v) {
		hideOptionsMenu();
	}

	@Override
	public void onIndexChange(final int index) {
		// Indexes past the loaded pages are ignored; otherwise the page is saved as the last page,
		// its voice and text are prepared, and narration starts.
		if (mAdapter.getCount() > index) {
			setPreference(PREFERENCES_LAST_PAGE, index);

			setVoice(index);
			setText(index);

			startVoice();
		}
	}

	/**
	 * Process keystrokes that are not caught by the system
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key toggles the panel; back only closes an open panel and is otherwise passed
		// on, so it still leaves the activity.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) { /* Hardware menu button */
			if (mIsMenuSlideShown) {
				hideOptionsMenu();
			} else {
				showOptionsMenu();
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK && mIsMenuSlideShown) {
			hideOptionsMenu();
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public void onLastPageReached(final int index) {
		// Reaching the end animates into the credits screen and reports a finished-book event for
		// the current child.
		showLastPage(true);
		Flurry.finishedBookEvent(this, Preferences.getCurrentChildId(this),
				mBookId);
	}

	/**
	 * Called when the whole audio, text and graphics cursor has finished
	 * loading. Preferences are read and set after this
	 */
	public void onLoadFinished() {
		// Runs on the loader thread started by onLoadStart, so view work below is posted with
		// runOnUiThread.
		final int lastPage = getIntPreference(PREFERENCES_LAST_PAGE);
		mAdapter.swapCursor(mCursor);
		// On the credits sentinel the cursor is attached but no page is restored.
		if (lastPage != ON_LAST_PAGE) {
			mCursor.moveToPosition(lastPage);

			mCurlView.setCurrentIndexWithoutCurl(lastPage);
			setBgm(lastPage);
			setVoice(lastPage);
			setText(lastPage);
			// Only the first load after creation with a saved page past 0 asks whether to restart:
			// last page 5 shows the dialog, last page 0 resumes directly. Without focus,
			// onWindowFocusChanged resumes later instead.
			if (!mMoveToFirstPageDialogIsVisable && mFirstTimeLoading
					&& lastPage > 0) {
				mMoveToFirstPageDialogIsVisable = true;
				MsgDialog msgDialog = MsgDialog.getInstance(
						BookPlayerActivity.this,
						getString(R.string.text_dialog_movetofirstpage), true,
						true);
				msgDialog.setCancelable(false);
				msgDialog.show(getSupportFragmentManager(),
						"MOVE_TO_FIRST_PAGE");
			} else {
				if (mHasFocus) {
					resumePlayer();
				}
			}
			// From now on, regaining focus may resume playback.
			mFirstTimeLoading = false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.player_progress_bar)
						.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Called when the initialization of the cursor for audio, text and graphics
	 * has begun
	 */
	public void onLoadStart() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.player_progress_bar).setVisibility(
						View.VISIBLE);
			}
		});

		/* Prepares the selection and selection args arrays for the query */
		final String languageSelectionPath;
		final String languageSelection;
		final String[] languageSelectionArgs;
		final String sortOrder;
		// Without a story language the pages come from "<id>/pages"; with one they come from the
		// language path, such as "42/languages/en/pages". Both sort by page number and use no
		// selection.
		if (mStoryLanguage == null) {
			languageSelectionPath = mBookId + "/pages";
			languageSelection = null;
			languageSelectionArgs = null;
			sortOrder = "page_number ASC";
		} else {
			languageSelectionPath = mBookId + "/languages/" + mStoryLanguage
					+ "/pages";
			languageSelection = null;
			languageSelectionArgs = null;
			sortOrder = "page_number ASC";
		}
		final Uri bookStoryUri = Uri.withAppendedPath(
				PrimebookProvider.URI_BOOK_TABLE, languageSelectionPath);
		/* Loads the full book details */
		new Thread() {
			@Override
			public void run() {
				final Activity ctx = BookPlayerActivity.this;
				// The query runs on a new thread, which then calls onLoadFinished itself.
				mCursor = ctx.getContentResolver().query(bookStoryUri,
						PROJECTION, languageSelection, languageSelectionArgs,
						sortOrder);
				onLoadFinished();
			}
		}.start();
	}

	public void onMenuItemClick(final View v) {
		// Dispatches clicks on the options panel's toggles by view id.
		switch (v.getId()) {
		case R.id.check_autoplay:
			toggleAutoPlay();
			break;
		case R.id.check_voice:
			toggleVoice();
			break;
		case R.id.check_bgm:
			toggleBgm();
			break;
		case R.id.check_story:
			toggleSubtitle();
			break;
		case R.id.check_question:
			toggleMi();
			break;
		}
	}

	public void onMiButtonClick(final View view) {
		Intent openMiGraph = new Intent(this, MiGraphActivity.class);
		openMiGraph.setFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
		startActivity(openMiGraph);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the acquire in onResume.
		mWakeLock.release();
		mCurlView.onPause();
		pauseBgm();
		pauseVoice();
		// An open question dialog is dismissed, so the reader returns from a pause without a
		// pending question.
		if (mMiDialog != null) {
			mMiDialog.dismiss();
			mMiDialog = null;
		}
	}

	public void onReplayButtonClick(final View v) {
		// Replay jumps to page 0 without the curl animation, moves the animator on from the
		// credits view, and runs onIndexChange by hand to load page 0's voice and text.
		mCurlView.setCurrentIndexWithoutCurl(0);
		ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
		if (viewAnimator != null) {
			viewAnimator.showNext();
		}
		onIndexChange(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		mWakeLock.acquire();
		mCurlView.onResume();
	}

	public void onShareButtonClick(final View view) {
		// Builds a plain-text share whose message fills the string resource's two placeholders
		// with the child's name and the book title; the request code routes the result to
		// onActivityResult.
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		final long childId = Preferences
				.getCurrentChildId(BookPlayerActivity.this);
		final String childName = ChildModel.getName(getApplicationContext(),
				childId);
		final String bookTitle = BookModel.getBookTitle(
				getApplicationContext(), mBookId);
		final String textWithPlaceholders = getApplicationContext().getString(
				R.string.text_share_book);
		final String subject = getApplicationContext().getString(
				R.string.text_subject_share_book);
		final String shareTitle = getApplicationContext().getString(
				R.string.button_share);
		final String textWithParams = String.format(textWithPlaceholders,
				childName, bookTitle);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, textWithParams);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		this.startActivityForResult(
				Intent.createChooser(sendIntent, shareTitle), TAG_SHARE_ACTION);
	}

	public void onShowPreferencesClick(final View view) {
		showOptionsMenu();
	}

	@Override
	public void onStart() {
		super.onStart();
		Flurry.initSession(this);
		Flurry.openBookEvent(this, Preferences.getCurrentChildId(this), mBookId);
		// Each visible session loads the pages anew, since onStop closes the page cursor.
		onLoadStart();
	}

	@Override
	public boolean onStartChangeingPage(final int fromIndex, final int toIndex) {
		boolean result = true;
		// A broken book closes the reader with an error toast and returns true. Forward turns show
		// the question of the page being left, if any, and return whether its dialog appeared;
		// backward turns return false. The value goes back to the curl view.
		if (BookModel.isBookBroken(getApplicationContext(), mBookId)) {
			/* There has been a corruption, close the book player */
			Log.e(TAG, "Book data seems to be corrupted");
			String text = getString(R.string.text_book_store_error);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
			finish(); // Put active toast and warn user
		} else {
			/* Segment "if" is to move forward and not backwards */
			if (fromIndex < toIndex) {
				result = showMiQuestion(fromIndex);
			} else {
				result = false;
			}
		}
		return result;
	}

	@Override
	public void onStop() {
		super.onStop();
		Flurry.closeBookEvent();
		Flurry.closeSession(this);
		// Closing and detaching the page cursor pairs with the reload in onStart.
		if (mCursor != null) {
			mCursor.close();
		}
		mAdapter.swapCursor(null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Playback resumes only on a change from unfocused to focused after the first load; the
		// first load resumes through onLoadFinished instead.
		if (hasFocus && !mFirstTimeLoading && !mHasFocus) {
			resumePlayer();
		}
		mHasFocus = hasFocus;
	}

	public void startRecording(final View v) {
		// Opens the recordings screen for this book at the saved last page.
		Intent openRecordings = new Intent(this,
				RecordingOverviewActivity.class);
		openRecordings.putExtra("book_id", mBookId);
		openRecordings.putExtra("page",
				getIntPreference(PREFERENCES_LAST_PAGE));
		startActivity(openRecordings);
	}

	/**
	 * Resumes book player status from where it was last exited
	 */
	private void resumePlayer() {
		/*
		 * If the book data is corrupted, warn the user and close the book
		 * player
		 */
		if (BookModel.isBookBroken(getApplicationContext(), mBookId)) {
			Log.e(TAG, "Book data seems to be corrupted");
			String text = getString(R.string.text_book_store_error);
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
			finish(); // Put active toast and warn user
		}
		// With the options panel open nothing starts; hideOptionsMenu resumes narration when the
		// panel closes.
		if (!mIsMenuSlideShown) {
			if (getIntPreference(PREFERENCES_LAST_PAGE) != ON_LAST_PAGE) {
				startBgm();
				startVoice();
			} else { /* The book was left on the last page, show it again */
				// On the credits sentinel the music is reloaded from scratch and the credits are
				// shown without animation.
				setBgm(0); // Reload the BGM player
				startBgm(); // Turn BGM player on
				showLastPage(false);
			}
		}
	}

	/**
	 * Prepares the background music for the current book
	 * 
	 * @param page
	 *            Current book page, not used since the soundtrack belongs to
	 *            the whole book
	 */
	private void setBgm(final int page) {
		// Music comes from the book's "<id>/bgm" entry; the page argument is ignored.
		AssetFileDescriptor bgmDescriptor = null;
		Uri bgmUri = Uri.withAppendedPath(PrimebookProvider.URI_BOOK_TABLE,
				mBookId + "/bgm");
		try {
			bgmDescriptor = getContentResolver().openAssetFileDescriptor(
					bgmUri, "r");
			if (bgmDescriptor != null) {
				// Player work here shares the activity lock with the synchronized start, pause and
				// stop methods, so it does not interleave with them.
				synchronized (this) {
					/* Init a new bgmPlayer */
					if (bgmPlayer != null && bgmPlayer.isPlaying()) {
						/*
						 * Audio is currently playing, stop it, and start next
						 * one
						 */
						bgmPlayer.stop();
					}
					if (bgmPlayer != null) {
						bgmPlayer.release(); // the new player below replaces it
					}
					// The descriptor may be a slice of a larger file, so its start offset and
					// length go to the player along with it.
					final long fileLen = bgmDescriptor.getLength();
					final long offset = bgmDescriptor.getStartOffset();
					bgmPlayer = new MediaPlayer();
					bgmPlayer.setDataSource(bgmDescriptor.getFileDescriptor(),
							offset, fileLen);
					bgmPlayer.setLooping(true);
					// Preparation runs synchronously on the calling thread; the looping player
					// starts only if music is enabled and the window has focus.
					bgmPlayer.prepare();
					float volume = Preferences.getBgmVolume(this);
					bgmPlayer.setVolume(volume, volume);
					if (isBgmEnabled() && mHasFocus) {
						/* Screen is currently focused */
						startBgm();
					}
				}
			}
		} catch (IOException e) {
			// Ignored
		} finally {
			// Once setDataSource has returned the player no longer needs this descriptor, so it is
			// closed on every path.
			if (bgmDescriptor != null) {
				try {
					bgmDescriptor.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close descriptor");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sets up the lock view components and definse the on touch dynamics
	 */
	private void setLockView() {
		// Each press posts the long-press unlock, and release removes it. Unlocked, a press opens
		// the child-mode dialog once; locked, a press shows a toast, and a hold of 3.5 seconds
		// unlocks.
		if (mLockView != null) {
			mLockView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						mLongClickHandler.postDelayed(mLongClicker, 3500L);
						if (!Preferences.isLockMode(BookPlayerActivity.this)) {
							if (mChildModeDialog == null) {
								mChildModeDialog = ChildModeDialog
										.getInstance(BookPlayerActivity.this);
								mChildModeDialog.show(
										getSupportFragmentManager(),
										"child_mode_dialog");
							}
						} else {
							/* Display toast */
							String text = getApplicationContext().getString(
									R.string.text_child_safe_mode_enabled);
							Toast.makeText(getApplicationContext(), text,
									Toast.LENGTH_SHORT).show();
						}
						break;
					case MotionEvent.ACTION_UP:
						mLongClickHandler.removeCallbacks(mLongClicker);
						break;
					}
					return true;
				}
			});
			// The starting icon and visibility follow the stored lock.
			if (Preferences.isLockMode(this)) {
				mLockView.setImageResource(R.drawable.icon_child_safe_on);
				mLockView.setVisibility(View.VISIBLE);
				mMenuButton.setVisibility(View.GONE);
			} else {
				mLockView.setImageResource(R.drawable.icon_child_safe_off);
				mLockView.setVisibility(View.GONE);
				mMenuButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets a preference for a specific book player
	 */
	private void setPreference(final String key, final int value) {
		// commit writes synchronously, so the next getIntPreference already sees the value.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAMESPACE,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(getBookPreferencesKey(key), value);
		edit.commit();
	}

	/**
	 * Used for the two language choices; a null value removes the key, so getStringPreference
	 * reads null again.
	 */
	private void setPreference(final String key, final String value) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAMESPACE,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(getBookPreferencesKey(key), value);
		edit.commit();
	}

	final void setShareButtons() {
		final Button share1Button = (Button) findViewById(R.id.last_book_share_1);
		final Button share2Button = (Button) findViewById(R.id.last_book_share_2);
		// In lock mode both share buttons are hidden; otherwise only the first is made visible.
		if (Preferences.isLockMode(this)) {
			share2Button.setVisibility(View.GONE);
			share1Button.setVisibility(View.GONE);
		} else {
			share1Button.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the text on the explanatory subtitles
	 */
	private void setText(final int page) {
		final TextView storyView = (TextView) findViewById(R.id.story_text);
		final View recordingIcon = findViewById(R.id.record_book_button);
		final BookPage item = mAdapter.getItem(page);
		// The recording lookup runs on the calling thread and only view changes are posted: with a
		// recording selected it checks that recording's page, otherwise any recording of the page.
		final boolean hasRecording = (mRecordingId >= 0) ? BookModel
				.hasRecording(getBaseContext(), mBookId, mRecordingId, page)
				: BookModel.hasAnyRecordingAtPage(getBaseContext(), mBookId,
						page);
		if (item == null) {
			Log.e(TAG, "Failed to get page " + page);
		} else if (storyView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/*
					 * Show or hide the recording icon to indicate whether the
					 * page has recordings
					 */
					recordingIcon.setVisibility(hasRecording ? View.VISIBLE
							: View.GONE);
					// Pages without text hide the subtitle view even when subtitles are enabled;
					// with text, the view scrolls back to the top before the new text is set.
					if (item.getText() != null) {
						storyView.setMovementMethod(ScrollingMovementMethod
								.getInstance());
						storyView.scrollTo(0, 0);
						storyView.setText(item.getText());
						if (isSubtitleEnabled()) {
							showSubtitles();
						} else {
							hideSubtitles();
						}
					} else {
						hideSubtitles();
					}
				}
			});
		}
	}

	/**
	 * Prepares the narration audio of a given page number
	 */
	final void setVoice(final int page) {
		AssetFileDescriptor descriptor = null;

		// The page must already be in the adapter; its voice URI depends on the voice language and
		// the recording id.
		final Uri descriptorUri = mAdapter.getItem(page).getVoiceUri(this,
				mVoiceLanguage, mRecordingId);
		final View recordingIcon = findViewById(R.id.record_book_button);
		final boolean hasRecording = (mRecordingId >= 0) ? BookModel
				.hasRecording(getBaseContext(), mBookId, mRecordingId, page)
				: BookModel.hasAnyRecordingAtPage(getBaseContext(), mBookId,
						page);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				/*
				 * Show or hide the recording icon to indicate whether the page
				 * has recordings
				 */
				recordingIcon
						.setVisibility(hasRecording ? View.VISIBLE : View.GONE);
			}
		});
		try {
			descriptor = getContentResolver().openAssetFileDescriptor(
					descriptorUri, "r");
			if (descriptor != null) {
				// The previous clip and its autoscroll are stopped and released under the activity
				// lock before the new player replaces it; the new clip is prepared but not
				// started, which is left to startVoice.
				synchronized (this) {
					stopVoice();
					voicePlayer = new MediaPlayer();
					voicePlayer
							.setOnCompletionListener(new OnCompletionListener() {
								@Override
								public void onCompletion(MediaPlayer mp) {
									// On completion the flag is set; with autoplay on, a new
									// thread either shows the credits after the last page or turns
									// one page forward.
									isVoiceFinished = true;
									if (isAutoPlayEnabled()) {
										new Thread() {
											@Override
											public void run() {
												if (mCurlView.isLastPage()) {
													showLastPage(true);
												} else {
													mCurlView
															.setCurrentIndex(mCurlView
																	.getCurrentIndex() + 1);
												}
											}
										}.start();
									}
								}
							});
					final long fileLen = descriptor.getLength();
					final long offset = descriptor.getStartOffset();
					voicePlayer.setDataSource(descriptor.getFileDescriptor(),
							offset, fileLen);
					final float volume = Preferences
							.getVoiceVolume(BookPlayerActivity.this);
					voicePlayer.setVolume(volume, volume);
					// Cleared before preparing so the finished flag of the old clip does not carry
					// over.
					isVoiceFinished = false;
					voicePlayer.prepare();
				}
			}
		} catch (IOException e) {
			// A failed load leaves no voice player, so startVoice and the volume bar skip
			// narration for this page.
			Log.e(TAG, "Cannot load the audio file: ", e);
			synchronized (this) {
				voicePlayer = null; /* MediaPlayer can't be used for playback */
			}
		} finally {
			if (descriptor != null) {
				try {
					descriptor.close();
				} catch (IOException e) {
					Log.e(TAG, "Failed to close descriptor");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Shows the requested page of the book player book display
	 * 
	 * @param fromLastPage
	 *            true if book player is visualized form last page view, false
	 *            if it is not
	 */
	final void showBookPlayer(final boolean fromLastPage) {
		// Narration resumes before the animator moves. With fromLastPage the previous child is
		// shown; otherwise the credits view is selected first, so showPrevious lands on the child
		// before it whatever was displayed.
		startVoice();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
				if (fromLastPage) {
					viewAnimator.showPrevious();
				} else {
					viewAnimator.setDisplayedChild(viewAnimator
							.indexOfChild(findViewById(R.id.player_layout_last_page)));
					viewAnimator.showPrevious();
				}
			}
		});
	}

	/**
	 * Shows the last page of the book player book display
	 * 
	 * @param fromBook
	 *            true if book player is visualized form book view, false when
	 *            it initialised
	 */
	final void showLastPage(final boolean fromBook) {
		// The sentinel is saved first so resumePlayer and onLoadFinished treat the book as
		// finished, and narration is paused.
		setPreference(PREFERENCES_LAST_PAGE, ON_LAST_PAGE);
		pauseVoice();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final ViewAnimator viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);
				setShareButtons();
				if (fromBook) {
					viewAnimator.showNext();
				} else {
					// Without fromBook the in-animation is removed for the jump to child 1 and
					// then put back, so the credits appear instantly.
					Animation in = viewAnimator.getInAnimation();
					viewAnimator.setInAnimation(null);
					viewAnimator.setDisplayedChild(1);
					viewAnimator.setInAnimation(in);
				}
			}
		});
	}

	/**
	 * Shows the MI question for a book page
	 * 
	 * @param page
	 *            Book page whose question is shown
	 * @return true if the question dialog was shown
	 */
	private boolean showMiQuestion(final int page) {
		Cursor questionCursor = null;
		Cursor optionsCursor = null;
		try {
			// Nothing is queried while question mode is off.
			if (isMiEnabled()) {
				/* Use the story language if one is set */
				final String questionPath;
				// The question follows the story language when one is set: book 42, page 3 and
				// "en" give "42/languages/en/pages/3/question".
				if (mStoryLanguage == null) {
					questionPath = mBookId + "/pages/" + page + "/question";
				} else {
					questionPath = mBookId + "/languages/" + mStoryLanguage
							+ "/pages/" + page + "/question";
				}

				final Uri questionStoryUri = Uri.withAppendedPath(
						PrimebookProvider.URI_BOOK_TABLE, questionPath);
				questionCursor = getContentResolver().query(questionStoryUri,
						MI_QUESTION_PROJECTION, null, null, null);

				if (questionCursor.moveToFirst()) {
					/* Good, the page has an MI question associated with it */
					final long questionId = questionCursor.getLong(questionCursor
							.getColumnIndexOrThrow("_id"));
					final String questionText = questionCursor
							.getString(questionCursor
									.getColumnIndexOrThrow("content"));

					// Options are fetched by question id, such as "17/options" under the question
					// URI, and collected into a map from option id to text.
					String optionsPath = questionId + "/options";
					final Uri optionsStoryUri = Uri.withAppendedPath(
							PrimebookProvider.URI_QUESTION, optionsPath);
					optionsCursor = getContentResolver().query(
							optionsStoryUri, MI_OPTIONS_PROJECTION, null, null,
							null);

					if (optionsCursor.getCount() > 0) {
						/* Create the dialog with all the options */
						final HashMap<Long, String> options = new HashMap<Long, String>(
								optionsCursor.getCount());
						while (optionsCursor.moveToNext()) {
							final long optionId = optionsCursor
									.getLong(optionsCursor
											.getColumnIndexOrThrow("_id"));
							final String optionText = optionsCursor
									.getString(optionsCursor
											.getColumnIndexOrThrow("content"));
							options.put(optionId, optionText);
						}
						// The dialog cannot be cancelled, so reading continues only through
						// onDialogOptionSelected; subtitles hide and narration pauses while it
						// shows.
						mMiDialog = BookPlayerMiDialog.getInstance(this,
								questionId, questionText, options);
						if (mMiDialog != null) {
							mMiDialog.setCancelable(false);

							// Suspend the book narrator voice
							hideSubtitles();
							pauseVoice();

							mMiDialog.show(getSupportFragmentManager(),
									"mi_dialog");
							// The finally block still closes both cursors on this early return.
							return true;
						}
					}
				}
			}
		} finally {
			if (questionCursor != null) {
				questionCursor.close();
			}
			if (optionsCursor != null) {
				optionsCursor.close();
			}
		}
		// false also covers pages without a question, questions without options, and a dialog that
		// could not be created.
		return false;
	}

	/**
	 * Show the options display to switch on/off sound settings and page themes,
	 * the display is allowed only if autoscrolling of the book has finished, to
	 * avoid audio overlapping and operational issues
	 */
	private void showOptionsMenu() {
		// The panel does not open in lock mode or while the curl view turns pages on its own.
		// Before it shows, every toggle is synced from the stored values and the in-memory
		// question flag, and narration pauses until hideOptionsMenu.
		if (!Preferences.isLockMode(this) && !mCurlView.isAutoTurnActive()) {

			if (isMiEnabled()) {
				mMiCheck.setChecked(true);
			} else {
				mMiCheck.setChecked(false);
			}

			if (isVoiceEnabled()) {
				mAutoPlayCheck.setEnabled(true);
				mVoiceCheck.setChecked(true);
				mVoiceCheck.setChecked(true);
				mVoiceVolumeBar.setEnabled(true);
				if (isAutoPlayEnabled()) {
					mAutoPlayCheck.setChecked(true);
				} else {
					mAutoPlayCheck.setChecked(false);
				}
			} else {
				mAutoPlayCheck.setEnabled(false);
				mVoiceCheck.setChecked(false);
				mVoiceVolumeBar.setEnabled(false);
			}

			if (isSubtitleEnabled()) {
				mStoryCheck.setChecked(true);
			} else {
				mStoryCheck.setChecked(false);
			}

			if (isBgmEnabled()) {
				mBgmCheck.setChecked(true);
				mBgmVolumeBar.setEnabled(true);
			} else {
				mBgmCheck.setChecked(false);
				mBgmVolumeBar.setEnabled(false);
			}

			mMenuView.setVisibility(View.VISIBLE);
			mLockView.setVisibility(View.VISIBLE);
			mMenuButton.setVisibility(View.VISIBLE);
			if (mShowPreferencesView != null) {
				mShowPreferencesView.setVisibility(View.INVISIBLE);
			}
			if (mHidePreferencesView != null) {
				mHidePreferencesView.setVisibility(View.VISIBLE);
			}

			mIsMenuSlideShown = true;
			pauseVoice();
		}
	}

	/**
	 * Switches on subtitles from the interface
	 */
	final void showSubtitles() {
		// Posted to the UI thread so callers on any thread can use it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView storyView = (TextView) findViewById(R.id.story_text);
				storyView.setVisibility(View.VISIBLE);
				mStoryCheck.setChecked(true);
			}
		});
	}

	/**
	 * Starts the autoscroll for place the text in the activity
	 */
	private void startAutoScroll() {
		// The previous autoscroll thread is stopped before a new AutoscrollerThread receives the
		// story view and the current voice player.
		synchronized (this) {
			TextView storyText = (TextView) findViewById(R.id.story_text);
			stopAutoScroll();
			synchronized (this) {
				autoscrollThread = new AutoscrollerThread(storyText, voicePlayer);
				autoscrollThread.start();
			}
		}
	}

	/**
	 * The pause and start methods check the player and isPlaying first, so repeated calls and a
	 * missing player are skipped.
	 */
	private synchronized void pauseBgm() {
		if (bgmPlayer != null && bgmPlayer.isPlaying()) {
			bgmPlayer.pause();
		}
	}

	private synchronized void pauseVoice() {
		if (voicePlayer != null && voicePlayer.isPlaying()) {
			voicePlayer.pause();
		}
	}

	/**
	 * Starts only when music is enabled and not already playing.
	 */
	private synchronized void startBgm() {
		if (bgmPlayer != null) {
			if (isBgmEnabled() && !bgmPlayer.isPlaying()) {
				bgmPlayer.start();
			}
		}
	}

	/**
	 * Autoscroll starts only when playback actually starts, so a clip that is already playing
	 * keeps its existing scroller.
	 */
	private synchronized void startVoice() {
		if (voicePlayer != null) {
			if (isVoiceEnabled() && !voicePlayer.isPlaying()) {
				voicePlayer.start();
				startAutoScroll();
			}
		}
	}

	/**
	 * The thread is interrupted and, if still alive, the caller waits on the thread object's
	 * monitor; the activity lock stays held during that wait.
	 */
	private synchronized void stopAutoScroll() {
		if (autoscrollThread != null) {
			synchronized (autoscrollThread) {
				autoscrollThread.interrupt();
				if (autoscrollThread.isAlive()) {
					try {
						autoscrollThread.wait();
					} catch (InterruptedException e) {
						/* Interruption occurred while waiting */
					}
				}
			}
		}
	}

	/**
	 * Called only from onDestroy.
	 */
	private synchronized void stopBgm() {
		if (bgmPlayer != null) {
			bgmPlayer.release();
		}
	}

	/**
	 * Autoscroll is stopped before the player it follows is released, and the field is nulled so
	 * later start and pause calls skip it.
	 */
	private synchronized void stopVoice() {
		if (voicePlayer != null) {
			stopAutoScroll();
			voicePlayer.stop();
			voicePlayer.release();
			voicePlayer = null;
		}
	}

	/**
	 * The toggles read the stored state, except toggleMi, which reads the in-memory flag.
	 */
	private void toggleAutoPlay() {
		if (isAutoPlayEnabled()) {
			disableAutoPlay();
		} else {
			enableAutoPlay();
		}
	}

	private void toggleBgm() {
		if (isBgmEnabled()) {
			disableBgm();
		} else {
			enableBgm();
		}
	}

	private void toggleMi() {
		if (mShowMiQuestion) {
			disableMi();
		} else {
			enableMi();
		}
	}

	private void toggleSubtitle() {
		if (isSubtitleEnabled()) {
			disableSubtitle();
		} else {
			enableSubtitle();
		}
	}

	private void toggleVoice() {
		if (isVoiceEnabled()) {
			disableVoice();
		} else {
			enableVoice();
		}
	}
}
