/*
 * Shows the settings screens in their own activity: onCreate applies the saved theme, points the
 * help screen id at the settings help, sets up the toolbar with an Up button, and adds
 * SettingsFragment on a fresh start. The fragment reports its tag through setSettingsFragmentTag,
 * and Back, Up and settings moves are passed to the fragment found by that tag. Tab requests from
 * the shared callback interface are ignored here, as this activity has no tabs.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;

/**
 * Hosts the settings screens (SettingsFragment and its sub-screens) on their own, as the settings
 * tab of MainActivity does. Back and Up go back one settings screen, and leave from the root.
 */
public class SettingsActivity extends AppCompatActivity implements SettingsFragment.ActivityCallback {

    /**
     * Set only by the fragment through setSettingsFragmentTag; both lookups use it, not the
     * "settings" tag given when the fragment is added.
     */
    private String settingsFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the inflated views use
        // it.
        String currentTheme = AppUtils.getCurrentTheme(this);
        if (currentTheme.equals(AppUtils.THEME_BLACK)) {
            setTheme(R.style.BlackTheme);
        } else {
            setTheme(R.style.BlueTheme);
        }

        super.onCreate(savedInstanceState);
        // Setting both ids here makes the help screen opened from this activity show the settings
        // help.
        SettingsFragment.CURRENT_SCREEN_ID = "settings_help";
        HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;
        setContentView(R.layout.activity_bard_account_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.setting);

        AppData.setCurrentActivity(this);
        // After a restart the fragment manager brings the settings fragment back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, SettingsFragment.newInstance(""), "settings").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_option, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed, so it steps back one settings screen just as Back
                // does instead of leaving at once.
                onBackPressed();
                return true;
            case R.id.help:
                startActivity(new Intent(this, HelpActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(settingsFragmentTag);
        // A true result means the fragment took the back step itself; otherwise, or with no
        // fragment under the tag, the activity handles Back as usual.
        if (settingsFragment == null || !settingsFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * This activity has no tabs, so the request is ignored.
     */
    @Override
    public void setCurrentTabItem(int index) {
    }

    @Override
    public void setActionbarTitle(String title) {
        // The tab index only fills the two-argument form, which ignores it.
        setActionbarTitle(title, TabsPagerAdapter.TabSettings);
    }

    @Override
    public void setActionbarTitle(String title, int tabIndex) {
        // A null title keeps the title already shown.
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void moveSettingsFragment(int action) {
        SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(settingsFragmentTag);
        if (settingsFragment != null) {
            settingsFragment.moveSettingsFragment(action);
        }
    }

    @Override
    public void setSettingsFragmentTag(String tag) {
        settingsFragmentTag = tag;
    }
}
