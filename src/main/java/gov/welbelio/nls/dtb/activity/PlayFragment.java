/*
 * Hosts the Now Reading tab and swaps an audio or braille child player into it for the book chosen
 * as the current reading book. The host activity supplies an ActivityCallback, and onViewCreated
 * feeds the stored current book into setBookInfoData. That method resolves the format through
 * BookshelfService, and showPlayScreen then clears the back stack and commits a PlayAudioFragment
 * or PlayBrailleFragment. A non-empty back stack is the signal, read by onResume and
 * onConfigurationChanged, that a child player is on screen. Most public playback calls do nothing
 * unless the format is audio and an audio child exists; a few also reach the braille child. The
 * static runningActivities map lets other code ask whether a book is open and which one.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.NavHolder;

import java.util.HashMap;
import java.util.Timer;

/**
 * Also acts as a TextToSpeech init listener, but onInit does nothing.
 */
public class PlayFragment extends Fragment implements TextToSpeech.OnInitListener {
    protected String mBookId = null;
    protected String mBookFormat = null;
    private Boolean autoPlay;
    public static final Log4jHelper log = Log4jHelper.getLog4JLogger(PlayFragment.class.getSimpleName());
    private SettingUpdateReceiver settingUpdateReceiver = null;
    /**
     * Static and set from the application context in onStart; the receiver, the activity launch
     * and onViewCreated's service lookup all use it.
     */
    private static Context mContext;
    private static final String ARG_PARAM1 = "param1";
    /**
     * Maps a book id to the fragment showing it. Entries are added in setBookInfoData and removed
     * in hidePlayScreen and onDestroy.
     */
    private static HashMap<String, PlayFragment> runningActivities = new HashMap<String, PlayFragment>();
    /**
     * Help screen id for the current mode, kept equal to HelpScreen.CURRENT_SCREEN_ID:
     * "now_reading_help" for audio and "now_reading_braille_help" for braille.
     */
    public static String CURRENT_SCREEN_ID = "now_reading_help";
    private PlayAudioFragment mPlayAudioFragment = null;
    private PlayBrailleFragment mPlayBrailleFragment = null;
    ActivityCallback mCallback;
    private static final int RECENTLY_READ_REQUEST_CODE = 23;
    protected UserActivityService mUserActivityService;
    /**
     * Static copy of this fragment's tag, which is also passed to the host in onCreateView.
     */
    public static String playFragmentTag;
    /**
     * True only between a state-restoring onCreate and the next onStart. While it is set,
     * setBookInfoData records the book but leaves showing it to onStart.
     */
    private Boolean restart = false;

    public PlayFragment() {
    }

