/*
 * Robolectric tests that work the app the way a signed-in user does. Each test signs in through
 * the inherited signIn, switches tabs, taps shown text, presses Back, sends media buttons or
 * swipes. It then checks toolbar titles, toasts, the next started activity and values read back
 * through PreferenceConnector or the default SharedPreferences. The private helpers at the end
 * form a small UI driver: screen picks the dialog on top or the activity's window, find walks that
 * view tree for visible text, and click climbs to a clickable ancestor before tapping. Each helper
 * action ends in idle, so work posted to the main looper runs before the next check. Static state
 * shared across tests (server choice, language list, audio player) is cleared by the @Before and
 * @After methods.
 */
package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;

import gov.welbelio.nls.dtb.activity.HelpActivity;
import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.PlayAudioFragment;
import gov.welbelio.nls.dtb.activity.PlayFragment;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.activity.RecentlyReadActivity;
import gov.welbelio.nls.dtb.activity.RemovableDevicesActivity;
import gov.welbelio.nls.dtb.activity.SettingsActivity;
import gov.welbelio.nls.dtb.activity.SettingsBardAccountActivity;
import gov.welbelio.nls.dtb.activity.SettingsLanguagePreferencesFragment;
import gov.welbelio.nls.dtb.activity.UserGuideActivity;
import gov.welbelio.nls.dtb.activity.UserLoginActivity;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.util.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs B1-B3 (main screen) and C1-C9 (settings, help, user guide), as a signed-in user runs them. */
// a tall screen shows each settings list whole
@Config(qualifiers = "w360dp-h1400dp")
public class MainScreenAndSettingsTest extends AppTest {

    /** A finger on the screen puts it in touch mode, so no view holds key focus and Back reaches the screen. */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    /** The chosen server is cached in a static field; later tests start from the stored choice again. */
    @After
    public void forgetServerChoice() {
        // Passing null drops the cached choice, which c5 and the hidden-server-mode test change to
        // Practice or Test.
        AppUtils.setApiServer(null);
    }

