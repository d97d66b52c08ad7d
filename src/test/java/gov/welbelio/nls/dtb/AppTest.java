package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import bard.BardServer;
import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.UserLoginActivity;
import gov.welbelio.nls.dtb.adapter.ShowBooksAdapter;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.BookshelfSideLoadTask;
import gov.welbelio.nls.dtb.service.BrailleBookmarkService;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.playbackengine.service.AudioPlaybackService;
import gov.welbelio.nls.playbackengine.service.BookmarkService;
import gov.welbelio.nls.dtb.util.AppUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the job tests: the library-service stand-in, a Wi-Fi network, mounted storage, and the
 * user's way through the app (sign in, follow started activities).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void startHost() {
        BardServer.reset();
        app = RuntimeEnvironment.getApplication();
        setOnline(true);
        for (File dir : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setIsExternalStorageEmulated(true);
        }
    }

    /**
     * Each test is a new app process: the app's services are process-wide singletons whose DAOs keep the
     * previous test's database, so they are dropped and made anew on this test's application.
     */
    @Before
    public void newServices() throws Exception {
        for (Class<?> c : new Class<?>[]{BookshelfService.class, UserActivityService.class, BookReadingService.class,
                BrailleBookmarkService.class, BookmarkService.class}) {
            Field f = c.getDeclaredField("_service");
            f.setAccessible(true);
            f.set(null, null);
        }
        BookshelfService.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A new process starts with empty download and message queues (static lists of BookdownloadService). */
    @Before
    public void newDownloadQueue() throws Exception {
        for (String name : new String[]{"queue", "messageQueue"}) {
            Field f = BookdownloadService.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, new LinkedList<>());
        }
    }

    /** The host binds the app's player service in the app's process: Robolectric is handed its binder. */
    @Before
    public void bindPlayerService() {
        Application a = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(a, AudioPlaybackService.class);
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class, intent).create().get();
        shadowOf(a).setComponentNameAndServiceForBindService(new ComponentName(a, AudioPlaybackService.class), service.onBind(intent));
    }

    private final List<MainActivity> mainScreens = new ArrayList<>();

    /** Notes the main screens the test opens, so that their side-load schedules can end with the test. */
    @Before
    public void noteMainScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof MainActivity) mainScreens.add((MainActivity) activity);
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Each test is a new app process: the main screens' side-load schedules end with it (else they go on
     * scanning in later tests with this test's context), after the side-load run in progress.
     */
    @After
    public void endSideLoadSchedules() throws Exception {
        Field executor = MainActivity.class.getDeclaredField("executor_");
        executor.setAccessible(true);
        for (MainActivity main : mainScreens) ((ExecutorService) executor.get(main)).shutdownNow();
        waitFor(() -> !BookshelfSideLoadTask.isRunning);
    }

    /**
     * Each test is a new app process: a subscription list fetch still running ends with its test. One that
     * is in SecurityUtil's re-login loop is let go as if its prompt were cancelled (else it holds that
     * class's lock, or meets the next test's new service session and waits on a prompt that no one answers).
     */
    @After
    public void endSubscriptionFetch() throws Exception {
        Field busy = RESTSubscription.class.getDeclaredField("busy");
        Field showBusy = SecurityUtil.class.getDeclaredField("showBusy");
        Field loginStatus = SecurityUtil.class.getDeclaredField("loginStatus");
        for (Field f : new Field[]{busy, showBusy, loginStatus}) f.setAccessible(true);
        waitFor(() -> {
            try {
                loginStatus.set(null, "error");
                showBusy.set(null, false);
                return !busy.getBoolean(RESTSubscription.getInstance());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The device's network: Wi-Fi when online, none otherwise. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Idles the main looper until the condition holds (work runs on background threads meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Whether the program's requests to the service (its REST work) have all finished. */
    protected boolean serviceCallsDone() {
        WorkQuery running = WorkQuery.Builder.fromTags(List.of(RESTWorker.class.getName()))
                .addStates(List.of(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build();
        try {
            return WorkManager.getInstance(app).getWorkInfos(running).get().isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the activity that the app started last, or returns null when it started none. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in on the sign-in screen as a user does and returns the main screen it opens. */
    protected MainActivity signIn(String user, String password) {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_user_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_user_login_password)).setText(password);
        login.findViewById(R.id.chk_user_login_terms).performClick();
        login.findViewById(R.id.btn_user_login_signin).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).peekNextStartedActivity()) != null);
        return (MainActivity) nextStarted();
    }

    /**
     * Side-loads the stand-in book stubs/bard/data/books/ID as a user does (call it signed in): copies the
     * book folder into the app's storage folder (beside it first, then moved in whole) and lets the app's
     * side-load task find it; returns once the book is on the shelf and the task has told the screens.
     */
    protected void sideLoadBook(String id) {
        File root = new File(AppUtils.getAppExternalStorageRoot());
        File part = new File(root.getParentFile(), id);
        part.mkdirs();
        try {
            for (File f : new File("stubs/bard/data/books/" + id).listFiles()) {
                Files.copy(f.toPath(), new File(part, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(part.renameTo(new File(root, id)));
        sideLoadUntil(() -> BookshelfService.getInstance(app).getBook(id) != null);
        waitFor(() -> !BookshelfSideLoadTask.isRunning); // the shelf's refresh is sent as the task ends
    }

    /**
     * Runs the app's side-loading scan, as its schedule does, until the condition holds: one scan at a time
     * (the app's guard sees a scan only once its worker has begun), and at most one a second.
     */
    protected void sideLoadUntil(BooleanSupplier done) {
        long[] next = {0};
        waitFor(() -> {
            if (done.getAsBoolean()) return true;
            if (!BookshelfSideLoadTask.isRunning && System.currentTimeMillis() >= next[0]) {
                AppUtils.startSideLoadingTask(app);
                next[0] = System.currentTimeMillis() + 1000;
            }
            return false;
        });
    }

    /**
     * Starts downloading the stand-in book ID through the Get Books tab as a user does (call it signed in,
     * show-me "Both"): opens its recently added list (DB: audio books, DM: audio magazines, BR: braille
     * books), taps the book's go button and picks the first folder offered; the app then starts its download
     * service. The storage gets 2 GiB free (StatFs).
     */
    protected void startDownload(MainActivity main, String id) {
        String root = AppUtils.getAppExternalStorageRoot();
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = main.findViewById(R.id.list_get_books);
        menu.performItemClick(null, 2, 0);
        menu.performItemClick(null, id.startsWith("BR") ? 2 : id.startsWith("DM") ? 1 : 0, 0);
        waitFor(() -> {
            ListView list = main.findViewById(R.id.list_show_books);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        ListView list = main.findViewById(R.id.list_show_books);
        int position = 0;
        while (!((ShowBooksAdapter) list.getAdapter()).bookItems.get(position).getBookId().equals(id)) position++;
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.btn_go).performClick();
        waitFor(() -> {
            ListView folders = main.findViewById(R.id.bookshelf_download_to_list);
            return folders != null && folders.getChildCount() > 0;
        });
        ((ListView) main.findViewById(R.id.bookshelf_download_to_list)).getChildAt(0).performClick();
    }

    /** Runs the download service the app has started since the last call (the host does not run started services). */
    protected void runDownloadService() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(BookdownloadService.class.getName()))
                Robolectric.buildService(BookdownloadService.class, started).create().startCommand(0, 1);
        }
    }

    /**
     * Downloads the stand-in book ID through the Get Books tab as a user does (call it signed in, show-me
     * "Both"): startDownload, then runs the download service the app starts (the host does not run started
     * services) until the book is available on the shelf. Leaves the recently added list shown.
     */
    protected void downloadBook(MainActivity main, String id) {
        String root = AppUtils.getAppExternalStorageRoot();
        startDownload(main, id);
        waitFor(() -> {
            runDownloadService();
            BookshelfItem book = BookshelfService.getInstance(app).getBook(id);
            return book != null && book.isBookAvailable() && !new File(root, id + ".dnl").exists();
        });
    }
}
