/*
 * Builds and runs the app's four-tab main screen: a TabLayout drives a ViewPager2 whose fragments
 * register their tags through callbacks, and the activity then looks each fragment up by tag to
 * route back keys, menu items, title changes and media-button presses to it. The selected tab
 * index, mPosition, is the shared state most methods branch on. It is set when a page is selected,
 * saved as a page name in onPause, and read back by startTask on the next launch to pick the
 * opening tab. The activity also owns a media session that forwards hardware media keys to the
 * play fragment, and a one-thread executor that repeats a sideloading task every 15 seconds.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.helper.RESTMagTitlesHelper;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.PlaybackEngine;

import io.sentry.android.core.SentryAndroid;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements the four fragments' callback interfaces so that each fragment can report its tag,
 * title and events to this activity, which coordinates the shared action bar and menu.
 */
public class MainActivity extends AppCompatActivity implements
        BookshelfFragment.ActivityCallback, PlayFragment.ActivityCallback,
        GetBooksFragment.ActivityCallback, SettingsFragment.ActivityCallback {
    /**
     * Static logger used by every instance; the separate mLog4jHelper instance is the one handed
     * to the playback engine in onCreate.
     */
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("MainActivity");
    private Log4jHelper mLog4jHelper;

    private UserActivityService userActivityService;
    private ActionBar actionBar;
    private TabsPagerAdapter mAdapter;
    private Menu menu;
    private TabLayout mTabLayout;
    private ViewPager2 mViewPager2;
    private MediaSessionCompat mediaSession;

    /**
     * Fragment tags are filled in only through the set...FragmentTag callbacks, and every lookup
     * of a tab's fragment goes through these fields.
     */
    private String playFragmentTag;
    private String bookshelfFragmentTag;
    private String getbooksFragmentTag;
    private String settingsFragmentTag;
    private String audioSettingsFragmentTag;

    /**
     * Last title reported for each tab. Null means the tab has not reported one yet, so
     * focusOnPageItems falls back to the tab's root title string.
     */
    private String bookshelfTitle = null;
    private String getbooksTitle = null;
    private String settingsTitle = null;
    /**
     * A single worker thread runs the periodic sideloading task scheduled in startTask; onDestroy
     * shuts it down.
     */
    private final ScheduledThreadPoolExecutor executor_ = new ScheduledThreadPoolExecutor(1);
    /**
     * Group ids of the detail menu items that fragments add; showOrHideOptions removes these
     * groups whenever the action bar is not showing a detail title.
     */
    private int optionDetailsGroupId = BookshelfFragment.detailsGroupId;
    private int optionBookInfoDetailsGroupId = BookInfoFragment.detailsGroupId;

    /**
     * Static, so it outlives activity recreation inside the same process and existing contents are
     * encrypted at most once per process.
     */
    private static boolean encryptedExistingContents = false;
    /**
     * True only while the Now Reading tab is selected; the fling listener acts only when this is
     * set.
     */
    public boolean mNowReading = false;
    /**
     * Index of the selected tab. focusOnPageItems and setCurrentTabItem update it, and the back,
     * menu, pause, resume and container lookups read it.
     */
    private int mPosition = 0;

    /**
     * Turns a right-to-left horizontal swipe on the Now Reading tab into opening the recently read
     * list. For example, a swipe from x=600,y=300 to x=200,y=330 gives diffX=400 and diffY=-30.
     * The X distance is larger, so the swipe counts as horizontal, and diffX>0 means it moved
     * right to left. A left-to-right swipe gives a negative diffX and does nothing.
     */
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener = new
            GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    try {
                        float diffX = e1.getX() - e2.getX();
                        float diffY = e1.getY() - e2.getY();

                        // Both checks are needed: the tab must be Now Reading and the now-reading
                        // flag must be set by page selection.
                        if (mPosition == TabsPagerAdapter.TabNowReading && mNowReading) {
                            final PlayFragment playFragment =
                                    (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);

                            if (playFragment != null && Math.abs(diffX) > Math.abs(diffY)) {
                                if (diffX > 0) {
                                    // When the play fragment reports the swipe's starting point as
                                    // an invalid area, the listener returns false, so the gesture
                                    // is not consumed.
                                    if (playFragment.RecentlyReadInvalidArea((int) e1.getX(), (int) e1.getY()))
                                        return false;
                                    // Pending on-touch timers are cancelled before RecentlyRead
                                    // runs so that they do not fire on the play screen afterwards.
                                    playFragment.cancelAllOnTouchTimers();
                                    playFragment.RecentlyRead();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Any exception during the gesture is caught so it cannot escape from touch
                    // dispatch; the fling is reported as handled in every case except the
                    // invalid-area return.
                    return true;
                }
            };
    /**
     * Created in onCreate; dispatchTouchEvent passes every touch event to it.
     */
    GestureDetector mGestureDetector;
    /**
     * resumeType marks why the next onResume happens. The permission launcher sets it to
     * PERMISSION_DIALOG_CLOSE, and onResume then skips its refresh work once and resets it to
     * NO_CHECK.
     */
    private final int RESUME_TYPE_NO_CHECK = 0;
    private final int RESUME_TYPE_PERMISSION_DIALOG_CLOSE = 1;
    private int resumeType = RESUME_TYPE_NO_CHECK;
    /**
     * Registered during field initialization, because registerForActivityResult must be called
     * before the activity is started. The grant result is not inspected here; the callback only
     * marks the next resume as the permission dialog closing.
     */
    public ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> resumeType = RESUME_TYPE_PERMISSION_DIALOG_CLOSE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so that every inflated view
        // uses it. Any theme other than black falls back to blue.
        if (AppUtils.getCurrentTheme(this).equals(AppUtils.THEME_BLACK))
            this.setTheme(R.style.BlackTheme);
        else
            this.setTheme(R.style.BlueTheme);

        PreferenceConnector.readString(this, "contrast_value", "Black & White");

        super.onCreate(savedInstanceState);
        // Runs the account check and restore before any UI is built. onResume repeats it with
        // false as the second argument.
        SecurityUtil.checkRestoreBardAccount(this, true);

        setContentView(R.layout.activity_main2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Registers this activity as current; onResume compares against this registration before
        // it refreshes shared services.
        AppData.setCurrentActivity(this);

        // Initilization
        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mViewPager2 = (ViewPager2) findViewById(R.id.pager);

        // Notification channel for BARD App
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = getResources().getString(R.string.notification_channel_id);
        // getNotificationChannel returns null when no channel with this id exists. The channel is
        // therefore created only once, with high importance, and later launches reuse it.
        NotificationChannel mChannel = notificationManager.getNotificationChannel(channelId);
        if (mChannel == null) {
            CharSequence channelName = getResources().getString(R.string.notification_channel_name);
            mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(getResources().getString(R.string.notification_channel_description));
            notificationManager.createNotificationChannel(mChannel);
        }

        // Creating The ViewPagerAdapter into which the ViewPager is bounded
        String[] tabTitel = {getString(R.string.book_shelf), getString(R.string.get_book),
                getString(R.string.setting), getString(R.string.now_reading)};

        mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), getLifecycle(), tabTitel);
        // An offscreen limit as large as the tab count keeps every page's fragment alive, so tag
        // lookups can find fragments for tabs that are not showing.
        mViewPager2.setOffscreenPageLimit(TabsPagerAdapter.Tabs.length);

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_launcher);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // Only reselecting a tab does work here: tapping the tab that is already selected returns
        // the bookshelf to its root (when its onUnfocused reports true) and resets the get books
        // and settings fragments.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                final int tabPosition = tab.getPosition();

                //keep this newly focused tab in its root level
                if (tabPosition == TabsPagerAdapter.TabBookshelf) {
                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    if (bookshelfFragment != null && bookshelfFragment.onUnfocused()) {
                        bookshelfFragment.backToRoot();
                    }
                }

                if (tabPosition == TabsPagerAdapter.TabGetBooks) {
                    GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                            .findFragmentByTag(getbooksFragmentTag);

                    if (getBooksFragment != null) {
                        getBooksFragment.onUnfocused();
                    }
                }

                if (tabPosition == TabsPagerAdapter.TabSettings) {
                    SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                            .findFragmentByTag(settingsFragmentTag);

                    if (settingsFragment != null) {
                        settingsFragment.onUnfocused();
                    }
                }

            }
        });
        mViewPager2.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // Page selection, whether from a swipe, a tab tap or setCurrentItem, is funnelled into
        // focusOnPageItems, which updates the title, up arrow, help screen, accessibility focus
        // and menu for the new tab.
        mViewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                focusOnPageItems(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }

            // First schedules the unfocus of the tab being left, 500 ms later so that the page
            // change can settle. This step is skipped while a configuration change is settling, so
            // that a rotation does not reset the tab. The method then records the new position and
            // sets up the UI for the newly selected tab.
            void focusOnPageItems(final int position) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                if (!configurationChanged) {
                    // The previous position is captured now because mPosition is overwritten
                    // below, long before the delayed runnable runs.
                    final int prePosition = mPosition;
                    mViewPager2.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (prePosition == TabsPagerAdapter.TabBookshelf) {
                                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                                            .findFragmentByTag(bookshelfFragmentTag);
                                    if (bookshelfFragment != null && bookshelfFragment.onUnfocused()) {
                                        bookshelfFragment.backToRoot();
                                    }
                                }

                                if (prePosition == TabsPagerAdapter.TabGetBooks) {
                                    GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                                            .findFragmentByTag(getbooksFragmentTag);

                                    if (getBooksFragment != null) {
                                        getBooksFragment.onUnfocused();
                                    }
                                }

                                if (prePosition == TabsPagerAdapter.TabSettings) {
                                    SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                                            .findFragmentByTag(settingsFragmentTag);

                                    if (settingsFragment != null) {
                                        settingsFragment.onUnfocused();
                                    }
                                }
                            } catch (Exception ex) {
                                // Failures while unstacking are only logged; page selection still
                                // goes on.
                                log.debug("Failed to unstack fragments for deselected pages : " + ex.getLocalizedMessage());
                            }
                        }
                    }, 500);
                }

                // Assigned before the title and menu logic, because setActionbarTitle and
                // showOrHideOptions compare against mPosition.
                mPosition = position;
                if (position == TabsPagerAdapter.TabBookshelf) {
                    if (bookshelfTitle == null) {
                        bookshelfTitle = getString(R.string.book_shelf);
                    }

                    // A bookshelf title that contains the folder or guide text means the user is
                    // below the root, so the up arrow is shown.
                    if (bookshelfTitle.contains(MainActivity.this.getString(R.string.Folder))
                            || bookshelfTitle.contains(MainActivity.this.getString(R.string.Guide))) {

                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                    setBookshelfHelpScreen();
                    actionBar.setTitle(bookshelfTitle);

                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    if (bookshelfFragment != null) {
                        bookshelfFragment.requestAccessibilityFocus();
                        bookshelfFragment.closeOpenedItemsIfAny();
                    }
                }

                if (position == TabsPagerAdapter.TabGetBooks) {
                    if (getbooksTitle == null) {
                        getbooksTitle = getString(R.string.get_book);
                    }

                    // Any title other than the root title shows the up arrow. For example, the
                    // title "Get Books" shows no arrow, while a subpage title shows one.
                    if (!getbooksTitle.equals(getString(R.string.get_book))) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                    actionBar.setTitle(getbooksTitle);

                    HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID;

                    // explicitly set to init state
                    GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                            .findFragmentByTag(getbooksFragmentTag);

                    if (getBooksFragment != null) {
                        getBooksFragment.requestAccessibilityFocus();
                        // Each time the tab is selected, the get books fragment is put back to
                        // list type 0.
                        getBooksFragment.setListType(0);
                    }
                }

                if (position == TabsPagerAdapter.TabSettings) {

                    if (settingsTitle == null) {
                        settingsTitle = getString(R.string.setting);
                    }

                    if (!settingsTitle.equals(getString(R.string.setting))) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                    actionBar.setTitle(settingsTitle);

                    HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;

                    SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                            .findFragmentByTag(settingsFragmentTag);

                    if (settingsFragment != null) {
                        settingsFragment.requestAccessibilityFocus();
                    }
                }

                // The now-reading flag is set only for this tab. Every other tab clears it and
                // cancels the play fragment's touch timers, so that they stop while the play
                // screen is hidden.
                if (position == TabsPagerAdapter.TabNowReading) {
                    actionBar.setTitle(R.string.now_reading);

                    HelpScreen.CURRENT_SCREEN_ID = PlayFragment.CURRENT_SCREEN_ID;

                    PlayFragment playFragment = (PlayFragment) getSupportFragmentManager()
                            .findFragmentByTag(playFragmentTag);

                    if (playFragment != null) {
                        playFragment.requestAccessibilityFocus();
                    }

                    setNowReading(true);
                } else {
                    setNowReading(false);
                    cancelAllPlayFragmentTimers();
                }
                // The menu is refreshed for the new page after mPosition and the title are set,
                // because showOrHideOptions reads the action bar title.
                showOrHideOptions(position);

                mViewPager2.setCurrentItem(position);
            }
        });

        mViewPager2.setAdapter(mAdapter);
        // Tab labels come from TabsPagerAdapter.Tabs indexed by position. attach comes after
        // setAdapter because TabLayoutMediator requires the pager to have an adapter when
        // attached.
        new TabLayoutMediator(mTabLayout, mViewPager2,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(TabsPagerAdapter.Tabs[position]);
                    }
                }).attach();

        // Loads the contents key and sets the AES key before existing contents are encrypted and
        // before the playback engine is told whether encryption is in use.
        if (AppUtils.useContentsEncryption()) {
            SecurityUtil.getContentsSecurityKeySpec(this);
            AppUtils.SetAesKeyByC();

            // The static flag limits the bulk encryption of existing contents to the first
            // activity created in this process.
            if (!encryptedExistingContents) {
                AppUtils.EncryptExistingContents(this);
            }

            encryptedExistingContents = true;
        }
        // The gesture detector is built here from the listener field; dispatchTouchEvent uses it
        // from then on.
        mGestureDetector = new GestureDetector(this, mOnGestureListener);
        // The media session must exist before onResume and onPause, which call it without a null
        // check.
        createMediaSession();
        mLog4jHelper = new Log4jHelper();
        PlaybackEngine.bmSetLog4jInterface(mLog4jHelper);

        PlaybackEngine.bmSetUseContentsEncryption(AppUtils.useContentsEncryption(), this);
        // Each singleton first receives this activity as its context and then starts its fetch;
        // onResume later calls the check... variants after setting the context again.
        RESTSubscription.getInstance().setContext(this);
        RESTSubscription.getInstance().retrieveSubscriptionListTask();

        //Retrieve magazine titles list
        RESTMagTitlesHelper.getInstance().setContext(this);
        RESTMagTitlesHelper.getInstance().retrieveListMagazineTitlesTask();

        // Sentry is initialized with its default options, since the options callback changes
        // nothing.
        SentryAndroid.init(this, options -> {
        });

        // Runs last, after the adapter and mediator are attached, so that setCurrentItem has pages
        // to switch to.
        startTask();
    }

    public void setNowReading(boolean nowReading) {
        mNowReading = nowReading;
    }

    /**
     * The normal dispatch runs first so views still get every event, but the returned value comes
     * only from the gesture detector, not from the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        super.dispatchTouchEvent(event);
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Saves which tab was showing as a page name that startTask reads on the next launch. A
     * position that matches no case keeps the default "getBooksFragment".
     */
    @Override
    protected void onPause() {
        super.onPause();

        String viewPage = "getBooksFragment";
        switch (mPosition) {
            case TabsPagerAdapter.TabBookshelf:
                viewPage = "bookShelfFragment";
                break;
            case TabsPagerAdapter.TabGetBooks:
                viewPage = "getBooksFragment";
                break;

            case TabsPagerAdapter.TabSettings:
                viewPage = "settingsFragment";
                break;

            case TabsPagerAdapter.TabNowReading:
                viewPage = "playFragment";
                break;
        }

        SharedPreferences preferences = getSharedPreferences("DataStore", Context.MODE_PRIVATE);
        // commit writes synchronously, so the page name is stored before the activity goes further
        // into the background.
        preferences.edit().putString("viewPage", viewPage).commit();

        PlayFragment playFragment = (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);

        // With background playback set to "Off" (the default is "On"), leaving the screen
        // deactivates the media session and stops the player; onResume reactivates the session.
        if (PreferenceConnector.readString(getApplicationContext(), "background_playback_value", "On").equals("Off")) {
            mediaSession.setActive(false);
            if (playFragment != null) {
                playFragment.stopAudioPlayerControl();
            }
        }
    }

    /**
     * Refreshes shared services and tab state when the activity returns, unless the resume only
     * marks the end of the permission dialog.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A resume caused by the permission dialog closing resets the marker and skips all refresh
        // work below, including the account check.
        if (resumeType == RESUME_TYPE_PERMISSION_DIALOG_CLOSE) {
            resumeType = RESUME_TYPE_NO_CHECK;
            return;
        }

        resumeType = RESUME_TYPE_NO_CHECK;

        SecurityUtil.checkRestoreBardAccount(this, false);

        // The check runs before this activity registers itself again below, so the service refresh
        // happens only when this activity was already the registered current one.
        if (this.equals(AppData.getCurrentActivity())) {
            BookdownloadService.resetMostRecentRequestTime();
            RESTSubscription.getInstance().setContext(this);
            RESTSubscription.getInstance().checkRetrieveSubscriptionList();

            //Retrieve magazine titles list
            RESTMagTitlesHelper.getInstance().setContext(this);
            RESTMagTitlesHelper.getInstance().checkListMagazineTitles();
            // The latest download alert is kept when returning from a sub-activity such as help,
            // and cleared on other resumes.
            if (!gotoSubActivity) {
                BookdownloadService.clearLatestAlert();
            }
            BookdownloadService.makeQueue();
        }

        AppData.setCurrentActivity(this);
        if (mediaSession.isActive() == false) {
            mediaSession.setActive(true);
        }

        //Setting help guide file
        switch (mPosition) {
            case TabsPagerAdapter.TabBookshelf:
                setBookshelfHelpScreen();
                break;
            case TabsPagerAdapter.TabGetBooks:
                HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID;
                break;
            case TabsPagerAdapter.TabSettings:
                HelpScreen.CURRENT_SCREEN_ID = SettingsFragment.CURRENT_SCREEN_ID;
                break;
            case TabsPagerAdapter.TabNowReading:
                HelpScreen.CURRENT_SCREEN_ID = PlayFragment.CURRENT_SCREEN_ID;
                break;
        }

        // On a normal resume, the bookshelf closes any open get-and-show fragment and the get
        // books fragment is reset. Returning from a sub-activity leaves both as they were.
        if (!gotoSubActivity) {
            switch (mPosition) {
                case TabsPagerAdapter.TabBookshelf:
                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    if (bookshelfFragment != null &&
                            bookshelfFragment.checkGetAndShowBooksFragment()) {
                        bookshelfFragment.removeGetAndShowBooksFragment();
                    }
                    break;
                case TabsPagerAdapter.TabGetBooks:
                    GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                            .findFragmentByTag(getbooksFragmentTag);

                    if (getBooksFragment != null) {
                        getBooksFragment.onUnfocused();
                    }
                    break;
            }
        }
        // Cleared so that the next resume is treated as normal unless a sub-activity is marked
        // again.
        gotoSubActivity = false;

        //Redraw UI
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Invalidating the content root forces a redraw of the whole UI.
        rootView.invalidate();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    @Override
    protected void onDestroy() {
        // Shutting down the executor stops further sideloading runs before the media session is
        // released.
        executor_.shutdown();
        mediaSession.release();
        super.onDestroy();
    }

    /**
     * Picks the opening tab from the page saved in onPause. The Now Reading tab is chosen only if
     * the saved page was the play page and a current book with a non-empty id exists; otherwise
     * that case changes nothing. The bookshelf is chosen only if it was saved and holds books;
     * anything else opens get books. For example, a saved "bookShelfFragment" with an empty
     * bookshelf opens get books.
     */
    void startTask() {
        userActivityService = UserActivityService.getInstance(getApplicationContext());

        BardBook currentReadingBook = userActivityService.getCurrentReadingBook();
        // Defaults to "getBooksFragment" when no page has ever been saved, for example on first
        // launch.
        String viewPage = getSharedPreferences("DataStore", Context.MODE_PRIVATE).getString("viewPage", "getBooksFragment");

        if (viewPage.equals("playFragment")) {
            //is there currently any book in reading mode?
            if (currentReadingBook != null && currentReadingBook.getBookId() != null && currentReadingBook.getBookId().length() > 0) {
                mViewPager2.setCurrentItem(TabsPagerAdapter.TabNowReading);
                HelpScreen.CURRENT_SCREEN_ID = PlayFragment.CURRENT_SCREEN_ID;
                BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                        .findFragmentByTag(bookshelfFragmentTag);

                if (bookshelfFragment != null) {
                    bookshelfFragment.requestAccessibilityFocus();
                    bookshelfFragment.closeOpenedItemsIfAny();
                    bookshelfFragment.mAdapter.refreshView(bookshelfFragment.bookshelfService.getFile(0), true);
                }
            }
        } else {
            log.debug("user doesn't have any books in reading mode.");
            //are there any books in bookshelf?
            if (BookshelfService.getInstance(getApplicationContext()).areThereAnyBooksInBookshelf()
                    && viewPage.equals("bookShelfFragment")) {
                log.debug("** there are some books, launching bookshelf.");
                mViewPager2.setCurrentItem(TabsPagerAdapter.TabBookshelf);
                HelpScreen.CURRENT_SCREEN_ID = "bookshelf_help";
            } else {
                log.debug("*** there are no books, launching get books.");
                mViewPager2.setCurrentItem(TabsPagerAdapter.TabGetBooks);
                HelpScreen.CURRENT_SCREEN_ID = "get_book_help";
            }
        }

        // Runs at once and then 15 seconds after each run finishes (fixed delay, not fixed rate).
        // Under ScheduledThreadPoolExecutor rules, a run that throws ends all later runs.
        executor_.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                AppUtils.startSideLoadingTask(getApplicationContext());
                log.debug("Sideloading thread running");
            }
        }, 0, 15, TimeUnit.SECONDS);
    }

    /**
     * Maps the bookshelf title to a help screen id. The first substring match wins, so a title
     * that contains both the bookshelf text and the detail text gets "bookshelf_help". A null
     * title or a title with no match leaves the current id unchanged.
     */
    void setBookshelfHelpScreen() {
        if (bookshelfTitle == null) {
            return;
        }
        if (bookshelfTitle.contains(MainActivity.this.getString(R.string.book_shelf))) {
            HelpScreen.CURRENT_SCREEN_ID = "bookshelf_help";
        } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.Audio_Books))) {
            HelpScreen.CURRENT_SCREEN_ID = "audio_book_help";
        } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.Audio_Magazines))) {
            HelpScreen.CURRENT_SCREEN_ID = "audio_magazine_help";
        } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.Braille_Books))) {
            HelpScreen.CURRENT_SCREEN_ID = "braille_book_help";
        } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.Braille_Magazines))) {
            HelpScreen.CURRENT_SCREEN_ID = "braille_magazine_help";
        } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.detail))) {
            HelpScreen.CURRENT_SCREEN_ID = "details_help";
        }
    }

    /**
     * Cancels the play fragment's pending on-touch timers; called whenever the tab changes away
     * from Now Reading.
     */
    public void cancelAllPlayFragmentTimers() {
        final PlayFragment playFragment = (PlayFragment) getSupportFragmentManager()
                .findFragmentByTag(playFragmentTag);

        if (playFragment != null) {
            playFragment.cancelAllOnTouchTimers();
        }
    }

    /**
     * The book opens only if the play fragment already exists; the activity switches to Now
     * Reading and then loads the book by id.
     */
    @Override
    public void onBookSelected(BookshelfFragment.BookInfoData book) {
        PlayFragment playFragment = (PlayFragment) getSupportFragmentManager()
                .findFragmentByTag(playFragmentTag);

        if (playFragment != null) {
            mViewPager2.setCurrentItem(TabsPagerAdapter.TabNowReading);
            playFragment.setBookInfoData(book.bookId, true);
        }
    }

    @Override
    public void onBookSelectedFromGetBooks(String bookId) {
        PlayFragment playFragment = (PlayFragment) getSupportFragmentManager()
                .findFragmentByTag(playFragmentTag);

        if (playFragment != null) {
            mViewPager2.setCurrentItem(TabsPagerAdapter.TabNowReading);
            playFragment.setBookInfoData(bookId, true);
        }
    }

    @Override
    public void setPlayFragmentTag(String playFragmentTag) {
        this.playFragmentTag = playFragmentTag;
    }

    /**
     * For backButton pressed
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // For Bookshelf Fragment
            if (mPosition == TabsPagerAdapter.TabBookshelf) {
                final BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                        .findFragmentByTag(bookshelfFragmentTag);

                if (bookshelfFragment != null && bookshelfFragment.onBackPressed()) {
                    return true;
                }
            }
            // For GetBooks Fragment
            else if (mPosition == TabsPagerAdapter.TabGetBooks) {
                final GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                        .findFragmentByTag(getbooksFragmentTag);

                if (getBooksFragment != null && getBooksFragment.onBackPressed()) {
                    return true;
                }
            }
            // For Settings Fragment
            else if (mPosition == TabsPagerAdapter.TabSettings) {
                SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                        .findFragmentByTag(settingsFragmentTag);

                if (settingsFragment != null && settingsFragment.onBackPressed()) {
                    return true;
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stays true for 3 seconds after the first back press that reaches onBackPressed.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            this.finish();
            return;
        }

        doubleBackToExitPressedOnce = true;
        AppUtils.showPopupMessage(this, null, getString(R.string.Please_press_back_button_again_to_exit_App), false);

        // The handler uses the calling thread's looper, which for a back press is the main thread,
        // so the reset runs on the UI thread.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 3000);
    }

    @Override
    public void setBookshelfFragmentTag(String bookshelfFragmentTag) {
        this.bookshelfFragmentTag = bookshelfFragmentTag;
    }

    @Override
    public void setGetbooksFragmentTag(String getbooksFragmentTag) {
        this.getbooksFragmentTag = getbooksFragmentTag;
    }

    @Override
    public void setSettingsFragmentTag(String settingsFragmentTag) {
        this.settingsFragmentTag = settingsFragmentTag;
    }

    @Override
    public void moveSettingsFragment(final int fragmentId) {
        final SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                .findFragmentByTag(settingsFragmentTag);

        if (settingsFragment != null) {
            settingsFragment.moveSettingsFragment(fragmentId);
        }
    }

    @Override
    public void setActionbarTitle(String title) {
        // Uses the tab that is selected now.
        setActionbarTitle(title, mPosition);
    }

    @Override
    public void setActionbarTitle(String title, int position) {
        if (title == null) {
            return;
        }

        if (position == TabsPagerAdapter.TabBookshelf) {
            bookshelfTitle = title;

            if (position == mPosition) {
                actionBar.setTitle(bookshelfTitle);

                // The bookshelf shows the up arrow for folder, guide or detail titles and hides it
                // for the root title. Any other title shows it only while the support fragment
                // manager has back stack entries.
                if (bookshelfTitle.contains(MainActivity.this.getString(R.string.Folder)) ||
                        bookshelfTitle.contains(MainActivity.this.getString(R.string.Guide))) {
                    actionBar.setDisplayHomeAsUpEnabled(true);

                } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.detail))) {
                    actionBar.setDisplayHomeAsUpEnabled(true);

                } else if (bookshelfTitle.contains(MainActivity.this.getString(R.string.book_shelf))) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    if (fragmentManager != null && fragmentManager.getBackStackEntryCount() > 0) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }

                }
                setBookshelfHelpScreen();
            }
        }
        if (position == TabsPagerAdapter.TabGetBooks) {
            getbooksTitle = title;

            if (position == mPosition) {
                actionBar.setTitle(title);

                // Get books tests the root text with contains, so a title such as "Get Books:
                // Results" still hides the up arrow. Settings, below, needs an exact match.
                if (title.contains(getString(R.string.get_book))) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        if (position == TabsPagerAdapter.TabSettings) {
            settingsTitle = title;

            if (position == mPosition) {
                actionBar.setTitle(title);

                if (title.equals(getString(R.string.setting))) {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Id 0 is the item id that setMoreActions gives to every dynamic action, so on the
            // bookshelf tab these go to the bookshelf fragment, which decides the result.
            case 0:
                // Items added through setMoreActions
                if (mPosition == TabsPagerAdapter.TabBookshelf) {
                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    if (bookshelfFragment != null) {
                        return bookshelfFragment.onOptionsItemSelected(item);
                    }
                }
                break;
            // Folder actions and refresh are handled only on the bookshelf tab, and are then
            // always reported as consumed.
            case R.id.menu_createfolder:
            case R.id.menu_rename:
            case R.id.menu_delete:
            case R.id.menu_moveto:
            case R.id.refresh:

                if (mPosition == TabsPagerAdapter.TabBookshelf) {
                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    if (bookshelfFragment != null) {
                        bookshelfFragment.onOptionsItemSelected(item);
                        return true;
                    }
                }
                break;
            case R.id.recentlyReadButton:

                PlayFragment playFragment = (PlayFragment) getSupportFragmentManager()
                        .findFragmentByTag(playFragmentTag);

                if (playFragment != null) {
                    playFragment.RecentlyRead();
                    return true;
                }
                break;
            // Marks the coming navigation as a sub-activity first, so the next onResume keeps the
            // tab's state. The bookshelf tab may handle help itself; otherwise the help activity
            // is started.
            case R.id.help:
                setPlayFragmentGotoSubActivity();

                if (mPosition == TabsPagerAdapter.TabBookshelf) {
                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    if (bookshelfFragment != null) {
                        return bookshelfFragment.onOptionsItemSelected(item);
                    }
                }

                Intent intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                return true;
            // The toolbar up arrow acts as a back press on the current tab's fragment. The
            // settings branch falls through to break, so it returns false after the fragment
            // handles it.
            case android.R.id.home:
                if (mPosition == TabsPagerAdapter.TabBookshelf) {
                    BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                            .findFragmentByTag(bookshelfFragmentTag);

                    bookshelfFragment.onBackPressed();
                    return true;
                } else if (mPosition == TabsPagerAdapter.TabGetBooks) {
                    GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                            .findFragmentByTag(getbooksFragmentTag);

                    getBooksFragment.onBackPressed();
                    return true;
                } else if (mPosition == TabsPagerAdapter.TabSettings) {
                    SettingsFragment settingsFragment = (SettingsFragment) getSupportFragmentManager()
                            .findFragmentByTag(settingsFragmentTag);

                    settingsFragment.onBackPressed();
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookshelf_book_options, menu);
        // Only the UI_MODE_NIGHT bits are compared, because uiMode also carries the device type
        // bits.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            menu.findItem(R.id.recentlyReadButton).setIcon(R.drawable.btn_recentlyread_44d);
            menu.findItem(R.id.addButton).setIcon(R.drawable.btn_subscribe_44d);
            menu.findItem(R.id.deleteButton).setIcon(R.drawable.btn_unsubscribe_44d);
        }

        showOptionsMenu();

        return super.onCreateOptionsMenu(menu);
    }

    public void showOptionsMenu() {
        // Uses the pager's current item rather than mPosition.
        showOrHideOptions(mViewPager2.getCurrentItem());
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu. Help is shown and refresh hidden
     * by default, and the pages below override this. Pages 0, 1 and 3 are compared as literal
     * numbers.
     */
    public void showOrHideOptions(int pageNumber) {
        if (menu == null) {
            return;
        }

        menu.findItem(R.id.help).setVisible(true);
        menu.findItem(R.id.refresh).setVisible(false);

        if (pageNumber == 0) {
            BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                    .findFragmentByTag(bookshelfFragmentTag);

            String actionBarTitle = actionBar.getTitle().toString();
            boolean isBookshelfAtRootLevel = true;

            if (bookshelfFragment != null) {
                isBookshelfAtRootLevel = bookshelfFragment.isItAtRootLevel();
            }

            // Detail item groups stay only while the action bar title is exactly the detail text;
            // on every other screen they are removed.
            if (!actionBarTitle.equals(getString(R.string.detail))) {
                menu.removeGroup(optionDetailsGroupId);
                menu.removeGroup(optionBookInfoDetailsGroupId);
            }

            // At the bookshelf root, or on a guide title, the folder actions are hidden. A guide
            // title also swaps help for refresh.
            if (isBookshelfAtRootLevel || actionBarTitle.contains(MainActivity.this.getString(R.string.Guide))) {
                menu.findItem(R.id.menu_createfolder).setVisible(false);
                menu.findItem(R.id.menu_rename).setVisible(false);
                menu.findItem(R.id.menu_delete).setVisible(false);
                menu.findItem(R.id.menu_moveto).setVisible(false);

                if (actionBarTitle.contains(MainActivity.this.getString(R.string.Guide))) {
                    menu.findItem(R.id.help).setVisible(false);
                    menu.findItem(R.id.refresh).setVisible(true);
                }
            } else {
                // Below the root, folder actions stay hidden while a get-and-show fragment is open
                // or the title is detail, where the bookshelf fragment adds its own items.
                // Otherwise all four are shown.
                if (bookshelfFragment.checkGetAndShowBooksFragment()) {
                    menu.findItem(R.id.menu_createfolder).setVisible(false);
                    menu.findItem(R.id.menu_rename).setVisible(false);
                    menu.findItem(R.id.menu_delete).setVisible(false);
                    menu.findItem(R.id.menu_moveto).setVisible(false);
                } else if (actionBarTitle.equals(MainActivity.this.getString(R.string.detail))) {
                    menu.findItem(R.id.menu_createfolder).setVisible(false);
                    menu.findItem(R.id.menu_rename).setVisible(false);
                    menu.findItem(R.id.menu_delete).setVisible(false);
                    menu.findItem(R.id.menu_moveto).setVisible(false);

                    bookshelfFragment.onCreateOptionsMenu(menu);
                } else {
                    menu.findItem(R.id.menu_createfolder).setVisible(true);
                    menu.findItem(R.id.menu_rename).setVisible(true);
                    menu.findItem(R.id.menu_delete).setVisible(true);
                    menu.findItem(R.id.menu_moveto).setVisible(true);
                }
            }
        } else if (pageNumber == 1) {
            String getBooksActionBarTitle = actionBar.getTitle().toString();
            if (!getBooksActionBarTitle.equals(getString(R.string.detail))) {
                menu.removeGroup(optionDetailsGroupId);
                menu.removeGroup(optionBookInfoDetailsGroupId);
            }

            menu.findItem(R.id.menu_createfolder).setVisible(false);
            menu.findItem(R.id.menu_rename).setVisible(false);
            // On page 1, delete keeps its inflated visibility only when the title contains "Wish
            // list"; the other folder actions are always hidden.
            if (!getBooksActionBarTitle.contains("Wish list")) {
                menu.findItem(R.id.menu_delete).setVisible(false);
            }
            menu.findItem(R.id.menu_moveto).setVisible(false);
        } else {
            menu.removeGroup(optionDetailsGroupId);
            menu.removeGroup(optionBookInfoDetailsGroupId);

            menu.findItem(R.id.menu_createfolder).setVisible(false);
            menu.findItem(R.id.menu_rename).setVisible(false);
            menu.findItem(R.id.menu_delete).setVisible(false);
            menu.findItem(R.id.menu_moveto).setVisible(false);
        }

        // The recently read button is visible only on page 3, and hidden on every other page.
        if (pageNumber == 3) {
            menu.findItem(R.id.recentlyReadButton).setVisible(true);
            return;
        }

        menu.findItem(R.id.recentlyReadButton).setVisible(false);
    }

    @Override
    public void viewRefreshed() {
        showOptionsMenu();
    }

    @Override
    public void onBookDeleted() {
        if (userActivityService.getCurrentReadingBook() == null) {
            PlayFragment playFragment = (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);

            if (playFragment != null) {
                if (playFragment.isPlaying()) {
                    playFragment.playPause(true);
                }

                playFragment.hidePlayScreen();
            }
        }
    }

    /**
     * Turns swipe paging on or off; setCurrentItem still changes pages from code while it is off.
     */
    public void enablePaging(boolean enable) {
        mViewPager2.setUserInputEnabled(enable);
    }

    /**
     * Creates the media session that receives hardware and headset media keys. It starts active,
     * in the stopped state with an unknown position and speed 0, and lists play, next and previous
     * as supported actions.
     */
    void createMediaSession() {
        mediaSession = new MediaSessionCompat(this, "BARD_Mobile");

        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                .setState(PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
                .build();
        mediaSession.setPlaybackState(state);
        mediaSession.setActive(true);
        mediaSession.setMediaButtonReceiver(null);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Set by every media button event. On API 33 and above, the next transport callback
            // (play, pause, stop, skip) sees the flag, clears it and returns, so a key already
            // handled in onMediaButtonEvent is not acted on a second time.
            boolean isMediaButtonEvent = false;

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                KeyEvent keyEvent;
                // The typed getParcelableExtra overload exists only from API 33; older devices use
                // the deprecated untyped read.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
                } else {
                    keyEvent = getKeyEventBeforeS(mediaButtonEvent);
                }
                final int keyAction = keyEvent.getAction();
                isMediaButtonEvent = true;
                log.debug("onMediaButtonEvent called with KeyEvent: " + keyEvent.toString());
                final PlayFragment playFragment =
                        (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);
                if (playFragment != null && playFragment.mAudioPlayerControl() != null) {
                    // Only key-up events act, so one press gives one action. Key-down events and
                    // keys with no case fall through to return false.
                    if (keyAction == KeyEvent.ACTION_UP) {
                        int keyCode = keyEvent.getKeyCode();
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                // For each handled key, a beep plays if the preference allows it
                                // (default on), then pending held actions are stopped, then the
                                // key's action runs. The stop key is consumed with no action.
                                if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                                    playFragment.playBeep();
                                }
                                playFragment.stopAnyPendingHeldActions(true);
                                playFragment.playPause(false);
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                                    playFragment.playBeep();
                                }
                                playFragment.stopAnyPendingHeldActions(true);
                                playFragment.mAudioPlayerControlNext();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                                    playFragment.playBeep();
                                }
                                playFragment.stopAnyPendingHeldActions(true);
                                playFragment.mAudioPlayerControlPrevious();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_REWIND:
                                if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                                    playFragment.playBeep();
                                }
                                playFragment.stopAnyPendingHeldActions(true);
                                playFragment.rewind();
                                return true;
                            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                                if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                                    playFragment.playBeep();
                                }
                                playFragment.stopAnyPendingHeldActions(true);
                                playFragment.fastForward();
                                return true;
                        }
                    }
                }
                return false;
            }

            // Transport callbacks act only on API 33 and above; on older versions only the super
            // call runs. Each one repeats the beep, stop-held-actions, then act steps of the
            // matching media key.
            @Override
            public void onPause() {
                super.onPause();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (isMediaButtonEvent) {
                        isMediaButtonEvent = false;
                        return;
                    }
                    final PlayFragment playFragment =
                            (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);
                    if (playFragment != null && playFragment.mAudioPlayerControl() != null) {
                        if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                            playFragment.playBeep();
                        }
                        playFragment.stopAnyPendingHeldActions(true);
                        playFragment.playPause(false);
                    }
                }
            }

            @Override
            public void onPlay() {
                super.onPlay();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (isMediaButtonEvent) {
                        isMediaButtonEvent = false;
                        return;
                    }
                    final PlayFragment playFragment =
                            (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);
                    if (playFragment != null && playFragment.mAudioPlayerControl() != null) {
                        if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                            playFragment.playBeep();
                        }
                        playFragment.stopAnyPendingHeldActions(true);
                        playFragment.playPause(false);
                    }
                }
            }

            @Override
            public void onStop() {
                // Same as onPause and onPlay, except that playPause is called with true.
                super.onStop();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (isMediaButtonEvent) {
                        isMediaButtonEvent = false;
                        return;
                    }
                    final PlayFragment playFragment =
                            (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);
                    if (playFragment != null && playFragment.mAudioPlayerControl() != null) {
                        if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                            playFragment.playBeep();
                        }
                        playFragment.stopAnyPendingHeldActions(true);
                        playFragment.playPause(true);
                    }
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (isMediaButtonEvent) {
                        isMediaButtonEvent = false;
                        return;
                    }
                    final PlayFragment playFragment =
                            (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);
                    if (playFragment != null && playFragment.mAudioPlayerControl() != null) {
                        if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                            playFragment.playBeep();
                        }
                        playFragment.stopAnyPendingHeldActions(true);
                        playFragment.mAudioPlayerControlPrevious();
                    }
                }
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (isMediaButtonEvent) {
                        isMediaButtonEvent = false;
                        return;
                    }
                    final PlayFragment playFragment =
                            (PlayFragment) getSupportFragmentManager().findFragmentByTag(playFragmentTag);
                    if (playFragment != null && playFragment.mAudioPlayerControl() != null) {
                        if (PreferenceConnector.readBoolean(getApplicationContext(), "beep_value", true)) {
                            playFragment.playBeep();
                        }
                        playFragment.stopAnyPendingHeldActions(true);
                        playFragment.mAudioPlayerControlNext();
                    }
                }
            }
        });
    }

    /**
     * Deprecated since API 33
     */
    private KeyEvent getKeyEventBeforeS(Intent mediaButtonEvent) {
        // Untyped read of the key event extra, used below API 33; the generic return is inferred
        // as KeyEvent.
        return mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
    }

    @Override
    public MediaSessionCompat getMediaSession() {
        return this.mediaSession;
    }

    @Override
    public void encryptExistingContents(String aesKey) {
        AppUtils.EncryptExistingContent(this, aesKey);
    }


    @Override
    public void setMoreActions(int actionItemsGroupId, String[] actionItems) {
        menu.removeGroup(actionItemsGroupId);
        int index = 0;
        if (actionItems != null && actionItems.length > 0) {
            index = actionItemsGroupId;
            for (String actionItem : actionItems) {
                menu.add(actionItemsGroupId, 0, index++, actionItem);
            }
        }
    }

    @Override
    public int getContainerViewID() {
        int containerId = -1;
        switch (mPosition) {
            case TabsPagerAdapter.TabBookshelf:
                containerId = R.id.bookshelf_fragment;
                break;
            case TabsPagerAdapter.TabGetBooks:
                containerId = R.id.get_books_fragment;
                break;
            case TabsPagerAdapter.TabSettings:
                break;
            case TabsPagerAdapter.TabNowReading:
                break;

        }
        return containerId;
    }

    @Override
    public void getAndShowBooksFragmentOnBackPressed() {
        if (mPosition == TabsPagerAdapter.TabBookshelf) {
            BookshelfFragment bookshelfFragment = (BookshelfFragment) getSupportFragmentManager()
                    .findFragmentByTag(bookshelfFragmentTag);

            bookshelfFragment.onBackPressed();
        }
        if (mPosition == TabsPagerAdapter.TabGetBooks) {
            GetBooksFragment getBooksFragment = (GetBooksFragment) getSupportFragmentManager()
                    .findFragmentByTag(getbooksFragmentTag);

            getBooksFragment.onBackPressed();
        }
    }

    /**
     * To set current Tab item from fragments
     */
    @Override
    public void setCurrentTabItem(int position) {
        // When the position changes, the pager is first set to the recorded tab and then to the
        // new one. mPosition is assigned directly so it is correct before onPageSelected runs.
        if (position != mPosition) {
            mViewPager2.setCurrentItem(mPosition);
        }
        mViewPager2.setCurrentItem(position);
        mPosition = position;
    }

    /**
     * True from onConfigurationChanged until its 50 ms runnable finishes; focusOnPageItems skips
     * its delayed unfocus while this is set.
     */
    private Boolean configurationChanged = false;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configurationChanged = true;
        final int currentHeight = mViewPager2.getHeight();
        final int currentWidth = mViewPager2.getWidth();
        final Boolean currentPortrait = (currentWidth < currentHeight);
        final Boolean newPortrait = (newConfig.screenWidthDp < newConfig.screenHeightDp);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                final int width = mViewPager2.getWidth();
                if (currentPortrait != newPortrait) {
                    try {
                        ViewGroup recyclerGridView = (ViewGroup) mViewPager2.getChildAt(0);
                        Rect rectRecycler = new Rect();
                        recyclerGridView.getChildAt(mPosition).getLocalVisibleRect(rectRecycler);
                        int dragBy = rectRecycler.left;
                        if (rectRecycler.left == 0) {
                            // A rect with left 0 is a partly visible page. For example, a width of
                            // 1000 and a visible width of 400 give dragBy = -(1000-400) = -600.
                            dragBy = -(width - rectRecycler.width());
                        }
                        // When both edges are negative, the sign of the offset is flipped so that
                        // the drag moves the other way.
                        if (rectRecycler.left < 0 && rectRecycler.right < 0) {
                            dragBy = -dragBy;
                        }
                        if (dragBy != 0) {
                            mViewPager2.beginFakeDrag();
                            mViewPager2.fakeDragBy(dragBy);
                            mViewPager2.endFakeDrag();
                        }
                    } catch (Exception ex) {
                    }
                }
                configurationChanged = false;
            }
        }, 50);
    }

    /**
     * Scans one path at a time with the platform media scanner. scan returns at once while a
     * connection is open, onMediaScannerConnected starts the scan with a null MIME type, and
     * onScanCompleted disconnects and clears the connection so that a new scan can start.
     */
    private class MediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient
    {
        private MediaScannerConnection msConnection;
        private String scanPath;

        public void scan(Context context, String path)
        {
            if (msConnection != null)
                return;

            scanPath = path;
            msConnection = new MediaScannerConnection(context, this);
            msConnection.connect();
        }

        @Override
        public void onMediaScannerConnected()
        {
            msConnection.scanFile(scanPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri)
        {
            msConnection.disconnect();
            msConnection = null;
        }

        public void MediaScannerConnectionClient()
        {
        }
    };

    /**
     * Marks both the play fragment and this activity as going to a sub-activity, so that their
     * next resume keeps the current state.
     */
    private void setPlayFragmentGotoSubActivity() {

        PlayFragment playFragment = (PlayFragment) getSupportFragmentManager()
                .findFragmentByTag(playFragmentTag);

        if (playFragment != null) {
            playFragment.setPlayFragmentGotoSubActivity();
        }

        gotoSubActivity = true;
    }

    /**
     * Set before sub-activities such as help are launched; onResume reads it and then clears it.
     */
    private boolean gotoSubActivity = false;

    @Override
    public void setGotoSubActivity() {
        gotoSubActivity = true;
    }
}
