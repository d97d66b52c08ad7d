/*
 * Hosts the settings tab: a FrameLayout wraps R.layout.settings, and a SettingsRootFragment is
 * placed into R.id.settings_screen through the parent fragment manager. The host activity must
 * implement ActivityCallback, which is checked in onAttach, and it is told the fragment's tag and
 * the current tab. On a fresh start, onStart adds the root fragment; on a restart it pops the
 * "settings" back stack, and onResume then posts a deferred add while no root fragment exists.
 * Back, unfocus and move requests are passed to the root fragment and return false when there is
 * none. onCreate also reorders the stored language preferences so that the app's first language
 * code comes first.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import gov.welbelio.nls.dtb.R;

/**
 * Handles settings screen
 */
public class SettingsFragment extends Fragment {

	ActivityCallback mCallback;
	/**
	 * Public and static, so other settings fragments overwrite it with their own help screen id.
	 */
	public static String CURRENT_SCREEN_ID = "settings_help";

	private SettingsRootFragment mSettingsRootFragment = null;
	/**
	 * True when the view is being rebuilt from saved state, which makes onStart pop the back stack
	 * instead of adding a new root fragment.
	 */
	private boolean restart = false;
	public static String settingsTag;

	FrameLayout mRootView;

	private static final String ARG_PARAM1 = "param1";

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @return A new instance of fragment SettingsFragment.
	 */
	public static SettingsFragment newInstance(String param1) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		restart = savedInstanceState != null;
		mRootView = new FrameLayout(getActivity());
		populateViewForOrientation(inflater, mRootView);
		settingsTag = getTag();
		// mCallback is set in onAttach, which runs before onCreateView, so the host activity
		// receives the tag here.
		mCallback.setSettingsFragmentTag(settingsTag);
		return mRootView;
	}

	@Override
	public void onStart() {
		    super.onStart();
		FragmentManager mgr = getParentFragmentManager();
		    if (mgr != null) {
				// A flag value of 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the entry
				// named "settings" is popped together with everything above it.
				if(!restart) {
			    if (mSettingsRootFragment == null) {
				    mSettingsRootFragment = SettingsRootFragment.newInstance("");
				    mgr.beginTransaction().replace(R.id.settings_screen, mSettingsRootFragment).commit();
				}
			    } else {
			    	mgr.popBackStack("settings",1);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		mCallback.setCurrentTabItem(TabsPagerAdapter.TabSettings);
		//
		//  The list of settings is added to the settings_screen
		//  in a posted runnable.
		//
		if (mSettingsRootFragment == null) {
			mRootView.postDelayed(new Runnable() {
				@Override
				public void run() {
					FragmentManager mgr = getParentFragmentManager();
					if (mgr != null) {
						mSettingsRootFragment = SettingsRootFragment.newInstance("");
						mgr.beginTransaction().replace(R.id.settings_screen, mSettingsRootFragment).commit();
					}
				}
			}, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void initViews(View view) {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (ActivityCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
		}
	}

	/**
	 * The host activity implements this interface. This fragment calls only setCurrentTabItem and
	 * setSettingsFragmentTag.
	 */
	public interface ActivityCallback {
		public void setCurrentTabItem(int index);
		public void setActionbarTitle(String mTitle);
		public void setActionbarTitle(String mTitle, int mTabIndex);
		public void moveSettingsFragment(int action);
		public void setSettingsFragmentTag(String tag);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The preferences are reordered here, before any settings screen that reads them is
		// created.
		checkLanguagePreferences();
	}

	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
		// Clearing first keeps a single settings layout in the frame. The layout is inflated
		// without being attached and is then added by hand.
		viewGroup.removeAllViews();
		View subview = inflater.inflate(R.layout.settings, viewGroup, false);
		initViews(subview);
		viewGroup.addView(subview);
	}


	public void requestAccessibilityFocus() {

	}

	public boolean onUnfocused() {
		if (mSettingsRootFragment != null) {
			return mSettingsRootFragment.onUnfocused();
		} else {
			return false;
		}
	}

	public boolean onBackPressed() {
		if (mSettingsRootFragment != null) {
			return mSettingsRootFragment.onBackPressed();
		} else {
			return false;
		}
	}

	public boolean moveSettingsFragment(int action) {
		if (mSettingsRootFragment != null) {
			return mSettingsRootFragment.moveSettingsFragment(action);
		} else {
			return false;
		}
	}

	/**
	 * Moves the app's first language code to the front of the stored language preferences.
	 */
	public void checkLanguagePreferences() {
		String mFirstanguageCode = getString(R.string.FirstLanguageCode);
		String mLanguageCodeList = PreferenceConnector.readString(getContext(), "language_preferences_value", 
			"en,es,,");
		// split drops trailing empty strings, so the default "en,es,," gives just ["en","es"].
		String languages[] = mLanguageCodeList.split(",");
		String mLanguagePreferences[] = { "","","",""};
		int index = 0;
		// If the first code already leads the list, nothing is rewritten.
		if (languages[0].equalsIgnoreCase(mFirstanguageCode)) return;
		mLanguagePreferences[0] = mFirstanguageCode;
		index = 1;
		// Four slots are filled: the first code, then the other codes in order, skipping any
		// repeat of the first code. Stored "es,en,fr" with first code "en" becomes "en,es,fr,".
		// Codes beyond the third remaining one are dropped.
		for (int i=0; i< languages.length && index < mLanguagePreferences.length; i++) {
		    if (languages[i].equalsIgnoreCase(mFirstanguageCode)) continue;
		    mLanguagePreferences[index] = languages[i];
		    index++;
		}
		mLanguageCodeList = mLanguagePreferences[0] + "," + mLanguagePreferences[1] + "," + 
		    mLanguagePreferences[2] + "," + mLanguagePreferences[3];
		PreferenceConnector.writeString(getContext(), "language_preferences_value", mLanguageCodeList);
	    }
}