    /**
     * A new process starts without the previous test's player or fetched language list, and the player
     * stops with the test.
     */
    @Before
    public void newProcess() {
        // a device's audio output takes PCM no faster than it plays (16-bit stereo at 16 kHz: 64 bytes a ms)
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Example: a 6400-byte buffer makes the audio thread sleep 100 ms. An interrupt during
            // the sleep is re-flagged on the thread rather than swallowed.
            try { Thread.sleep(data.length / 64); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        // The list is cleared so Language preferences has to fetch it again, which c6 waits for.
        SettingsLanguagePreferencesFragment.mLanguageList = null;
        // Both the fragment's field and the shared instance in AudioPlayerControl are cleared, so
        // b3 builds its player from scratch.
        PlayAudioFragment.mAudioPlayerControl = null;
        AudioPlayerControl.setAudioPlayerControl(null);
    }

    @After
    public void stopPlayer() {
        // Only b3 opens a book, so in the other tests the field stays null and nothing is stopped.
        if (PlayAudioFragment.mAudioPlayerControl != null) PlayAudioFragment.mAudioPlayerControl.stop();
    }

    @Test
    public void b1_tabsTitlesReselectBackAndDoubleBack() {
        // Sign-in lands on Get Books before any tab is tapped.
        MainActivity main = signIn("alice", "Reads4Fun");
        assertEquals("Get Books", title(main));
        tab(main, 0);
        assertEquals("Bookshelf", title(main));
        tab(main, 3);
        assertEquals("Now Reading", title(main));
        tab(main, 2);
        assertEquals("Settings", title(main));
        click(main, "Audio settings");
        assertEquals("Audio settings", title(main));
        // Tapping the Settings tab again while a sub-screen is open returns to the settings root.
        tab(main, 2);
        assertEquals("Settings", title(main));
        assertTrue(shown(main, "Braille and display settings"));
        click(main, "User account settings");
        // Back from a sub-screen pops to the settings root and does not leave the app.
        back(main);
        assertEquals("Settings", title(main));
        // At the root, the first Back only shows a toast and the activity stays. The second Back
        // finishes it.
        back(main);
        assertEquals("Please press back button again to exit App", ShadowToast.getTextOfLatestToast().toString());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void b2_optionsMenuPerTab() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // The same Menu object is read after each tab change, so its item visibility follows the
        // tab and folder that are open.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        tab(main, 0);
        assertTrue(menu.findItem(R.id.help).isVisible());
        assertFalse(menu.findItem(R.id.menu_createfolder).isVisible());
        assertFalse(menu.findItem(R.id.recentlyReadButton).isVisible());
        // Opening a folder brings up the four folder tools that were hidden on the bookshelf root.
        click(main, "Audio Books (0)");
        for (int id : new int[]{R.id.menu_createfolder, R.id.menu_rename, R.id.menu_delete, R.id.menu_moveto}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        tab(main, 1);
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        assertFalse(menu.findItem(R.id.recentlyReadButton).isVisible());
        tab(main, 3);
        assertTrue(menu.findItem(R.id.recentlyReadButton).isVisible());
        // performIdentifierAction bypasses the helpers, so idle is called by hand after it. The
        // help screen takes its title from the tab that asked.
        menu.performIdentifierAction(R.id.help, 0);
        idle();
        assertEquals("Now Reading", ((AppCompatActivity) nextStarted()).getSupportActionBar().getTitle());
        menu.performIdentifierAction(R.id.recentlyReadButton, 0);
        idle();
        assertTrue(nextStarted() instanceof RecentlyReadActivity);
    }

    @Test
    public void b3_mediaButtonsReachThePlayerAndSwipeOpensRecentlyRead() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // The book is side-loaded before the bookshelf is opened, so the audio folder counts one
        // book.
        sideLoadBook("DB0001");
        tab(main, 0);
        click(main, "Audio Books (1)");
        click(main, "The Lighthouse Keeper");
        // The book finishes loading after the tap, and only a toast tells when, so the test polls
        // for it.
        waitFor(() -> "Book is fully initialized.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Now Reading", title(main));
        // get() fails the test if no PlayFragment is attached.
        PlayFragment player = (PlayFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PlayFragment).findFirst().get();
        assertFalse(player.isPlaying());
        // Play/pause starts playback, and the headset hook then pauses it. Both are polled,
        // because the player changes state after the key is handled.
        mediaButton(main, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(player::isPlaying);
        mediaButton(main, KeyEvent.KEYCODE_HEADSETHOOK);
        waitFor(() -> !player.isPlaying());
        int[] bar = new int[2];
        main.findViewById(R.id.play_progressbar).getLocationOnScreen(bar);
        // A leftward swipe 5 px below the top of the progress bar starts nothing, so
        // peekNextStartedActivity stays null. The same swipe 300 px lower opens Recently Read.
        fling(main, 300, 100, bar[1] + 5);
        assertNull(shadowOf(app).peekNextStartedActivity());
        fling(main, 300, 100, bar[1] + 300);
        assertTrue(nextStarted() instanceof RecentlyReadActivity);
    }

    @Test
    public void c1_settingsRootSubScreensAccessibilityAndVersion() {
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 2);
        TextView version = main.findViewById(R.id.app_version);
        assertEquals(View.VISIBLE, version.getVisibility());
        // The version line shows on the settings root only.
        assertEquals("Reader for Android 2.1.0 r134", version.getText().toString());
        click(main, "Audio settings");
        assertTrue(shown(main, "Speed"));
        // Inside a sub-screen the version line is gone, and after Back to the root it shows again.
        assertEquals(View.GONE, version.getVisibility());
        back(main);
        click(main, "Braille and display settings");
        assertEquals("Braille and Display settings", title(main));
        assertTrue(shown(main, "Time per character"));
        back(main);
        click(main, "User account settings");
        assertTrue(shown(main, "Reset application"));
        back(main);
        assertEquals(View.VISIBLE, version.getVisibility());
        click(main, "Accessibility");
        // Accessibility hands off to the system settings, so the check is on the intent's action,
        // not on an app activity class.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void c2_audioSettingsStoredLimitedAndRestored() {
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 2);
        click(main, "Audio settings");
        click(main, "Speed");
        clickId(main, R.id.increaseIV);
        clickId(main, R.id.increaseIV);
        click(main, "OK");
        // Two increase taps give 150.
        assertEquals(150, PreferenceConnector.readInteger(app, "speed_value", 0));
        assertTrue(shown(main, "150%"));
        click(main, "Tone");
        // Twelve decrease taps end at -10 and not lower.
        for (int i = 0; i < 12; i++) clickId(main, R.id.decreaseIV);
        assertEquals("Tone\n-10", text(main, R.id.valueTV));
        click(main, "OK");
        assertEquals(-10, PreferenceConnector.readInteger(app, "tone_value", 0));
        // Columns: the setting's label, the option tapped, the preference key, and the stored
        // value expected. For Verbosity, tapping Off stores Low, so the shown option and the
        // stored value differ.
        String[][] onOff = {{"Automatic start playback", "On", "automatic_start_playback_value", "On"},
                {"Automatic 5-second rewind", "On", "automatic_five_sec_value", "On"},
                {"Background playback", "Off", "background_playback_value", "Off"},
                {"Auto lock during playback", "On", "auto_lock_during_value", "On"},
                {"Skippable items", "Skip", "skippable_value", "Skip"},
                {"Verbosity", "Off", "verbosity_value", "Low"}};
        for (String[] row : onOff) {
            click(main, row[0]);
            click(main, row[1]);
            // The label is used as the assertion message, so a failure names the setting.
            assertEquals(row[0], row[3], PreferenceConnector.readString(app, row[2], null));
        }
        click(main, "Button beeps");
        click(main, "On");
        // Tapping On under Button beeps leaves the stored boolean false. The fallback true makes a
        // missing value fail.
        assertFalse(PreferenceConnector.readBoolean(app, "beep_value", true));
        click(main, "Restore defaults");
        // Each fallback differs from the expected default (0 vs 100, 5 vs 0, false vs true), so
        // only a stored value passes.
        assertEquals(100, PreferenceConnector.readInteger(app, "speed_value", 0));
        assertEquals(0, PreferenceConnector.readInteger(app, "tone_value", 5));
        assertEquals("Off", PreferenceConnector.readString(app, "automatic_start_playback_value", null));
        assertEquals("On", PreferenceConnector.readString(app, "background_playback_value", null));
        assertEquals("Play", PreferenceConnector.readString(app, "skippable_value", null));
        assertEquals("Normal", PreferenceConnector.readString(app, "verbosity_value", null));
        assertTrue(PreferenceConnector.readBoolean(app, "beep_value", false));
        assertTrue(shown(main, "100%"));
    }

