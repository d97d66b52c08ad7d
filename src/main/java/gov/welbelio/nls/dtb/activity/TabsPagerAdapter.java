package gov.welbelio.nls.dtb.activity;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class TabsPagerAdapter extends FragmentStateAdapter {
	/**
	 * This array is static and shared. The four-title constructor overwrites it, so later adapters
	 * built with the two-argument constructor show those titles. Its order matches the Tab*
	 * indices.
	 */
	public static String[] Tabs= {"Bookshelf", "Get Books", "Settings", "Now Reading"};
	private String[] tabTitles;

	public static final int TabBookshelf = 0;
	public static final int TabGetBooks = 1;
	public static final int TabSettings = 2;
	public static final int TabNowReading = 3;

	private FragmentManager mFm;
	public Context mContext;

    /**
     * titles needs at least four entries, or the copies below throw. Its length also sets the
     * item count.
     */
    public TabsPagerAdapter(FragmentManager fm, Lifecycle lifecycle, String[] titles) {
    	super(fm, lifecycle);
		this.mFm = fm;
		this.tabTitles = titles;
		TabsPagerAdapter.Tabs[0] = titles[0];
		TabsPagerAdapter.Tabs[1] = titles[1];
		TabsPagerAdapter.Tabs[2] = titles[2];
		TabsPagerAdapter.Tabs[3] = titles[3];
    }

	public TabsPagerAdapter(FragmentManager fm, Lifecycle lifecycle) {
		super(fm, lifecycle);
		this.mFm = fm;
		this.tabTitles = Tabs;
	}

    @Override
    public Fragment createFragment(int index) {
          switch (index) {
                 case TabBookshelf:
                        // Bookshelf fragment activity
                        return BookshelfFragment.newInstance("");
                 case TabGetBooks:
                        // Get Books fragment activity
                        return GetBooksFragment.newInstance("");
                 case TabSettings:
                        // Settings fragment activity
                        return SettingsFragment.newInstance("");
                 // The Now Reading fragment receives null, while the others receive an empty
                 // string.
                 case TabNowReading:
                        // NowReading fragment activity
                        return PlayFragment.newInstance(null);
          }
           
		   // Any position outside 0 to 3 yields null.
		   return null;
    }

    @Override
    public int getItemCount() {
     // get item count - equal to number of tabs
     return tabTitles.length;
    }
   
}
