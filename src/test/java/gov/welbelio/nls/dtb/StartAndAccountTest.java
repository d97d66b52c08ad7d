/*
 * Drives the app's start, sign-in and account flows end to end under Robolectric by building each
 * activity the app starts, typing into fields, clicking views and dialog buttons, and waiting for
 * the main looper and background service calls. launch resets the session and opens the splash
 * screen, and waitForScreen turns the intent the app started last into a live activity through
 * open. open records every controller in screens, so closeAll and the @After hook can tear them
 * down. Dialogs are found by the text they show (shown, textOf, collect) and pressed by button
 * label (clickButton). Some checks read or write private app state by reflection.
 */
package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bard.BardServer;
import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.SplashActivity;
import gov.welbelio.nls.dtb.activity.UserLoginActivity;
import gov.welbelio.nls.dtb.exception.DTBUncaughtExceptionHandler;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.security.UserSession;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs A1-A6: start routing, sign-in, system messages, device authorisation, re-login, crash handler. */
public class StartAndAccountTest extends AppTest {
    /**
     * Every controller built by open, in build order; the last entry is the newest screen, which
     * a5 pauses and resumes.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Captured when the test object is built, before any test body runs, so closeScreens can
     * restore it after a6 and the app install their own handlers.
     */
    private final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Runs after each test: destroys the screens still open so the next test starts with none, and
     * puts the host's uncaught-exception handler back.
     */
    @After
    public void closeScreens() {
        closeAll();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    /**
     * Splash routing: the first run opens sign-in, a stored account opens the main screen, and
     * past 90 days the start re-logs in with the stored password before choosing.
     */
    @Test
    public void a1_startRouting_firstRunStoredAccountAnd90DayRelogin() {
        UserLoginActivity login = (UserLoginActivity) launch();
        // signIn casts the started screen to MainActivity, so a non-null result means the main
        // screen opened.
        assertTrue(signIn(login, "alice", "Reads4Fun") != null);
        assertTrue(launch() instanceof MainActivity);

        // 91 days is past the 90-day limit; setLastLogin itself asserts that the limit now counts
        // as exceeded.
        setLastLogin(91);
        assertTrue(launch() instanceof MainActivity);
        // The automatic re-login with the stored password succeeded and refreshed the last sign-in
        // date, so the limit is no longer exceeded.
        assertFalse(UserActivityService.getInstance(app).isLastLoginExceeded());

        setLastLogin(91);
        // The stored password no longer matches the account, so the re-login on this start fails
        // and the splash routes to sign-in.
        SecurityUtil.storeUserCredentials(app, "alice", "ChangedOnTheWebSite1");
        assertTrue(launch() instanceof UserLoginActivity);
    }

    @Test
    public void a2_signIn_validationTermsShowPasswordCancelAndStorageChoice() {
        UserLoginActivity login = (UserLoginActivity) launch();
        // With every field empty, the user-name rule fails first; each later step fills one more
        // field so the next rule in order is reached.
        click(login, R.id.btn_user_login_signin);
        assertShown(R.string.msg_user_login_user_name_required);
        type(login, R.id.et_user_login_username, "alice");
        click(login, R.id.btn_user_login_signin);
        assertShown(R.string.msg_user_login_password_required);
        type(login, R.id.et_user_login_password, "Wrong1");
        click(login, R.id.btn_user_login_signin);
        assertShown(R.string.msg_user_login_accept_terms_required);

        // Ticking the terms box shows the terms text; after dismissing it, the later sign-in
        // attempts get past the terms rule without another tick.
        click(login, R.id.chk_user_login_terms);
        assertTrue(textOf(ShadowDialog.getLatestDialog()).contains("Terms of use"));
        ShadowDialog.getLatestDialog().dismiss();

        EditText password = login.findViewById(R.id.et_user_login_password);
        // Each click on the show-password box swaps the field between plain and masked text.
        click(login, R.id.chk_show_password);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        click(login, R.id.chk_show_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        // With the network reported down, the click stops at the no-internet message.
        setOnline(false);
        click(login, R.id.btn_user_login_signin);
        assertShown(R.string.no_internet);
        setOnline(true);

        click(login, R.id.btn_user_login_signin);
        // The wrong password reaches the service, whose refusal is shown in a dialog, and no
        // account is stored.
        waitFor(() -> shown("Invalid Username and/or Password, please try again") != null);
        assertFalse(SecurityUtil.isUserLoggedInBefore(app));

        // A second volume makes the sign-in ask where to store books.
        File sdCard = addSdCard();
        type(login, R.id.et_user_login_password, "Reads4Fun");
        click(login, R.id.btn_user_login_signin);
        Dialog storage = waitForDialog(app.getString(R.string.Select_Storage_Location));
        // Item 1 is the second volume, the SD card folder that addSdCard returned as dirs[1], so
        // it becomes the storage preference.
        shadowOf((android.app.AlertDialog) storage).clickOnItem(1);
        ((android.app.AlertDialog) storage).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitForScreen() instanceof MainActivity);
        assertEquals(sdCard.getAbsolutePath(), AppUtils.getAppStoragePreference());
        assertEquals("alice", SecurityUtil.getLoggedInUser(app).getUsername());
        assertEquals("Reads4Fun", SecurityUtil.getLoggedInUser(app).getPassword());

        // A login screen opened directly rather than from the splash finishes when Cancel is
        // pressed.
        UserLoginActivity again = open(UserLoginActivity.class, null);
        click(again, R.id.btn_user_login_cancel);
        assertTrue(again.isFinishing());
    }

    /**
     * System messages at sign-in: a closed account is blocked, and carol gets a notice plus a
     * pledge; declining the pledge ends sign-in, accepting it opens the main screen, and later
     * sign-ins show neither.
     */
    @Test
    public void a3_systemMessages_blockDeclineAcknowledgeAndAcceptPledge() {
        UserLoginActivity login = (UserLoginActivity) launch();
        submit(login, "dave", "Closed44");
        // The closed-account message is answered with OK, which ends the login screen.
        clickButton(waitForDialog("This account is closed."), app.getString(R.string.ok));
        assertTrue(login.isFinishing());

        login = open(UserLoginActivity.class, null);
        submit(login, "carol", "Pledge33");
        Dialog pledge = waitForDialog("I will keep the books");
        // The notice shows on top of the pledge; OK acknowledges it, and waitForReply waits until
        // the screen has read the acknowledgement reply.
        clickButton(shown("Your account details were updated."), app.getString(R.string.ok));
        waitForReply("Messages acknowledged");
        // Nothing is started while the pledge is unanswered.
        assertNull("sign-in waits for the pledge", shadowOf(app).peekNextStartedActivity());
        clickButton(pledge, app.getString(R.string.Don_t_accept));
        assertTrue(login.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(SecurityUtil.isUserLoggedInBefore(app));

        login = open(UserLoginActivity.class, null);
        submit(login, "carol", "Pledge33");
        pledge = waitForDialog("I will keep the books");
        // The notice acknowledged on the first attempt is not sent again.
        assertNull("the notice was acknowledged", shown("Your account details were updated."));
        clickButton(pledge, app.getString(R.string.I_accept));
        waitForReply("Pledge accepted");
        assertTrue(waitForScreen() instanceof MainActivity);
        // A second queued start here would mean the main screen was launched twice.
        assertNull("the main screen starts once", shadowOf(app).peekNextStartedActivity());

        closeAll();
        login = open(UserLoginActivity.class, null);
        submit(login, "carol", "Pledge33");
        assertTrue("no messages left once the pledge is accepted", waitForScreen() instanceof MainActivity);
    }

    /**
     * Back on the closed-account message leaves it showing; only OK answers it, and OK still
     * finishes the login screen.
     */
    @Test
    public void systemMessage_backLeavesTheMessageUntilItIsAnswered() {
        UserLoginActivity login = (UserLoginActivity) launch();
        submit(login, "dave", "Closed44");
        Dialog closed = waitForDialog("This account is closed.");
        closed.onBackPressed();
        // Runs whatever the back press posted before checking that the dialog is still up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed.isShowing());
        clickButton(closed, app.getString(R.string.ok));
        assertTrue(login.isFinishing());
    }

    /**
     * Device authorisation happens after the storage choice: with an expired credential it fails
     * and leaves nothing stored; with a valid one it stores an RSA private key under a per-user
     * name.
     */
    @Test
    public void a4_deviceAuthorisation_storesKeyNameAndKey_refusalClearsStorage() {
        addSdCard();
        UserLoginActivity login = (UserLoginActivity) launch();
        submit(login, "alice", "Reads4Fun");
        Dialog storage = waitForDialog(app.getString(R.string.Select_Storage_Location));
        // the session credential runs out while the storage question is open
        UserSession.setCredential(BardServer.credential("alice", System.currentTimeMillis() - 60000));
        shadowOf((android.app.AlertDialog) storage).clickOnItem(0);
        ((android.app.AlertDialog) storage).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The app asks the service to authorise the device with the expired credential set just
        // above, and shows the failure.
        Dialog refused = waitForDialog(app.getString(R.string.Failed_to_authorize_device_from_BARD));
        // The refusal leaves neither a storage choice nor a stored account behind.
        assertNull(AppUtils.getAppStoragePreference());
        assertFalse(SecurityUtil.isUserLoggedInBefore(app));
        clickButton(refused, app.getString(R.string.ok));
        assertTrue(login.isFinishing());

        login = open(UserLoginActivity.class, null);
        submit(login, "alice", "Reads4Fun");
        storage = waitForDialog(app.getString(R.string.Select_Storage_Location));
        // Item 0 is the first volume, the device's own storage.
        shadowOf((android.app.AlertDialog) storage).clickOnItem(0);
        ((android.app.AlertDialog) storage).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitForScreen() instanceof MainActivity);
        // The key name is a fixed prefix followed by the user name.
        assertEquals("DAISY.us-nls.user.alice", SecurityUtil.getRSAPrivateKeyName(app));
        assertNotNull(SecurityUtil.retrieveRSAPrivateKey(app));
        assertEquals("RSA", SecurityUtil.retrieveRSAPrivateKey(app).getAlgorithm());
    }

    /**
     * Re-login from the main screen: an expired credential is renewed silently with the stored
     * password; when that password is wrong the user is prompted and the typed one is stored.
     */
    @Test
    public void a5_relogin_expiredCredentialRenewed_invalidAsksForPassword() {
        signIn((UserLoginActivity) launch(), "alice", "Reads4Fun");
        waitForSubscriptions();

        // a day later the user returns to the main screen: the credential has expired, the list is due again
        UserSession.setCredentialExpirationTs("2000-01-01T00:00:00Z");
        // 25 × 3600 × 1000 = 90,000,000 ms, so the last fetch time moves 25 hours back.
        RESTSubscription.getInstance().mListRetrieveTime -= 25 * 3600 * 1000L;
        // Pausing and resuming the newest screen, the main one, runs the path taken when the user
        // returns to it, which renews the credential and fetches the list.
        screens.get(screens.size() - 1).pause().resume();
        waitFor(() -> !UserSession.isSessionExpired());
        waitForSubscriptions();
        assertNotNull(RESTSubscription.getInstance().mSubscriptionList);

        // the password was changed on the service: the re-login is "invalid" and the user is asked
        SecurityUtil.storeUserCredentials(app, "alice", "ChangedOnTheWebSite1");
        // The last sign-in is recent, so the start opens the main screen directly; the failed
        // re-login there raises the password prompt.
        assertTrue(launch() instanceof MainActivity);
        Dialog ask = waitForDialog(app.getString(R.string.msg_reenter_password));
        ((EditText) find(ask.getWindow().getDecorView(), EditText.class)).setText("Reads4Fun");
        clickButton(ask, app.getString(R.string.btn_login));
        waitForSubscriptions();
        assertNotNull(RESTSubscription.getInstance().mSubscriptionList);
        assertFalse(UserSession.isSessionExpired());
        // The password typed into the prompt replaces the stored one.
        assertEquals("Reads4Fun", SecurityUtil.getLoggedInUser(app).getPassword());
    }

    /**
     * The app's crash handler shows a message, and OK exits with status 1 after scheduling an
     * alarm that reopens the splash screen.
     */
    @Test
    public void a6_crashHandler_showsMessageAndOkSchedulesRestart() throws Exception {
        // A no-op handler is set first so that launch can be seen replacing it with the app's own
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        launch();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DTBUncaughtExceptionHandler);

        // This thread's uncaught exception reaches the app's handler, which shows the crash
        // dialog.
        Thread failing = new Thread(() -> { throw new IllegalStateException("test crash"); });
        failing.start();
        failing.join();
        Dialog crash = waitForDialog(app.getString(R.string.app_crash));

        final int[] exitStatus = {-1};
        // The manager records the exit status and throws instead of exiting, so the test JVM keeps
        // running; checkPermission is overridden to allow every other check.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("System.exit is not run in the test JVM");
            }
        });
        try {
            clickButton(crash, app.getString(R.string.ok));
            // Waits until the OK handler has attempted the exit.
            waitFor(() -> exitStatus[0] != -1);
        } finally {
            // Removed in finally so later tests run without it, even when the wait fails.
            System.setSecurityManager(null);
        }
        assertEquals(1, exitStatus[0]);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent must reopen the splash screen and carry the immutable flag.
        PendingIntent restart = shadowOf(alarms).getNextScheduledAlarm().operation;
        assertEquals(SplashActivity.class.getName(), shadowOf(restart).getSavedIntent().getComponent().getClassName());
        assertTrue("API 31+ refuses a PendingIntent without a mutability flag", shadowOf(restart).isImmutable());
    }

    /**
     * Offline, the 90-day limit does not block the start: the main screen opens and the date stays
     * exceeded because no re-login ran.
     */
    @Test
    public void startRouting_offlineWith90DayOldSignInOpensTheMainScreenWithoutRelogin() {
        signIn((UserLoginActivity) launch(), "alice", "Reads4Fun");
        setLastLogin(91);
        setOnline(false);
        assertTrue(launch() instanceof MainActivity);
        assertTrue(UserActivityService.getInstance(app).isLastLoginExceeded());
    }

    /**
     * Cancelling the password prompt leaves the session without a credential, the subscription
     * list empty and the stored password unchanged.
     */
    @Test
    public void relogin_cancelledPasswordPromptGivesTheServiceCallNoCredential() {
        signIn((UserLoginActivity) launch(), "alice", "Reads4Fun");
        waitForSubscriptions();
        SecurityUtil.storeUserCredentials(app, "alice", "ChangedOnTheWebSite1");
        assertTrue(launch() instanceof MainActivity);
        clickButton(waitForDialog(app.getString(R.string.msg_reenter_password)), app.getString(R.string.cancel));
        waitFor(() -> RESTSubscription.getInstance().mSubscriptionList == null);
        assertNull(UserSession.getCredential());
        assertEquals("ChangedOnTheWebSite1", SecurityUtil.getLoggedInUser(app).getPassword());
    }

    // ---------------------------------------------------------------- the user's way through the screens

    /** Starts the program as a new process does (no session yet) and returns the screen it opens. */
    private Activity launch() {
        closeAll();
        UserSession.setCredential(null);
        UserSession.setCredentialExpirationTs(null);
        AppData.setUserLoggedIn(false);
        open(SplashActivity.class, null);
        // Runs any step the splash posted with a delay of up to 2 seconds before looking for the
        // screen it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return waitForScreen();
    }

    /** Builds the activity the program started last (waits for it) and returns it. */
    private Activity waitForScreen() {
        // Polls until the app has queued an activity start.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so each start is opened once
        // and peek afterwards sees only newer ones.
        Intent next = shadowOf(app).getNextStartedActivity();
        try {
            // The started intent is handed to the built activity so it sees the extras the app put
            // in.
            return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Destroys finished screens before building the new one, then runs setup, which takes the
     * activity through create, start and resume until it is visible.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // Iterates over a copy because finished controllers are removed inside the loop.
        for (ActivityController<?> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screen.pause().stop().destroy();
                screens.remove(screen);
            }
        }
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    private void closeAll() {
        // A screen that has already been destroyed can throw here; that is caught so the rest
        // still close and the list is cleared.
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        screens.clear();
    }

    private MainActivity signIn(UserLoginActivity login, String user, String password) {
        submit(login, user, password);
        return (MainActivity) waitForScreen();
    }

    /**
     * Fills both fields, ticks terms and presses sign-in; the terms dialog the tick shows is left
     * open.
     */
    private void submit(UserLoginActivity login, String user, String password) {
        type(login, R.id.et_user_login_username, user);
        type(login, R.id.et_user_login_password, password);
        click(login, R.id.chk_user_login_terms);
        click(login, R.id.btn_user_login_signin);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // Idling runs what the click posted to the main looper, so its results are visible when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second, removable storage volume (an SD card). */
    private File addSdCard() {
        // Marking the volume mounted, not emulated and removable makes it report as an SD card
        // does.
        File card = ShadowEnvironment.addExternalDir("sdcard");
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageEmulated(card, false);
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        // ShadowDisplayContext appends the added volume after the primary folder, so exactly two
        // entries are expected and the card's is second.
        File[] dirs = app.getExternalFilesDirs(null);
        assertEquals(Arrays.toString(dirs), 2, dirs.length);
        return dirs[1];
    }

    /** Dates the stored last sign-in the given number of days back. */
    private void setLastLogin(int daysAgo) {
        try {
            // The DAO field is private; reflection reaches its database to rewrite the stored
            // date.
            Field dao = UserActivityService.class.getDeclaredField("userActivityDao");
            dao.setAccessible(true);
            ContentValues values = new ContentValues();
            // 91 × 86,400,000 = 7,862,400,000 ms exceeds the int range, hence the long literal;
            // the first 19 characters of Timestamp.toString keep "yyyy-mm-dd hh:mm:ss" and drop
            // the fraction.
            values.put("last_login_date", new Timestamp(System.currentTimeMillis() - daysAgo * 86400000L).toString().substring(0, 19));
            ((SQLiteOpenHelper) dao.get(UserActivityService.getInstance(app))).getWritableDatabase().update("user_activity", values, null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Checks that the rewritten date took effect.
        assertTrue(UserActivityService.getInstance(app).isLastLoginExceeded());
    }

    /** Waits until the program's requests to the service (its REST work) have finished. */
    private void waitForServiceCalls() {
        waitFor(this::serviceCallsDone);
    }

    /** Waits until the reply holding this text has been read by the screen that asked for it. */
    private void waitForReply(String text) {
        waitForServiceCalls();
        // Done once no entry in RESTWorker.resultHashMap still contains the reply text.
        waitFor(() -> !RESTWorker.resultHashMap.toString().contains(text));
    }

    /** Waits until the subscription list fetch that the main screen starts has ended. */
    private void waitForSubscriptions() {
        waitFor(() -> {
            try {
                // busy is private and read by reflection; the fetch counts as ended when a list is
                // set and busy is false.
                Field busy = RESTSubscription.class.getDeclaredField("busy");
                busy.setAccessible(true);
                return RESTSubscription.getInstance().mSubscriptionList != null && !busy.getBoolean(RESTSubscription.getInstance());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
    }

    // ---------------------------------------------------------------- dialogs

    private void assertShown(int message) {
        // The message itself is the failure text; dismissing the dialog keeps it from matching
        // later searches.
        assertNotNull(app.getString(message), shown(app.getString(message)));
        shown(app.getString(message)).dismiss();
    }

    private Dialog waitForDialog(String text) {
        waitFor(() -> shown(text) != null);
        return shown(text);
    }

    /** The showing dialog whose texts contain the text, or null. */
    private static Dialog shown(String text) {
        // Walks a copy newest-first, so when several dialogs match, the most recently shown one is
        // returned.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            // isShowing skips dialogs that were dismissed but remain in the shown list.
            if (d.isShowing() && textOf(d).contains(text)) return d;
        }
        return null;
    }

    private static String textOf(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        // Each TextView, buttons included since Button extends TextView, adds one line; ViewGroups
        // are walked depth-first.
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    private static View find(View view, Class<?> type) {
        // Returns the first view of the type in depth-first child order, or null when none
        // matches.
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the dialog's button with the label, as a user does. */
    private static void clickButton(Dialog dialog, String label) {
        // Tries positive, negative and neutral in that order and clicks the first whose label
        // matches.
        for (int which : new int[] {Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
            // Handles framework and AppCompat AlertDialogs; any other Dialog type fails the cast.
            TextView button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                    : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
            // contentEquals compares against the button's CharSequence text, which need not be a
            // String.
            if (button != null && label.contentEquals(button.getText())) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching button fails the test and reports all of the dialog's text.
        throw new AssertionError("no button " + label + " in " + textOf(dialog));
    }
}