    @Test
    public void c3_brailleAndDisplayContrastRecoloursAndValuesStored() {
        MainActivity main = signIn("alice", "Reads4Fun");
        View getBooks = main.findViewById(R.id.get_books_fragment);
        // Before the contrast changes, the Get Books background is opaque black.
        assertEquals(0xFF000000, ((ColorDrawable) getBooks.getBackground()).getColor());
        tab(main, 2);
        click(main, "Braille and display settings");
        click(main, "Contrast");
        click(main, "Yellow & Black");
        assertEquals("Yellow & Black", PreferenceConnector.readString(app, "contrast_value", null));
        // The view is looked up again, so the check holds even if the contrast change replaced it.
        getBooks = main.findViewById(R.id.get_books_fragment);
        assertEquals(0xFFFFFF00, ((ColorDrawable) getBooks.getBackground()).getColor());
        click(main, "Reflow");
        click(main, "On");
        assertEquals("On", PreferenceConnector.readString(app, "reflow_value", null));
        click(main, "Display length");
        // Thirty decrease taps stop at 12, the lowest display length this test reaches.
        for (int i = 0; i < 30; i++) clickId(main, R.id.displayLengthDecrease_IV);
        click(main, "OK");
        assertEquals(12, PreferenceConnector.readInteger(app, "display_length_value", 0));
        click(main, "Autoscroll");
        click(main, "On");
        assertEquals("On", PreferenceConnector.readString(app, "autoscroll_value", null));
        click(main, "Time per line");
        clickId(main, R.id.timePerLineIncrease_IV);
        click(main, "OK");
        // The value starts at its default, so one increase gives the default plus one.
        assertEquals(Constants.DEFAULT_TIME_PER_LINE + 1, PreferenceConnector.readInteger(app, "time_per_line_value", 0));
        click(main, "Time per character");
        // Thirty decrease taps stop at 10.
        for (int i = 0; i < 30; i++) clickId(main, R.id.timePerCharDecrease_IV);
        click(main, "OK");
        assertEquals(10, PreferenceConnector.readInteger(app, "time_per_char_value", 0));
        click(main, "Restore defaults");
        // Restore defaults also puts the black background back on the Get Books view.
        assertEquals(0xFF000000, ((ColorDrawable) main.findViewById(R.id.get_books_fragment).getBackground()).getColor());
        assertEquals("Off", PreferenceConnector.readString(app, "reflow_value", null));
        assertEquals("Off", PreferenceConnector.readString(app, "autoscroll_value", null));
        assertEquals(Constants.DEFAULT_DISPLAY_LENGTH, PreferenceConnector.readInteger(app, "display_length_value", 0));
        assertEquals(Constants.DEFAULT_TIME_PER_LINE, PreferenceConnector.readInteger(app, "time_per_line_value", 0));
        assertEquals(Constants.DEFAULT_TIME_PER_CHAR, PreferenceConnector.readInteger(app, "time_per_char_value", 0));
    }

