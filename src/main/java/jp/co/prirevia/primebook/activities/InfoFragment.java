/*
 * Builds the info and settings screen: it inflates the layout, keeps its sliders, toggle and
 * checkbox in fields, and fills them from Preferences before wiring the listeners. The BGM and
 * voice sliders write their position straight back to Preferences as a 0-to-1 fraction. The screen
 * also shows the app name with its installed version name. Callers may use updateVolume and
 * toggleCheck at any time, because both skip views that do not exist yet.
 */
package jp.co.prirevia.primebook.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.prirevia.primebook.Preferences;
import jp.co.prirevia.primebook.R;

public class InfoFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = InfoFragment.class.getSimpleName();

	public interface OnInfoActionListener {
		public void onAgreementButtonPressed(View view);
		public void onAboutMiButtonPressed(View view);
		public void onHowToReadButtonPressed(View view);
		public void onChildModeButtonPressed(View view);
	}

	private boolean mSupportsCustomTitle = false;

	/**
	 * Stays null until onCreateView runs, which is why toggleCheck tests it first.
	 */
	private ToggleButton mToggleButton = null;

	private SeekBar mBgmVolumeBar = null;
	private SeekBar mVoiceVolumeBar = null;
	private CheckBox mDownloadMobileBox;

	public InfoFragment() {
		// Required empty public constructor
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment returns the view and the framework adds it to
		// the container.
		View view = inflater.inflate(R.layout.fragment_info, container, false);

		mToggleButton = (ToggleButton) view.findViewById(R.id.toggle_computer_guided_mode);
		mBgmVolumeBar = (SeekBar) view.findViewById(R.id.bgm_volum_bar);
		mVoiceVolumeBar = (SeekBar) view.findViewById(R.id.voice_volum_bar);
		mDownloadMobileBox = (CheckBox) view.findViewById(R.id.checkbox_download_mobile);

        // This runs after the fields are found, or the null checks would skip every slider. It
        // also runs before the listeners are set, so loading the stored values does not write them
        // back.
        updateVolume();
		updateDownloadSettings();

		mBgmVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The integer progress becomes a fraction, so 40 is stored as 0.4f. fromUser is
				// ignored, so setProgress calls made later by updateVolume also store a value.
				Preferences.setBgmVolume(getActivity(), (float) progress / 100);
			}
		});

		mVoiceVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Preferences.setVoiceVolume(getActivity(), (float) progress / 100);
			}
		});

		// If the package lookup fails, the exception is swallowed and the text view keeps the text
		// from its layout.
		try {
			String packageName = getActivity().getPackageName();
			String version = getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
			String app_name = getActivity().getString(R.string.app_name);

            String title = app_name + " " +version;
            TextView tv_version = (TextView) view.findViewById(R.id.text_powered);
			tv_version.setText(title);
		} catch (PackageManager.NameNotFoundException e) { }

		return view;
	}

	/**
	 * Does nothing if called before the view is created.
	 */
	public void toggleCheck(boolean isToggled) {
		if (mToggleButton != null) {
			mToggleButton.setChecked(isToggled);
		}
	}

	/**
	 * Reverses the slider scaling with a truncating cast, so 0.555f becomes progress 55. Once the
	 * listeners exist, that setProgress stores 55 / 100 = 0.55f back.
	 */
	public void updateVolume() {
		float bgm = Preferences.getBgmVolume(getActivity());
		float voice = Preferences.getVoiceVolume(getActivity());

		if (mBgmVolumeBar != null) {
			mBgmVolumeBar.setProgress((int) (bgm * 100));
		}

		if (mVoiceVolumeBar != null) {
			mVoiceVolumeBar.setProgress((int) (voice * 100));
		}
	}

	/**
	 * Reads the mobile-download setting into the checkbox; no change listener is attached to it
	 * here.
	 */
	private void updateDownloadSettings() {
		if (mDownloadMobileBox != null) {
			mDownloadMobileBox.setChecked(Preferences.useMobile(getActivity()));
		}
	}
}
