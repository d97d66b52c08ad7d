/*
 * Hosts the BARD account settings fragment under a themed toolbar and relays login broadcasts to
 * it. onCreate sets the theme before calling super, registers LoginResponseReceiver and shows
 * SettingsBardAccountFragment. The receiver passes each broadcast's status and message to the
 * fragment's LoginResult, and onDestroy unregisters the receiver. The Home button calls the
 * fragment's checkRestoreBardAccount before finishing; of the SettingsFragment.ActivityCallback
 * methods, only moveSettingsFragment does anything, and it finishes the activity.
 */
package gov.welbelio.nls.dtb.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.util.AppUtils;

public class SettingsBardAccountActivity extends AppCompatActivity implements SettingsFragment.ActivityCallback {

    private Menu menu;
    SettingsBardAccountFragment settingsBardAccountFragment;

    LoginResponseReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so views inflate with it;
        // any value other than the black theme gives the blue one.
        String currentTheme = AppUtils.getCurrentTheme(this);
        if (currentTheme.equals(AppUtils.THEME_BLACK)) {
            setTheme(R.style.BlackTheme);
        } else {
            setTheme(R.style.BlueTheme);
        }

        super.onCreate(savedInstanceState);
        HelpScreen.CURRENT_SCREEN_ID = "bard_account_settings_help";
        setContentView(R.layout.activity_bard_account_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        // for back navigation inside the activities
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("BARD account");
        invalidateOptionsMenu();

        registerLoginResponseReceiver();

        // Records this activity in AppData, where other code such as AppUtils alerts can find it.
        AppData.setCurrentActivity(this);
        // The fragment is kept in a field so that the Home handler and the login receiver can call
        // it.
        settingsBardAccountFragment = new SettingsBardAccountFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, settingsBardAccountFragment).commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


            // Only the help item is inflated into the toolbar menu.
            this.menu = menu;
            // Inflate a menu to be displayed in the toolbar
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.help_option, menu);
            return super.onCreateOptionsMenu(menu);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Lets the fragment run its account restore check before the activity closes.
                settingsBardAccountFragment.checkRestoreBardAccount(this);
                finish();
                return true;

            case R.id.help:
                // Opens the help screen, then falls through to the superclass handling.
                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);

                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Registered in onCreate, so it is released here with the activity.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    // The settings fragments call their host through SettingsFragment.ActivityCallback. Here the
    // account screen is the only one, so moving away from it (-1, Back) leaves the activity.
    @Override
    public void setCurrentTabItem(int index) {
    }

    @Override
    public void setActionbarTitle(String title) {
    }

    @Override
    public void setActionbarTitle(String title, int tabIndex) {
    }

    @Override
    public void moveSettingsFragment(int action) {
        finish();
    }

    @Override
    public void setSettingsFragmentTag(String tag) {
    }

    private void registerLoginResponseReceiver() {
        // Listens for the login response action with the default category; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        IntentFilter intentFilter = new IntentFilter(
                "gov.welbelio.nls.dtb.activity.LoginResponseReceiver");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LoginResponseReceiver loginResponseReceiver = new LoginResponseReceiver();
        receiver = loginResponseReceiver;
        registerReceiver(loginResponseReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }


    public class LoginResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // extract message value using this key
            String status = intent
                    .getStringExtra("status");
            String message = intent
                    .getStringExtra("message");
            // Status and message are passed on as they are, including null when an extra is
            // absent.
            settingsBardAccountFragment.LoginResult(context, status, message);
        }
    }



}