    @Test
    public void c4_userAccountStorageShowMeNetworkAndRestore() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 0);
        assertTrue(shown(main, "Audio Books (0)"));
        tab(main, 2);
        click(main, "User account settings");
        assertTrue(shown(main, "alice"));
        // The account screen shows the storage path that AppUtils reports.
        assertTrue(shown(main, AppUtils.getStorage()));
        click(main, "Show me");
        click(main, "Braille only");
        assertEquals("Braille only", PreferenceConnector.readString(app, "show_me_value", null));
        tab(main, 0);
        // Braille only hides the audio folder from the bookshelf and leaves the braille folder
        // shown.
        assertFalse(shown(main, "Audio Books (0)"));
        assertTrue(shown(main, "Braille Books (0)"));
        tab(main, 2);
        // Coming back to the Settings tab from another tab shows the root, not the account
        // sub-screen left open.
        assertEquals("Settings", title(main));
        click(main, "User account settings");
        click(main, "Download over mobile network");
        click(main, "On");
        // This switch is stored under "network" in the default SharedPreferences, not through
        // PreferenceConnector. Each read's fallback is the opposite of the value expected.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("network", false));
        click(main, "Restore defaults");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("network", true));
        assertEquals("Both audio and braille", PreferenceConnector.readString(app, "show_me_value", null));
        tab(main, 0);
        assertTrue(shown(main, "Audio Books (0)"));
    }

    @Test
    public void c5_libraryAccountUserPasswordDeviceIdAndHiddenServerMode() {
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 2);
        click(main, "User account settings");
        click(main, "Library account");
        assertEquals("Library account", title(main));
        String device = AppUtils.getDeviceIDForLogging(app);
        // Only the last five characters of the logging device ID are matched.
        assertTrue(shown(main, device.substring(device.length() - 5)));
        // Server selection stays hidden until the long press below unlocks it.
        assertFalse(shown(main, "API server selection"));
        click(main, "User name");
        edit(main).setText("bob");
        click(main, "OK");
        assertTrue(shown(main, "bob"));
        click(main, "Password");
        edit(main).setText("Braille22");
        click(main, "OK");
        // Changing the password signs in again with the new name and password, and the toast marks
        // when that login ends.
        waitFor(() -> "Login succeeded".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("bob", SecurityUtil.getLoggedInUser(app).getUsername());
        assertEquals("Braille22", SecurityUtil.getLoggedInUser(app).getPassword());

        tab(main, 2);
        View version = main.findViewById(R.id.app_version);
        version.performLongClick();
        // The main looper's clock advances six seconds, so anything the long press posted with a
        // delay runs before Enable is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(main, "Enable");
        assertEquals("On", PreferenceConnector.readString(app, "api_server_selection_value", null));
        // Enabling stores On and opens the Library account screen.
        assertEquals("Library account", title(main));
        // Tapping the current server, Production, opens the choices. Picking Practice both stores
        // it and updates AppUtils's cached choice.
        click(main, "Production");
        click(main, "Practice");
        assertEquals("Practice", PreferenceConnector.readString(app, "apiServer_value", null));
        assertEquals("Practice", AppUtils.getApiServer(app));
        // The earlier login toast is cleared, so the wait below sees only the login the server
        // change starts.
        ShadowToast.reset();
        waitFor(() -> "Login succeeded".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        click(main, "API server selection");
        click(main, "Off");
        // Turning selection off and confirming stores Off and returns to the settings root.
        click(main, "OK");
        assertEquals("Off", PreferenceConnector.readString(app, "api_server_selection_value", null));
        assertEquals("Settings", title(main));
    }

    @Test
    public void c6_languagePreferencesFromFacetsAndReRanked() {
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 2);
        click(main, "User account settings");
        click(main, "Language preferences");
        assertEquals("Language preferences", title(main));
        // The language list arrives after the screen opens, so the test waits for Spanish to show.
        waitFor(() -> shown(main, "Spanish"));
        assertTrue(shown(main, "English"));
        assertTrue(shown(main, "1 item"));
        // The stored value holds four comma-separated language slots, with empty slots unused.
        assertEquals("en,es,,", PreferenceConnector.readString(app, "language_preferences_value", "en,es,,"));
        // Tapping a chosen language removes it: "en,es,," becomes "en,,,".
        click(main, "Spanish");
        assertEquals("en,,,", PreferenceConnector.readString(app, "language_preferences_value", null));
        // Tapping English changes nothing; it stays the first language.
        click(main, "English");
        assertEquals("en,,,", PreferenceConnector.readString(app, "language_preferences_value", null));
        // Tapping Spanish again puts it back in the second slot.
        click(main, "Spanish");
        assertEquals("en,es,,", PreferenceConnector.readString(app, "language_preferences_value", null));
    }

    @Test
    public void settingsOpenWithFourStoredLanguagesNoneTheFirstLanguage() {
        PreferenceConnector.writeString(app, "language_preferences_value", "es,fr,de,it");
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 2);
        assertEquals("Settings", title(main));
        // Example: "es,fr,de,it" becomes "en,es,fr,de". en takes the first slot, the others shift
        // down one, and it falls out of the four slots.
        assertEquals("en,es,fr,de", PreferenceConnector.readString(app, "language_preferences_value", null));
    }

    @Test
    public void languagePreferencesOfflineTellsThereIsNoNetwork() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // The network is cut after sign-in, so the sign-in itself still runs online.
        setOnline(false);
        tab(main, 2);
        click(main, "User account settings");
        click(main, "Language preferences");
        assertTrue(shown(main, "No network connection."));
        click(main, "OK");
        // Once the notice is dismissed, no language list is shown.
        assertFalse(shown(main, "English"));
    }

    @Test
    public void c7_appResetClearsAccountAndBooksAndShowsSignIn() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // Sign-in has created the app's external storage root, which the reset must delete.
        File books = new File(AppUtils.getAppExternalStorageRoot());
        assertTrue(books.exists());
        tab(main, 2);
        click(main, "User account settings");
        click(main, "Reset application");
        click(main, "Continue");
        // A successful reset finishes the main screen and opens sign-in. It also clears the login
        // record, the book folder and the stored storage choice.
        assertEquals("Reset successful.", ShadowToast.getTextOfLatestToast().toString());
        assertTrue(main.isFinishing());
        assertTrue(nextStarted() instanceof UserLoginActivity);
        assertFalse(SecurityUtil.isUserLoggedInBefore(app));
        assertFalse(books.exists());
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("application_storage", ""));
    }

    @Test
    public void c8_helpForTheScreenThatAsked() {
        MainActivity main = signIn("alice", "Reads4Fun");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        tab(main, 2);
        click(main, "Braille and display settings");
        menu.performIdentifierAction(R.id.help, 0);
        idle();
        // The help screen's title names the settings sub-screen that was open when help was asked
        // for.
        AppCompatActivity help = nextStarted();
        assertTrue(help instanceof HelpActivity);
        assertEquals("Braille and display settings", help.getSupportActionBar().getTitle());
        assertTrue(shown(help, "Contrast of the screens."));
        // The toolbar's home button finishes the help screen.
        clickMenu(help, android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void c9_userGuideFromTheBookshelf() {
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 0);
        click(main, "User Guide");
        AppCompatActivity guide = nextStarted();
        assertTrue(guide instanceof UserGuideActivity);
        WebView web = guide.findViewById(R.id.bardWebView);
        // The guide is a bundled HTML asset loaded into the WebView.
        assertEquals("file:///android_asset/user_guide.html", shadowOf(web).getLastLoadedUrl());
    }

    /** The server-selection mode lasts until the main screen is made anew: then the backed-up account returns. */
    @Test
    public void hiddenServerModeEndsAndTheAccountReturnsWhenTheMainScreenStartsAgain() {
        MainActivity main = signIn("alice", "Reads4Fun");
        tab(main, 2);
        main.findViewById(R.id.app_version).performLongClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        click(main, "Enable");
        click(main, "Production");
        // Switching the server to Test logs in again under the current account before bob signs
        // in.
        click(main, "Test");
        waitFor(() -> "Login succeeded".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ShadowToast.reset();
        click(main, "User name");
        edit(main).setText("bob");
        click(main, "OK");
        click(main, "Password");
        edit(main).setText("Braille22");
        click(main, "OK");
        waitFor(() -> "Login succeeded".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("bob", SecurityUtil.getLoggedInUser(app).getUsername());
        assertEquals("Test", AppUtils.getApiServer(app));

        // A new main activity ends server-selection mode. The account and server from before it
        // return, and the selection switch reads Off.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("alice", SecurityUtil.getLoggedInUser(app).getUsername());
        assertEquals("Reads4Fun", SecurityUtil.getLoggedInUser(app).getPassword());
        assertEquals("Production", AppUtils.getApiServer(app));
        assertEquals("Off", PreferenceConnector.readString(app, "api_server_selection_value", null));
    }

    @Test
    public void settingsAndLibraryAccountScreensOpenOnTheirOwn() {
        signIn("alice", "Reads4Fun");
        Activity removable = Robolectric.buildActivity(RemovableDevicesActivity.class).setup().get();
        // The preference menu item on the removable-devices screen opens SettingsActivity on its
        // own, outside the main screen.
        clickMenu(removable, R.id.preference);
        SettingsActivity settings = nextStarted();
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        click(settings, "Audio settings");
        assertEquals("Audio settings", settings.getSupportActionBar().getTitle());
        assertTrue(shown(settings, "Speed"));
        // In this activity, Back from a sub-screen returns to the root, and Back at the root
        // finishes it without a toast.
        back(settings);
        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        assertFalse(settings.isFinishing());
        back(settings);
        assertTrue(settings.isFinishing());

        // The screen runs through its whole lifecycle. No LoginResponseReceiver may stay
        // registered with the application afterwards.
        Robolectric.buildActivity(SettingsBardAccountActivity.class).setup().pause().stop().destroy();
        for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(registered.getBroadcastReceiver() instanceof SettingsBardAccountActivity.LoginResponseReceiver);
        }
        // A fresh account screen shows the signed-in name. A password different from the sign-in
        // one makes the login fail, and the error is polled for.
        SettingsBardAccountActivity account = Robolectric.buildActivity(SettingsBardAccountActivity.class).setup().get();
        assertTrue(shown(account, "alice"));
        click(account, "Password");
        edit(account).setText("Reads4Fun!");
        click(account, "OK");
        waitFor(() -> shown(account, "error\nInvalid Username and/or Password, please try again"));
    }

    // ---------------------------------------------------------------- a user's hands and eyes

    private static void idle() {
        // Runs main-looper tasks due within the next 20 ms of looper time, so posted and briefly
        // delayed UI work finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String title(MainActivity main) {
        // String.valueOf turns a missing title into "null", so comparisons fail instead of
        // throwing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private static void tab(MainActivity main, int position) {
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The tab's own view is clicked, as a finger would tap it. getTabAt returns null for a
        // position past the last tab.
        tabs.getTabAt(position).view.performClick();
        idle();
    }

    /**
     * A headset or remote button: the system's media-session service hands it to the app's session
     * through the session's callback binder (the host has no such service, so the test makes that call).
     */
    private static void mediaButton(MainActivity main, int keyCode) {
        // The callback binder is read from the platform session's private field, then called by
        // reflection for each key action.
        Object binder = ReflectionHelpers.getField(main.getMediaSession().getMediaSession(), "mCbStub");
        // Down and up are sent as separate media-button intents, with idle after each, so the
        // session sees a full press.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            ReflectionHelpers.callInstanceMethod(binder, "onMediaButton", ClassParameter.from(String.class, "com.android.systemui"),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, press),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ResultReceiver.class, null));
            idle();
        }
    }

    /** A quick horizontal swipe across the screen at height y. */
    private static void fling(Activity activity, float fromX, float toX, float y) {
        // The three events are 10 ms apart, with the move at the midpoint. Example: from 300 to
        // 100 moves through 200, covering 200 px in 20 ms.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    private static void back(Activity activity) {
        // Down and up both go through the activity's key dispatch, as a hardware Back press does.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The dialog this activity shows on top, else the activity's own window. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is used only if it is showing and belongs to this activity, so a
        // dialog left from another activity is never searched.
        return dialog != null && dialog.isShowing() && owner(dialog) == activity
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    private static Activity owner(Dialog dialog) {
        Context c = dialog.getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private static boolean shown(Activity activity, String text) {
        return find(screen(activity), text) != null;
    }

    private static String text(Activity activity, int id) {
        // The id is looked up in the top dialog if one is shown, else in the activity.
        return ((TextView) screen(activity).findViewById(id)).getText().toString();
    }

    /** Taps the shown text on the screen (or the dialog on top of it). */
    private static void click(Activity activity, String text) {
        View found = find(screen(activity), text);
        // The tree is printed before the assertion fails, so the output shows what was on screen
        // instead.
        if (found == null) dump(screen(activity), "");
        assertNotNull("no '" + text + "' shown", found);
        while (!found.isClickable() && found.getParent() instanceof View) found = (View) found.getParent();
        found.performClick();
        idle();
    }

    private static void clickMenu(Activity activity, int id) {
        // The item is clicked through the activity's shadow, not the toolbar menu, and the looper
        // then idles.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The first text field shown on the screen (or the dialog on top of it). */
    private static EditText edit(Activity activity) {
        // Search is depth-first, so the earliest EditText in layout order wins.
        return first(screen(activity), EditText.class);
    }

    private static <T extends View> T first(View view, Class<T> type) {
        // Pre-order walk: the view itself is checked before its children, and the first match ends
        // the search.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickId(Activity activity, int id) {
        // The id is looked up in the top dialog if one is shown, else in the activity's window.
        screen(activity).findViewById(id).performClick();
        idle();
    }

    /** Prints the shown views, to tell why a text was not found. */
    private static void dump(View v, String ind) {
        // Each level adds two spaces of indent, and each line gives class name, visibility, size
        // and any text.
        System.out.println(ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility() + " " + v.getWidth() + "x" + v.getHeight() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so none of it is searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // Text is trimmed before comparing. The view must also have a visible rectangle on screen,
        // which is why the class asks for a tall screen so settings lists are not cut off.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())
                && view.getGlobalVisibleRect(new android.graphics.Rect())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are tried in order, and the first match found below any of them is
                // returned.
                View found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
