package jp.co.prirevia.primebook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class to manage application preferences.
 */
public class Preferences {
	/** Logging tag. */
	private static final String TAG = Preferences.class.getSimpleName();

	/** Shared preferences name. */
	private static final String NAME = "PRIMEBOOK_PREFS";

	/** Hidden constructor to avoid instances of this class. */
	private Preferences() {
		/* Utils Class is not meant to be instantiated. */
	}

	/**
	 * Method to get the current user id. In case it's not found, a -1 is
	 * returned.
	 * @param context The application context.
	 * @return The current user id.
	 */
	public static long getCurrentChildId(Context context) {
		SharedPreferences preferences =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		// Returns -1 when no child has been stored yet.
		return preferences.getLong("childId", -1);
	}

	/**
	 * Sets the current child id.
	 * @param context The application context.
	 * @param childId The current child id.
	 */
	public static void setCurrentChildId(Context context, long childId) {
		SharedPreferences preferences =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("childId", childId);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	/**
	 * Get the BGM volume.
	 * @param context The application context.
	 * @return The value of BGM volume.
	 */
	public static float getBgmVolume(Context context) {
		return getVolume(context, "bgmVolume");
	}

	/**
	 * Sets the current BGM volume.
	 * @param context The application context.
	 * @param vol The current BGM volume.
	 */
	public static void setBgmVolume(Context context, float vol) {
		setVolume(context, "bgmVolume", vol);
	}

	/**
	 * Get the Voice volume.
	 * @param context The application context.
	 * @return The value of Voice volume.
	 */
	public static float getVoiceVolume(Context context) {
		return getVolume(context, "voiceVolume");
	}

	/**
	 * Sets the current Voice volume.
	 * @param context The application context.
	 * @param vol The current Voice volume.
	 */
	public static void setVoiceVolume(Context context, float vol) {
		setVolume(context, "voiceVolume", vol);
	}

	/**
	 * Gets the volume.
	 * @param context The application context.
	 * @param key The volume key.
	 * @return The volume.
	 */
	private static float getVolume(Context context, String key) {
		// The default of 0.5 is returned both when the context is null and when the key was never
		// written.
		float result = 0.5f;
		if (context != null) {

			SharedPreferences preferences =
					context.getSharedPreferences(NAME,
							Context.MODE_PRIVATE);

			result = preferences.getFloat(key, 0.5f);
		}

		return result;
	}

	/**
	 * Sets the volume.
	 * @param context The application context.
	 * @param key The volume key.
	 * @param vol The volume value.
	 */
	private static void setVolume(Context context, String key, float vol) {
		// A null context makes this a no-op, and the volume is not stored.
		if (context != null) {
			SharedPreferences preferences =
					context.getSharedPreferences(NAME,
							Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = preferences.edit();
			editor.putFloat(key, vol);
			editor.commit();
		}
	}

	/**
	 * Checks whether the download network preferences have been left unset.
	 * @param context The application context.
	 * @return True if neither the mobile nor the wifi network download
	 *         preference has been set, false otherwise.
	 */
	public static boolean isDownloadSettingUnchanged(Context context) {
		SharedPreferences preferences =
				context.getSharedPreferences( NAME,
						Context.MODE_PRIVATE);

		// This tests whether the keys exist, not what they hold. Once either setter has run, even
		// with false, this returns false.
		return !( preferences.contains("mobile_download")
				|| preferences.contains("wifi_download") );

	}

	/**
	 * Checks whether lock mode is ON or OFF.
	 * @param context The application context.
	 * @return True or False based on whether lock mode is ON or OFF.
	 */
	public static boolean isLockMode(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		return prefs.getBoolean("child_mode", false);
	}

	/**
	 * Sets the lock value for child mode.
	 * @param context The application context.
	 */
	public static void setLock(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("child_mode", true);
		editor.commit();
	}

	/**
	 * Removes the lock value for child mode.
	 * @param context The application context.
	 */
	public static void removeLock(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		// Writes false instead of removing the key. isLockMode defaults to false either way.
		editor.putBoolean("child_mode", false);
		editor.commit();
	}

	/**
	 * Checks whether mobile network download preference is set.
	 * @param context The application context.
	 * @return True or False based on whether the mobile network download
	 *         preference is set or not.
	 */
	public static boolean useMobile(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		return prefs.getBoolean("mobile_download", false);
	}

	/**
	 * Sets mobile network download preference.
	 * @param context The application context.
	 * @param use boolean based on whether mobile network download
	 *         preference should be set or not.
	 */
	public static void setUseMobile(Context context, boolean use) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("mobile_download", use);
		editor.commit();
	}

	/**
	 * Checks whether wifi network download preference is set.
	 * @param context The application context.
	 * @return True or False based on whether the wifi network download
	 *         preference is set or not.
	 */
	public static boolean useWifi(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		// Wifi downloads default to enabled, while mobile downloads default to disabled.
		return prefs.getBoolean("wifi_download", true);
	}

	/**
	 * Sets the wifi network download preference.
	 * @param context The application context.
	 * @param use boolean based on whether the wifi network download
	 *         preference should be set or not.
	 */
	public static void setUseWifi(Context context, boolean use) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wifi_download", use);
		editor.commit();
	}

	/**
	 * Records that the environment test is finished.
	 * @param context The application context.
	 */
	public static void setEnvTestFinished(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("env_test_finished", true);
		editor.commit();
	}

	/**
	 * Checks whether the current environment test is marked as finished.
	 * @param context The application context.
	 * @return True or False for the environment test being finished.
	 */
	public static boolean isEnvTestFinished(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		return prefs.getBoolean("env_test_finished", false);
	}

	/**
	 * Sets the "show child only warnings" to a given value.
	 * @param context The application context.
	 * @param value Whether the child only warning should be shown.
	 */
	public static void setShowChildOnlyWarning(Context context,
			boolean value) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("show_child_only_warning", value);
		editor.commit();
	}

	/**
	 * Checks whether we should or not show the child only info dialog.
	 * @param context The application context.
	 * @return True or False whether we should show the child only info dialog.
	 */
	public static boolean isShowChildOnlyWarning(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		// Defaults to true, so the warning is shown until it is explicitly turned off.
		return prefs.getBoolean("show_child_only_warning", true);
	}
	
	/**
	 * Stores the bookstore JSON ETag. With SharedPreferences, putting null removes the key.
	 */
	public static void setBookstoreJsonEtag(Context context, String etag) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("bookstore_json_etag", etag);
		editor.commit();
	}
	
	public static String getBookstoreJsonEtag(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		// Returns null when no ETag has been stored.
		return prefs.getString("bookstore_json_etag", null);
	}
	
	/**
	 * Accepts the terms and conditions.
	 * @param context The application context.
	 */
	public static void acceptTerms(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("terms_accepted", true);
		editor.commit();
	}
	
	/**
	 * Checks whether the terms and conditions have been accepted.
	 * @param context The application context.
	 * @return True or False whether the terms have been accepted.
	 */
	public static boolean areTermsAccepted(Context context) {
		SharedPreferences prefs =
				context.getSharedPreferences(NAME,
						Context.MODE_PRIVATE);

		return prefs.getBoolean("terms_accepted", false);
	}
}