    /**
     * Puts the book id in the arguments under ARG_PARAM1, and onCreate copies it into mBookId.
     */
    public static PlayFragment newInstance(String param1) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host must implement ActivityCallback; if it does not, attaching fails with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback=(ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement GetBookSelectedListener");
        }
    }

    /**
     * A non-null saved state marks this creation as a restore, which delays showPlayScreen until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            restart = true;
        }
        if (getArguments() != null) {
            mBookId = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * With a child player on the back stack the child keeps the screen, so only the placeholder
     * layout is rebuilt for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mPlayAudioFragment != null || mPlayBrailleFragment != null) {
            FragmentManager mFragMan = getParentFragmentManager();
            if (mFragMan != null) {
                int mFragments = mFragMan.getBackStackEntryCount();
                if (mFragments > 0) {
                    return;
                }
            }
        }
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    @Override
    public void onResume() {
        super.onResume();
        // commit writes "viewPage" to the "DataStore" preferences synchronously before the tab is
        // selected.
        getContext().getSharedPreferences("DataStore",
                0).edit().putString("viewPage", "playFragment").commit();
        mCallback.setCurrentTabItem(TabsPagerAdapter.TabNowReading);
        // With a child on the back stack, the resume is forwarded to that child, and only if its
        // own isResumed flag is set. The audio child also gets parentResume set first. Otherwise
        // the placeholder is rebuilt so the contrast colours are current.
        if (mPlayAudioFragment != null || mPlayBrailleFragment != null) {
            FragmentManager mFragMan = getParentFragmentManager();
            if (mFragMan != null) {
                int mFragments = mFragMan.getBackStackEntryCount();
                if (mFragments > 0) {
                    if (mPlayAudioFragment != null) {
                        if (mPlayAudioFragment.isResumed) {
                            mPlayAudioFragment.parentResume = true;
                            mPlayAudioFragment.onResume();
                        }
                    } else if (mPlayBrailleFragment.isResumed) {
                        mPlayBrailleFragment.onResume();
                    }
                    return;
                }
            }
        }
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
    }

    /**
     * Passes accessibility focus on only in audio mode with an audio child present.
     */
    public void requestAccessibilityFocus() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.requestAccessibilityFocus();
                }
            }
        }
    }

    /**
     * Unregisters the receiver added in onStart and drops this fragment from runningActivities.
     */
    @Override
    public void onDestroy() {
        if (settingUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(settingUpdateReceiver);
            settingUpdateReceiver = null;
        }
        // values().remove deletes one entry whose value is this fragment. setBookInfoData removes
        // the old entry before adding a new one, so this clears its registration.
        runningActivities.values().remove(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Registered in onStart for the local action "setting-update-broadcasted-message". It reacts
     * only to reason "contrast".
     */
    public class SettingUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            if (reason.equals("contrast")) {
                // The placeholder is rebuilt only while no child player has been created, because
                // a child player covers it.
                if (mPlayAudioFragment == null && mPlayBrailleFragment == null) {
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    populateViewForOrientation(inflater, (ViewGroup) getView());
                }
            }
        }
    }

    /**
     * Default black text on white, kept when the stored contrast name matches none of the four
     * known schemes.
     */
    private int mContrastTextColor = Color.BLACK;
    private int mContrastBackgroundColor = Color.WHITE;
    @NonNull
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        FrameLayout frameLayout = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, frameLayout);
        playFragmentTag = getTag();
        mCallback.setPlayFragmentTag(playFragmentTag);
        return frameLayout;
    }

    /**
     * Opens the current reading book without autoplay. A null or empty id leaves the "no book"
     * placeholder showing.
     */
    @Override
    public void onViewCreated(
            @NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mUserActivityService = UserActivityService.getInstance(mContext);
        BardBook book = mUserActivityService.getCurrentReadingBook();
        if (book != null && book.getBookId() != null && !book.getBookId().isEmpty()) {
            String bookId = book.getBookId();
            setBookInfoData(bookId, false);
        }
    }

    /**
     * Rebuilds the placeholder in viewGroup. It picks the text and background colours from the
     * stored contrast name and inflates play_fragment, which initViews styles.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Clearing first keeps repeated calls from stacking copies of the layout.
        viewGroup.removeAllViews();
        String cur = AppUtils.getContrast(viewGroup.getContext());
        if (cur.equals("Black & White")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_background);
        } else if (cur.equals("White & Black")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_background);
        } else if (cur.equals("Black & Yellow")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_by_background);
        } else if (cur.equals("Yellow & Black")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_background);
        }
        // attachToRoot is false, and the view is added explicitly after initViews has set its
        // colours and nowreading.
        View view = inflater.inflate(R.layout.play_fragment, viewGroup, false);
        initViews(view);
        nowreading.setVisibility(View.VISIBLE);
        viewGroup.addView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The application context is stored here for the broadcast manager and the activity launch.
     */
    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        Context context = activity.getApplicationContext();
        mContext = context;
        // On a restore, once setBookInfoData has set both id and format, the child player is
        // recreated. post defers showPlayScreen to the view's message queue, so it runs after
        // onStart returns.
        if (restart && mBookId != null && mBookFormat != null) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    showPlayScreen();
                }
            });
        }
        restart =false;

        // The null check keeps the receiver from being registered twice across repeated onStart
        // calls.
        if (settingUpdateReceiver == null) {
            settingUpdateReceiver = new SettingUpdateReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver, new IntentFilter("setting-update-broadcasted-message"));
        }
    }

    /**
     * Host-side operations this fragment calls: tab selection, tag reporting, opening a chosen
     * book, marking a sub-activity launch and exposing the media session.
     */
    public interface ActivityCallback {
        void setPlayFragmentTag(String tag);
        void onBookSelectedFromGetBooks(String bookId);
        void encryptExistingContents(String uriString);
        void setCurrentTabItem(int tab);
        void setGotoSubActivity();
        MediaSessionCompat getMediaSession();
    }

    /**
     * A null id and an id missing from the bookshelf each show a popup and return without changing
     * state.
     */
    public void setBookInfoData(
            String bookId, boolean autoPlay) {
        if (bookId == null) {
            AppUtils.showPopupMessage( getActivity().getApplicationContext() ,
                    null,
                    getString(R.string.No_book_id_supplied),
                    false);
            return;
        }
        // Asking again for the book already held does not rebuild the screen. An audio book is
        // only passed to the audio child again with the new autoPlay value.
        if (mBookId != null && bookId.equals(mBookId)) {
            if (mBookFormat != null) {
                if (mBookFormat.equalsIgnoreCase("audio")) {
                    mPlayAudioFragment.setBookInfoData(mBookId, autoPlay);
                }
            }
            return;
        }
        BookshelfService bookshelfservice = BookshelfService.getInstance(getActivity());
        BookshelfItem bsitem = bookshelfservice.getBook(bookId);
        if (bsitem == null) {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(),
                    null,
                    getString(R.string.Failed_to_retrieve_item),
                    false);
            return;
        }

        // Re-keys this fragment under the new id, so the old id stops counting as open.
        runningActivities.values().remove(this);
        mBookId = bookId;
        runningActivities.put(mBookId, this);
        mBookFormat = bsitem.getBookFormat();
        this.autoPlay = autoPlay;
        // During a restore the screen is shown later by onStart instead of here.
        if (!restart) {
            showPlayScreen();
        }
    }

    /**
     * Pops one back-stack entry, which removes the child player, then shows the "no book" text and
     * clears the book id, format and running entry.
     */
    public void hidePlayScreen() {
        FragmentManager fm = getParentFragmentManager();
        if (fm != null) {
            int bc = fm.getBackStackEntryCount();
            if (bc > 0) {
                fm.popBackStack();
            }
        }
        if (getView() != null) {
            TextView noBookAvailableToPlay = getView().findViewById(R.id.no_book_available_to_play);
            noBookAvailableToPlay.setVisibility(View.VISIBLE);
        }
        runningActivities.values().remove(this);
        mBookId = null;
        mBookFormat = null;
    }

    public void showPlayScreen() {
        // Any previous audio child is stopped if it is playing and then dropped. This happens even
        // when the new format is neither audio nor braille; in that case nothing new is shown.
        if (mPlayAudioFragment != null) {
            if (mPlayAudioFragment.isPlaying) {
                mPlayAudioFragment.stop();
                Thread.yield();
            }
            mPlayAudioFragment = null;
        }

        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (getView() != null) {
                    TextView noBookAvailableToPlay = getView().findViewById(R.id.no_book_available_to_play);
                    noBookAvailableToPlay.setVisibility(View.GONE);
                }
                FragmentManager fm = getParentFragmentManager();
                if (fm != null) {
                    int bc = fm.getBackStackEntryCount();
                    // popBackStack is asynchronous and is queued once per existing entry, so the
                    // new transaction below lands on an empty stack. The first exception stops the
                    // loop.
                    for (int i = 0; i < bc; i++) {
                        try {
                            fm.popBackStack();
                        } catch (Exception e) {
                            break;
                        }
                    }

                    CURRENT_SCREEN_ID = "now_reading_help";
                    HelpScreen.CURRENT_SCREEN_ID = "now_reading_help";
                    mPlayAudioFragment = PlayAudioFragment.newInstance(mBookId, autoPlay);
                    mPlayBrailleFragment = null;
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.play_fragmentXXXX, mPlayAudioFragment);
                    // Adding to the back stack gives a count above zero, which onResume and
                    // onConfigurationChanged read as "child player showing".
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        }

        // Same steps as the audio branch, but it uses the braille help id and clears the audio
        // child.
        if (mBookFormat != null && mBookFormat.equalsIgnoreCase("braille")) {
            if (getView() != null) {
                TextView noBookAvailableToPlay = getView().findViewById(R.id.no_book_available_to_play);
                noBookAvailableToPlay.setVisibility(View.GONE);
            }
            FragmentManager fm = getParentFragmentManager();
            if (fm != null) {
                int bc = fm.getBackStackEntryCount();
                for (int i = 0; i < bc; i++) {
                    try {
                        fm.popBackStack();
                    } catch (Exception e) {
                        break;
                    }
                }

                CURRENT_SCREEN_ID = "now_reading_braille_help";
                HelpScreen.CURRENT_SCREEN_ID = "now_reading_braille_help";
                mPlayAudioFragment = null;
                mPlayBrailleFragment = PlayBrailleFragment.newInstance(mBookId);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.play_fragmentXXXX, mPlayBrailleFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        }
    }

    RelativeLayout nowreading = null;

    /**
     * Stores the now_reading container for populateViewForOrientation and applies the current
     * contrast colours to it and to the "no book" text.
     */
    public void initViews(View view) {
        nowreading = (RelativeLayout) view.findViewById(R.id.now_reading);
        nowreading.setBackgroundColor(mContrastBackgroundColor);
        TextView mTxtViewReadingNow = (TextView) view.findViewById(R.id.no_book_available_to_play);
        mTxtViewReadingNow.setTextColor(mContrastTextColor);
        mTxtViewReadingNow.setBackgroundColor(mContrastBackgroundColor);
    }

    /**
     * This and the following transport methods do nothing unless the format is audio, compared
     * case-insensitively, and an audio child exists.
     */
    public void cancelAllOnTouchTimers() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.cancelAllOnTouchTimers();
                }

            }
        }
    }

    public void rewind() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.rewind();
                }

            }
        }
    }

    public void playPause(boolean fromInterruption) {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.playPause(fromInterruption);
                }

            }
        }
    }

    public void fastForward() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.fastForward();
                }

            }
        }
    }

    /**
     * Beeps unless "beep_value" in PreferenceConnector's file is false; a missing key counts as
     * on.
     */
    public void playBeep() {
        boolean isBeepsOn = PreferenceConnector.readBoolean(getActivity(),
                "beep_value", true);
        if (isBeepsOn)
            AudioPlayerControl.beep();
    }

    /**
     * The double beep does not check the beep setting.
     */
    public void playDoubleBeep() {
        AudioPlayerControl.doubleBeep();
    }

    /**
     * True when any fragment has a book registered; every entry is logged at debug level first.
     */
    public static boolean isRunning() {
        log.debug("inforunningActivities.size()= " + runningActivities.size());
        for (PlayFragment playFragment : runningActivities.values()) {
            log.debug("info" + playFragment);
        }

        if (runningActivities.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the first key in HashMap iteration order, or null when none is registered. With
     * several entries that order is unspecified.
     */
    public static String getPlayingBookId() {
        for (String key : runningActivities.keySet()) {
            return key;
        }
        return null;
    }

    public static void stopPlayingBookId(String bookId) {
        PlayAudioFragment.stopPlayingBookId(bookId);
    }

    public void stopAnyPendingHeldActions(boolean fromInterruption) {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.stopAnyPendingHeldActions(fromInterruption);
                }
            }
        }
    }

    /**
     * With a known format this delegates to the matching child. With no book open it launches
     * RecentlyReadActivity and records request code 23, so the result callback knows the source.
     */
    public void RecentlyRead() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    mPlayAudioFragment.RecentlyRead();
                }
            } else if (mBookFormat.equalsIgnoreCase("braille")) {
                if (mPlayBrailleFragment != null) {
                    mPlayBrailleFragment.RecentlyRead();
                }
            }
        } else {
            Intent intent = new Intent(mContext, RecentlyReadActivity.class);
            // setFlags replaces any flags on the intent with FLAG_ACTIVITY_CLEAR_TASK alone.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            navigationRequestCode = RECENTLY_READ_REQUEST_CODE;
            startActivityForResult.launch(intent);
            mCallback.setGotoSubActivity();
        }
    }

    public int navigationRequestCode;
    /**
     * Registered as a field initializer, which satisfies the framework rule that result launchers
     * be registered before the fragment is created. The launcher has no request codes, so the
     * saved navigationRequestCode is passed in instead.
     */
    ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent intent = result.getData();
                    {
                        RecentlyReadOnActivityResult( navigationRequestCode, result.getResultCode(), intent);
                    }
                }
            });

    /**
     * Acts only on RESULT_OK with code 23 and a non-null intent. It stores the chosen book's id,
     * format and title as the current reading book, then asks the host to open that id.
     */
    public void RecentlyReadOnActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        getActivity();
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RECENTLY_READ_REQUEST_CODE && intent != null) {
                Bundle b = intent.getExtras();
               String bookId = b.getString("PLAY_BRAIILE_RECENTLY_READ_BOOK_ID");
                String bookFormat = b.getString("PLAY_BRAIILE_RECENTLY_READ_BOOK_TYPE");
                String bookTitle = b.getString("PLAY_BRAIILE_RECENTLY_READ_BOOK_FORMAT");
                mUserActivityService.updateCurrentReadingBook(bookId, bookFormat, bookTitle);
                mCallback.onBookSelectedFromGetBooks(bookId);
            }
        }
    }

    /**
     * Asks the child that matches the format; false when there is no format or no matching child.
     */
    public boolean RecentlyReadInvalidArea(int x, int y) {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    return mPlayAudioFragment.RecentlyReadInvalidArea(x, y);
                }
            }
            if (mBookFormat.equalsIgnoreCase("braille")) {
                if (mPlayBrailleFragment != null) {
                    return mPlayBrailleFragment.RecentlyReadInvalidArea(x, y);
                }
            }
        }
        return false;
    }

    /**
     * Reads the audio child's isPlaying field; braille mode and no child both give false.
     */
    public boolean isPlaying() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    return mPlayAudioFragment.isPlaying;

                }
            }
        }
        return false;
    }

    /**
     * Returns PlayAudioFragment's static player control, but only while an audio child exists;
     * otherwise null.
     */
    public AudioPlayerControl mAudioPlayerControl() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    return PlayAudioFragment.mAudioPlayerControl;
                }
            }
        }
        return null;
    }

    /**
     * Steps forward at the audio child's user-selected navigation level. The next two functions
     * return null outside audio mode; this one passes true as next's second argument.
     */
    public NavHolder mAudioPlayerControlNext() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    return PlayAudioFragment.mAudioPlayerControl.next(mPlayAudioFragment.getUserSelectedLevel(), true);
                }
            }
        }
        return null;
    }

    public NavHolder mAudioPlayerControlPrevious() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    return PlayAudioFragment.mAudioPlayerControl.previous(mPlayAudioFragment.getUserSelectedLevel());
                }
            }
        }
        return null;
    }

    public Timer timer() {
        if (mBookFormat != null) {
            if (mBookFormat.equalsIgnoreCase("audio")) {
                if (mPlayAudioFragment != null) {
                    return PlayAudioFragment.timer;
                }
            }
        }
        return null;
    }

    /**
     * Sets the flag and cancels PlayAudioFragment's static timer only when that timer exists; with
     * no timer the flag is left unchanged.
     */
    public static void isProgressRequestStillGood(boolean value) {
        if (PlayAudioFragment.timer != null) {
            PlayAudioFragment.isProgressRequestStillGood = value;
            PlayAudioFragment.timer.cancel();
        }
    }

    public void setPlayFragmentGotoSubActivity() {
        if (mPlayAudioFragment != null) {
            mPlayAudioFragment.setPlayFragmentGotoSubActivity();
        }
    }

    /**
     * Pauses first if playing, since playPause(false) toggles, then stops the shared player
     * control and the audio child's notification.
     */
    public void stopAudioPlayerControl() {
        if (mPlayAudioFragment != null) {
            if (mPlayAudioFragment.isPlaying) {
                mPlayAudioFragment.playPause(false);
            }
            PlayAudioFragment.mAudioPlayerControl.stopAudioPlayerControl();
            mPlayAudioFragment.stopNotification();
        }
    }

    @Override
    public void onInit(int status) {

    }
}
