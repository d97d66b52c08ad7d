/*
 * Shows a braille book as a scrolling list with one row per braille line. The user moves through
 * it by page, volume, bookmark, search match or line, using buttons, a hidden shortcut text field
 * that turns typed letters into commands, and an optional autoscroll timer. The lifecycle
 * callbacks build the views and pick the book from the fragment argument or the service's current
 * reading book. On resume, a background task loads the book into two parallel lists, row text and
 * volume/page/line/bookmark data, and can reflow them to the display length. The navigation
 * methods move the shared index mBraillePlayerLine into those lists, refresh the position labels
 * and save the reading position, so the lists must be loaded first.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import gov.welbelio.nls.dtb.Constants;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.exception.DTBFileNotFoundException;
import gov.welbelio.nls.dtb.exception.DTBFileReadException;
import gov.welbelio.nls.dtb.exception.DTBInvalidBookVolumeException;
import gov.welbelio.nls.dtb.helper.BrailleBookHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.BrailleBookVolume;
import gov.welbelio.nls.dtb.model.BrailleBookmark;
import gov.welbelio.nls.dtb.model.BrailleLine;
import gov.welbelio.nls.dtb.model.BraillePage;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements OnInitListener so the TextToSpeech created in initViews calls onInit on this fragment
 * once the speech engine is ready.
 */
public class PlayBrailleFragment extends Fragment implements TextToSpeech.OnInitListener {

    /**
     * RecentlyRead stores this code in navigationRequestCode before launching. The shared result
     * callback then lets only RecentlyReadOnActivityResult act on the result.
     */
    private static final int RECENTLY_READ_REQUEST_CODE = 23;

    /**
     * Static, so it is shared by all instances and keyed by book id. onDestroy removes the entry
     * for mBookId, and isRunning reports true while the map has any entry.
     */
    private static HashMap<String, PlayBrailleFragment> runningActivities = new HashMap<String, PlayBrailleFragment>();

    /**
     * Set in onAttach from the host activity. The navigation and recently-read launches call it
     * unguarded to report a sub-activity, and to hand a newly chosen book back to the host.
     */
    PlayFragment.ActivityCallback mCallback;
    private FrameLayout mRootView;
    /**
     * Static, so all instances share one value. initViews assigns the activity and onStart later
     * replaces it with the application context. The navigation intents, the beep player and the
     * local broadcast registration use whichever value was assigned last.
     */
    private static Context mContext;
    public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayBrailleFragment");

    /**
     * Indexes into BRAILLE_PLAYER_SELECT_LIST and the values braillePlayerSelect can take.
     * BraillePlayerSelect cycles through them in numeric order, and the prev/next dispatchers
     * switch on them.
     */
    static final int BRAILLE_PLAYER_SELECT_PAGE = 0;
    static final int BRAILLE_PLAYER_SELECT_VOLUME = 1;

    static final int BRAILLE_PLAYER_SELECT_BOOKMARK = 2;
    static final int BRAILLE_PLAYER_SELECT_SEARCH = 3;
    static final int BRAILLE_PLAYER_SELECT_LINE = 4;
    /**
     * Argument key under which newInstance stores the book id; onCreate reads it back into
     * mArgBookId.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * Book id from the fragment arguments. initViews opens it only while mBookId is still null, so
     * it has no effect once a book is loaded.
     */
    protected String mArgBookId = null;

    protected String mBookId;
    protected String mBookType;
    private String mBookTitle;
    protected String mBookFormat;
    TextToSpeech mTextToSpeech;
    protected UserActivityService mUserActivityService;
    /**
     * Registered in initViews on each view build. onDestroy unregisters it only when
     * isRecieverRegistered has been set.
     */
    PlayBroadcastReceiver playBroadcastReceiver = new PlayBroadcastReceiver();
    BookReadingService mBookReadingService = null;
    boolean isRecieverRegistered = false;
    boolean firstBookSelected = false;
    /**
     * Holds the configuration orientation, captured in onCreateView and again on each
     * configuration change.
     */
    private int displayMode;
    private BrailleBookHelper braillePlayerBookHelper;
    /**
     * The text and background colors default to black on white. populateViewForOrientation
     * overwrites both when the contrast preference matches one of its four named schemes. The row
     * adapter and initBrailleViews paint the views with these values.
     */
    private int mContrastTextColor = Color.BLACK;
    private int mContrastBackgroundColor = Color.WHITE;

    private static final int PLAY_BRAILLE_NAVIGATION_REQUEST_CODE = 21;
    private static final int PLAY_AUDIO_NAVIGATION_REQUEST_CODE = 22;
    /**
     * The StartActivityForResult contract carries no request code, so each launching method stores
     * one here first. The result callback passes it to both handlers, and each handler compares it
     * with its own constant.
     */
    public int navigationRequestCode;
    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. The same launcher serves both the navigation activity
     * and the recently-read activity.
     */
    ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult activityResult) {
            final Intent resultData = activityResult.getData();

            // pass the result to both handlers, each one checks the request code
            BraillePlayerNavigationOnActivityResult(navigationRequestCode, activityResult.getResultCode(), resultData);
            RecentlyReadOnActivityResult(navigationRequestCode, activityResult.getResultCode(), resultData);

        }
    });

    /**
     * Stores the book id in the arguments bundle, which the framework keeps across fragment
     * recreation; onCreate reads it back.
     */
    public static PlayBrailleFragment newInstance(String param1) {
        PlayBrailleFragment fragment = new PlayBrailleFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws a ClassCastException when the host activity does not implement
     * PlayFragment.ActivityCallback, because later code calls mCallback without a null or type
     * check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (PlayFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement GetBookSelectedListener");
        }
    }

    /**
     * firstBookSelected becomes true whenever arguments exist, even when the stored id is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mArgBookId = getArguments().getString(ARG_PARAM1);
            firstBookSelected = true;
        }

    }

    /**
     * Rebuilds the whole view tree for the new orientation, which rebinds every view field to new
     * views. For braille books it then reattaches the adapter and returns focus to the current
     * row.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        View childView = getView();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) childView);

        displayMode = this.getResources().getConfiguration()
                .orientation;
        String format = this.mBookFormat;
        if (format != null && format.equalsIgnoreCase("braille")) {

            // BraillePlayerListViewBraille02 resets the row to 0 and then restores it from the
            // saved reading position, so the row shown after rotation is the last saved one.
            BraillePlayerListViewBraille02();
            BraillePlayerEditTextShortcutFocus(500);
            BraillePlayerListViewBrailleFocus();
        }
    }

    /**
     * Rebuilds the views on every resume. It then loads the book's lines when the book or the
     * reflow settings changed, or only reattaches the adapter over the lines already in memory.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Read before populateViewForOrientation inflates a new search EditText, because the typed
        // text exists only in the old view and would otherwise be lost.
        String search_text = String.valueOf(mBraillePlayerEditTextSearch.getText());

        View childView = getView();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateViewForOrientation(inflater, (ViewGroup) childView);

        String format = this.mBookFormat;
        if (format != null && format.equalsIgnoreCase("braille")) {

            // mBraillePlayerBookChanged is set by setBookInfoData for a new id, or by
            // initBrailleViews when reflow or display length changed. Either case needs a full
            // reload and reflow of the lines.
            if (mBraillePlayerBookChanged) {

                BraillePlayerBookHelper();
                mBraillePlayerBookChanged = false;
            } else {

                if (search_text != null && search_text.length() > 0) {

                    mBraillePlayerEditTextSearch.setText(search_text);
                }
                // An exception while rebuilding the adapter is dropped, so resuming still reaches
                // the focus calls below.
                try {
                    BraillePlayerListViewBraille02();
                } catch (Exception e) {

                }
                BraillePlayerEditTextShortcutFocus(500);
                BraillePlayerListViewBrailleFocus();
            }
        }
        // Set last, after the braille views are ready; onStart clears it again.
        isResumed = true;
    }

    /**
     * Unregisters both receivers, removes this book from runningActivities and shuts down
     * text-to-speech before the superclass call. Exceptions from unregistering are caught, so the
     * remaining cleanup still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (playBroadcastReceiver != null && isRecieverRegistered) {
                getActivity().unregisterReceiver(playBroadcastReceiver);
            }
            if (settingUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(settingUpdateReceiver);
                // Nulled so that onStart, which registers only when this field is null, would
                // register a fresh receiver.
                settingUpdateReceiver = null;
            }
        } catch (Exception e) {
        }

        try {
            if (runningActivities != null) {

                runningActivities.remove(mBookId);
            }
        } catch (Exception e) {
            log.error("onDestroy(), failed - " + e.getMessage(), e);
        }

        if (mTextToSpeech != null) {
            mTextToSpeech.shutdown();
        }

        super.onDestroy();
    }

    /**
     * Saves the reading position only when a scroll moved the row without saving it yet. It also
     * cancels the autoscroll timer, so no TimerTask runs while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        String format = this.mBookFormat;
        if (format != null && format.equalsIgnoreCase("braille")) {

            if (mBraillePlayerNeedReadingPositionUpdate
                    && format.equalsIgnoreCase("braille")) {
                BraillePlayerUpdateReadingPosition();
            }

        }

        // The timer is dropped along with the running flag; initBrailleViews starts a new timer on
        // the next view build when the autoscroll setting is On.
        if (mBraillePlayerAutoscrollTimer != null) {
            mBraillePlayerAutoscrollTimer.cancel();
            mBraillePlayerAutoscrollTimer = null;
            mBraillePlayerAutoscroll = false;
        }
    }

    /**
     * Returns an empty FrameLayout as the fixed root view. populateViewForOrientation clears and
     * refills it on rotation and contrast changes without replacing the fragment's root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        displayMode = this.getResources().getConfiguration()
                .orientation;

        FrameLayout rootView = new FrameLayout(getActivity());
        ViewGroup childView = rootView;
        populateViewForOrientation(inflater, childView);
        mRootView = rootView;

        // mContext is non-null here because initViews, run by populateViewForOrientation just
        // above, assigns it. The three raw sounds back playBeep, playDullBeep and playDoubleBeep.
        AudioPlayerControl.initBeepPlayer(mContext, R.raw.beep, R.raw.beep_dull, R.raw.double_beep);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Clears the container, resolves the contrast colors, inflates a fresh layout, binds every
     * view field to it and adds it. View state held only by the old views, such as the list
     * adapter and the search text, is gone afterwards. Callers therefore rerun
     * BraillePlayerListViewBraille02 to reattach the list.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup parentView) {
        parentView.removeAllViews();

        // Retrieve user's contrast settings
        String contrastPreference = AppUtils.getContrast(parentView.getContext());
        // The colors must be resolved before initBrailleViews runs, because it paints the views
        // with them. An unrecognized preference keeps the colors from the previous call.
        if (contrastPreference.equals("Black & White")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_bw_background);
        } else if (contrastPreference.equals("White & Black")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_wb_background);
        } else if (contrastPreference.equals("Black & Yellow")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_by_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_by_background);
        } else if (contrastPreference.equals("Yellow & Black")) {
            mContrastTextColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_text);
            mContrastBackgroundColor = ContextCompat.getColor(getContext(), R.color.contrast_yb_background);
        }

        View childView = inflater.inflate(R.layout.play_braille_fragment, parentView, false);

        // initBrailleViews binds the views before initViews runs, because initViews can call
        // setBookInfoData, which writes to the search field and the player layout.
        initBrailleViews(childView);
        initViews(childView);

        // For a known braille book the layout is shown and the title set. With no format yet the
        // layout is hidden. A non-braille format leaves the visibility the layout file gives it.
        if (mBookFormat != null) {

            String format = mBookFormat;

            {
                if (format.equalsIgnoreCase("braille")) {

                    mBraillePlayerLayout.setVisibility(View.VISIBLE);

                    if (mBookId != null) {

                        setBookInfo(false);
                    }
                }
            }
        } else {

            mBraillePlayerLayout.setVisibility(View.GONE);
        }
        parentView.addView(childView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Views labelled in onCreateView, which runs before this method, show the default English
     * strings until the next label refresh.
     */
    @Override
    public void onStart() {
        super.onStart();
        mContext = getActivity().getApplicationContext();
        isResumed = false;

        // The label lists come from Arrays.asList, which allows set but not add or remove. The
        // localized strings therefore replace the defaults in place, and labels built later read
        // the current values.
        BRAILLE_PLAYER_SELECT_LIST.set(0, getString(R.string.Page));
        BRAILLE_PLAYER_SELECT_LIST.set(1, getString(R.string.Volume));
        BRAILLE_PLAYER_SELECT_LIST.set(2, getString(R.string.bookmark));
        BRAILLE_PLAYER_SELECT_LIST.set(3, getString(R.string.Search));
        BRAILLE_PLAYER_SELECT_LIST.set(4, getString(R.string.Line));

        BRAILLE_PLAYER_TIME_PER_CHARACTER.set(0, getString(R.string.Time_CharacterCrlf));
        BRAILLE_PLAYER_TIME_PER_CHARACTER.set(1, getString(R.string._ms));

        // Register the setting update receiver
        if (settingUpdateReceiver == null) {

            // Registered only while the field is null, so repeated onStart calls do not add a
            // second receiver. It is unregistered and nulled in onDestroy.
            settingUpdateReceiver = new SettingUpdateReceiver();
            LocalBroadcastManager.getInstance(mContext).registerReceiver(settingUpdateReceiver, new IntentFilter("setting-update-broadcasted-message"));
        }
    }

    /**
     * Selects a book by id. A null id shows a message. The id already loaded only re-shows the
     * braille layout and title. A new id resets the search and the current row, reads type, format
     * and title from the bookshelf, and marks the book changed so the next onResume loads its
     * lines.
     */
    public void setBookInfoData(String bookId) {

        if (bookId == null) {
            AppUtils.showPopupMessage(getActivity().getApplicationContext(), null, getString(R.string.No_book_id_supplied), false);
            return;
        } else if (mBookId != null && bookId.equals(mBookId)) {
            String format = mBookFormat;
            if (format != null && format.equalsIgnoreCase("braille")) {

                mBraillePlayerLayout.setVisibility(View.VISIBLE);

                setBookInfo(false);
            }
            return;
        } else {

            mBookId = bookId;

        }

        mBraillePlayerBookChanged = true;

        // The search text and scroll listener are reset so the new book starts without an old
        // search or scroll callbacks from the previous adapter.
        mBraillePlayerEditTextSearch.setText("");
        // -1 means no row is selected, which makes BraillePlayerSelectLabel skip saving a position
        // until the new lines are loaded and a row is restored.
        mBraillePlayerLine = -1;
        if (mBraillePlayerListViewBraille != null) {
            mBraillePlayerListViewBraille.setOnScrollChangeListener(null);
        }

        BookshelfItem bookshelfItem = (BookshelfItem) BookshelfService.getInstance(getActivity()).getBook(this.mBookId);
        if (bookshelfItem == null) {

            AppUtils.showPopupMessage(getActivity().getApplicationContext(), null, getString(R.string.Failed_to_retrieve_item), false);
            return;
        }
        mBookType = bookshelfItem.getBookType();
        mBookFormat = bookshelfItem.getBookFormat();
        mBookTitle = bookshelfItem.getFileName();

        setBookInfo(false);
        String format = mBookFormat;
        if (format != null && format.equalsIgnoreCase("braille")) {

            mBraillePlayerLayout.setVisibility(View.VISIBLE);
        }

    }

    public void hidePlayScreen() {

        if (mBraillePlayerLayout != null) {
            mBraillePlayerLayout.setVisibility(View.INVISIBLE);
        }
        mBookId = null;
        mBookFormat = null;
    }

    public void showPlayScreen() {

        String format = mBookFormat;
        if (format != null && format.equalsIgnoreCase("braille")) {

            if (mBraillePlayerLayout != null) {

                mBraillePlayerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on every view build. It creates text-to-speech once, registers the parsing-progress and
     * screen on/off receiver, and when no book is loaded picks one: first the argument id, then
     * the service's current reading book, otherwise it hides the player.
     */
    public void initViews(View rootView) {

        mContext = getActivity();
        if (mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(mContext, this);
        }

        mBookReadingService = BookReadingService.getInstance(mContext);

        IntentFilter intentFilter = new IntentFilter("gov.welbelio.nls.dtb.activity.PlayActivity.PLAY_FILE_PARSING_PROGRESS");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(playBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        isRecieverRegistered = true;

        mUserActivityService = UserActivityService.getInstance(mContext);
        BardBook mCurrentReadingBook = mUserActivityService.getCurrentReadingBook();

        // These branches run only while mBookId is null, so rebuilding the views for rotation or a
        // contrast change does not reselect the book.
        if (mBookId == null && mArgBookId != null) {
            setBookInfoData(mArgBookId);
        } else if (mBookId == null && mCurrentReadingBook != null && mCurrentReadingBook.getBookId() != null) {
            setBookInfoData(mCurrentReadingBook.getBookId());
        } else if (mBookId == null) {
            hidePlayScreen();
        }
    }

    /**
     * Sets the title, retrying once on an exception. If the retry also fails it shows an error
     * dialog. The retried flag limits the recursion to two attempts.
     */
    protected void setBookInfo(boolean retried) {

        try {
            // Display the book information for braille books
            mBraillePlayerTextViewTitle.setText(mBookTitle);
        } catch (Exception ddce) {

            log.error("setBookInfo: unable to initialize the book." + ddce.getMessage(), ddce);
            if (!retried) {
                // Retry once
                setBookInfo(true);
            } else {
                log.error("setBookInfo: problem initializing facade book");
                showErrorMessage("Unable to initialize the book.");
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch; only its Close button cancels it.
     */
    public void showErrorMessage(String msg) {
        new AlertDialog.Builder(getActivity()).setMessage(msg).setCancelable(false)
                .setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Called by TextToSpeech when the engine is bound. It sets US English; a NullPointerException
     * here ends in the tts_engine_failed alert shown through AppUtils.showAlertMessageAndExit.
     */
    @Override
    public void onInit(int status) {
        try {
            mTextToSpeech.setLanguage(Locale.US);
        } catch (NullPointerException e) {
            AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
        }

    }

    /**
     * Stops any utterance in progress and flushes the queue, so only the latest message, such as
     * the bookmark status, is heard.
     */
    public void speakText(String text) {
        if (mTextToSpeech != null) {

            if (mTextToSpeech.isSpeaking()) {

                mTextToSpeech.stop();
            }
            speak(text, TextToSpeech.QUEUE_FLUSH);
        }
    }

    private void speak(String text, int queue) {
        mTextToSpeech.speak(text, queue, null, null);
    }

    /**
     * Only this beep honours the beep_value preference, which defaults to on. The double and dull
     * beeps play regardless of it.
     */
    public void playBeep() {
        boolean beep_value = PreferenceConnector.readBoolean(
                getActivity(), "beep_value", true);
        if (beep_value) {
            AudioPlayerControl.beep();
        }
    }

    public void playDoubleBeep() {

        AudioPlayerControl.doubleBeep();
    }

    public void playDullBeep() {

        AudioPlayerControl.dullBeep();
    }

    /**
     * Logs each registered fragment and returns true while runningActivities holds any entry.
     */
    public static boolean isRunning() {
        log.debug("info" + "runningActivities.size()= " + runningActivities.size());
        for (PlayBrailleFragment fragment : runningActivities.values()) {

            log.debug("info" + fragment);
        }
        return (runningActivities.size() > 0);
    }

    public class PlayBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // just ignore
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // just ignore
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    // just ignore
                } else {
                    // do nothing
                }
            } catch (Exception e) {
                log.error("Error occurred in the play files parsing progress receiver, error:" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {

        super.onMultiWindowModeChanged(isInMultiWindowMode);

    }

    //This is the code used for play_braille_fragment.xml
    int braillePlayerSelect = BRAILLE_PLAYER_SELECT_PAGE;
    /**
     * One-based starting values for the volume, page and line labels set in initBrailleViews.
     * BraillePlayerVolumePageLineBookmark later writes the labels from the current row's
     * zero-based data plus one.
     */
    int braillePlayerVolume = 1;
    int braillePlayerPage = 1;
    int braillePlayerLine = 1;

    //This is for selecting Volume, Bookmark, Search, Line
    List<String> BRAILLE_PLAYER_SELECT_LIST = Arrays.asList("Page", "Volume", "Bookmark", "Search", "Line");

    //This is for Autoscroll
    List<String> BRAILLE_PLAYER_TIME_PER_CHARACTER = Arrays.asList("Time/Character\n", " ms");

    /**
     * True while autoscroll is running. The timer task checks it on every tick and does no
     * countdown while it is false.
     */
    private boolean mBraillePlayerAutoscroll = false;
    /**
     * Created by BraillePlayerAutoScrollTimer when the autoscroll setting is On, and cancelled in
     * onPause.
     */
    private Timer mBraillePlayerAutoscrollTimer;
    /**
     * Bound to the looper of the thread that created the timer, so row changes made by the timer
     * task run there instead of on the timer thread.
     */
    private Handler mBraillePlayerAutoscrollHandler;
    /**
     * Reflow setting, "On" or "Off". The Prev copy lets initBrailleViews detect a change between
     * view builds and force a reload.
     */
    private String mBraillePlayerReflowValue;
    private String mBraillePlayerReflowValuePrev;
    private String mBraillePlayerAutoscrollValue;
    /**
     * Reflow width in characters. The Prev copy serves the same change detection as the reflow
     * value.
     */
    private Integer mBraillePlayerDisplayLengthValue;
    private Integer mBraillePlayerDisplayLengthValuePrev;
    /**
     * Per-line time setting passed to SettingsBrailleFragment.timePerLineMS2 when computing the
     * autoscroll wait for a row.
     */
    private Integer mBraillePlayerTimePerLineValue;
    /**
     * Per-character time in milliseconds. BraillePlayerGetReadingPosition restores it per book,
     * and the increase and decrease controls change it by TIME_PER_CHAR_STEP.
     */
    private Integer mBraillePlayerTimePerCharValue;
    /**
     * Row recorded when the search field gains focus; BraillePlayerSearchCancel returns to it.
     */
    private Integer mBraillePlayerButtonSearchBeforeLine;
    /**
     * Milliseconds left before autoscroll moves on. BraillePlayerAutoScrollTime sets it and each
     * timer tick decrements it.
     */
    private int mBraillePlayerAutoscrollTime = 0;
    /**
     * Whether the row that autoscroll last stopped on was blank. A run of blank rows then costs
     * one stop rather than one stop per row.
     */
    private boolean mBraillePlayerLineEmpty = false;

    /**
     * Index of the current row into mBraillePlayerLines and mBraillePlayerLineDatas. It is -1
     * before a book's lines are loaded. The navigation, labels and saved position all derive from
     * it.
     */
    private int mBraillePlayerLine = -1;

    /**
     * Parallel lists: entry i of the text list and entry i of the data list describe the same
     * displayed row. The adapter shows the text list directly.
     */
    private ArrayList<String> mBraillePlayerLines;
    private ArrayList<BraillePlayerLineData> mBraillePlayerLineDatas;

    /**
     * Output of BraillePlayerReflowLines, which grows page by page and is then copied into the two
     * main lists when reflow is On.
     */
    private ArrayList<String> mBraillePlayerReflowLines;
    private ArrayList<BraillePlayerLineData> mBraillePlayerReflowLineDatas;
    private int mBraillePlayerReflowLine;

    /**
     * True from the start of the background load until its result is handled on the main thread.
     * The prev/next dispatchers and BraillePlayerListViewBraille02 return early while it is set.
     */
    private boolean mBraillePlayerDataLoading = false;
    /**
     * Set by the accessibility delegate so that the next timer tick selects the current row again
     * through the handler.
     */
    private boolean mBraillePlayerListViewUpdate = false;
    private ArrayAdapter<String> mBraillePlayerAdapter;
    private Typeface mBraillePlayerBrailleTypeface;
    private Float mBraillePlayerBrailleTextSize;
    /**
     * Tells onResume to reload the book's lines. A new book id or a changed reflow or
     * display-length setting sets it.
     */
    private boolean mBraillePlayerBookChanged = false;
    /**
     * Set when scrolling moved the current row without saving it.
     * BraillePlayerUpdateReadingPosition clears it, and onPause saves when it is still set.
     */
    private boolean mBraillePlayerNeedReadingPositionUpdate = false;
    /**
     * Pending scroll-settle task. It is non-null while one is queued, so further scroll events
     * cancel and re-post the same task instead of queuing more.
     */
    private Runnable mBraillePlayerBrailleTextScrollRunner;

    LinearLayout mBraillePlayerLayout;
    TextView mBraillePlayerTextViewTitle;
    EditText mBraillePlayerEditTextSearch;
    Button mBraillePlayerButtonSearchGo;
    Button mBraillePlayerButtonSearchCancel;
    ListView mBraillePlayerListViewBraille;
    TextView mBraillePlayerTextViewBraille;

    TextView mBraillePlayerTextViewVPLB;
    EditText mBraillePlayerEditTextShortcut;

    TextView mBraillePlayerTextViewVolume;
    TextView mBraillePlayerTextViewPage;
    TextView mBraillePlayerTextViewLine;
    TextView mBraillePlayerTextViewBookmark;

    Button mBraillePlayerButtonNavigate;

    ImageButton mBraillePlayerImageButtonSleep;
    ImageView mBraillePlayerImageButtonBookmark;
    ImageButton mBraillePlayerImageButtonPrev;
    Button mBraillePlayerButtonSelect;
    ImageButton mBraillePlayerImageButtonNext;
    ImageButton mBraillePlayerImageButtonRewind;
    Button mBraillePlayerButtonScroll;

    ImageButton mBraillePlayerImageButtonForward;
    ImageButton mBraillePlayerImageButtonDecrease;
    Button mBraillePlayerButtonTimePerChara;
    ImageButton mBraillePlayerImageButtonIncrease;
    TextView mBraillePlayerTextViewSleep;

    /**
     * New marks a per-character time taken from the preferences rather than from the saved
     * position; Changed marks a user adjustment. While New is set and Changed is not, the saved
     * position stores 0, so this book keeps following the preference.
     */
    private boolean mBraillePlayerTimePerCharValueNew = false;
    private boolean mBraillePlayerTimePerCharValueChanged = false;

    private SettingUpdateReceiver settingUpdateReceiver = null;

    /**
     * Reads the braille settings and marks the book changed when reflow or display length differ
     * from the previous view build. It then binds the views, attaches the listeners and starts the
     * autoscroll timer when that setting is On. It also sets the typeface and text size that the
     * row adapter uses later.
     */
    public void initBrailleViews(View rootView) {

        mBraillePlayerReflowValue = PreferenceConnector.readString(getActivity(), "reflow_value", "Off");
        mBraillePlayerDisplayLengthValue = PreferenceConnector.readInteger(getActivity(), "display_length_value", Constants.DEFAULT_DISPLAY_LENGTH);
        // For example, reflow was Off at the previous view build and is now On: the book is marked
        // changed, and onResume reloads and reflows all lines.
        if (mBraillePlayerReflowValuePrev != null && !mBraillePlayerReflowValuePrev.equalsIgnoreCase(mBraillePlayerReflowValue)) {

            mBraillePlayerBookChanged = true;
        }
        if (mBraillePlayerDisplayLengthValuePrev != null && mBraillePlayerDisplayLengthValuePrev != mBraillePlayerDisplayLengthValue) {

            mBraillePlayerBookChanged = true;
        }

        mBraillePlayerReflowValuePrev = mBraillePlayerReflowValue;
        mBraillePlayerDisplayLengthValuePrev = mBraillePlayerDisplayLengthValue;

        mBraillePlayerAutoscrollValue = PreferenceConnector.readString(getActivity(), "autoscroll_value", "Off");

        mBraillePlayerTimePerLineValue = PreferenceConnector.readInteger(getActivity(), "time_per_line_value", Constants.DEFAULT_TIME_PER_LINE);
        mBraillePlayerTimePerCharValue = PreferenceConnector.readInteger(getActivity(), "time_per_char_value", Constants.DEFAULT_TIME_PER_CHAR);

        mBraillePlayerLayout = (LinearLayout)
                rootView.findViewById(R.id.braille_player);

        mBraillePlayerTextViewTitle = (TextView)
                rootView.findViewById(R.id.braille_player_TextView_title);

        mBraillePlayerEditTextSearch = (EditText)
                rootView.findViewById(R.id.braille_player_EditText_search);
        mBraillePlayerEditTextSearch.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerButtonSearchGo = (Button) rootView.findViewById(R.id.braille_player_Button_search_go);
        mBraillePlayerButtonSearchGo.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerButtonSearchCancel = (Button) rootView.findViewById(R.id.braille_player_Button_search_cancel);
        mBraillePlayerButtonSearchCancel.setOnClickListener(BraillePlayerButtonsListener);

        // Gaining focus shows Go and Cancel, with Go disabled and greyed while the field is empty,
        // and remembers the current row for Cancel. Losing focus hides the soft keyboard.
        mBraillePlayerEditTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                if (b) {

                    // the Search edittext has the focus
                    mBraillePlayerButtonSearchGo.setVisibility(View.VISIBLE);
                    mBraillePlayerButtonSearchCancel.setVisibility(View.VISIBLE);

                    if (mBraillePlayerEditTextSearch.getText().length() == 0) {

                        // disable mBraillePlayerButtonSearchGo
                        mBraillePlayerButtonSearchGo.setEnabled(false);
                        // change the label to gray
                        mBraillePlayerButtonSearchGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));

                    } else {

                        // enabled mBraillePlayerButtonSearchGo
                        mBraillePlayerButtonSearchGo.setEnabled(true);
                        // change the label to the normal color
                        mBraillePlayerButtonSearchGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_foreground));
                    }

                    // Read by BraillePlayerSearchCancel to undo the jumps made while searching.
                    mBraillePlayerButtonSearchBeforeLine = mBraillePlayerLine;

                } else {

                    // hides your keyboard
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        mBraillePlayerEditTextSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Any non-empty text switches the navigation level to Search, so next and previous
                // then jump between rows that contain the text.
                if (s.length() == 0) {

                    // disable mBraillePlayerButtonSearchGo
                    mBraillePlayerButtonSearchGo.setEnabled(false);
                    // change the label to gray
                    mBraillePlayerButtonSearchGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
                } else {
                    // enabled mBraillePlayerButtonSearchGo
                    mBraillePlayerButtonSearchGo.setEnabled(true);
                    // change the label to the normal color
                    mBraillePlayerButtonSearchGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_foreground));

                    // Set label to Search
                    braillePlayerSelect = BRAILLE_PLAYER_SELECT_SEARCH;
                    mBraillePlayerButtonSelect.setText(BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect));
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        mBraillePlayerEditTextSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter jumps to the next matching row and returns focus to the list and the
                // shortcut field. Returning true keeps the key out of the EditText.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Next
                    BraillePlayerSelectNext(true);

                    //set label to Search
                    braillePlayerSelect = BRAILLE_PLAYER_SELECT_SEARCH;
                    mBraillePlayerButtonSelect.setText(BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect));
                    BraillePlayerListViewBrailleFocus();
                    BraillePlayerEditTextShortcutFocus(0);

                    return true;
                }

                return false;
            }
        });

        mBraillePlayerEditTextShortcut = (EditText)
                rootView.findViewById(R.id.braille_player_EditText_shortcut);
        // Enter and Tab in the shortcut field only hide the keyboard and are consumed, so they
        // never insert text or move focus away.
        mBraillePlayerEditTextShortcut.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_TAB) {

                    // hides your keyboard
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });

        // Treats each newly typed character as a command key and clears the field one second
        // later. For a typed character, before is 0, so the index start + before is the new
        // character. For example, typing p into "n" gives start 1 and reads "p".
        mBraillePlayerEditTextShortcut.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String str = s.toString();
                if (str == null) {
                    return;
                }
                if (str.length() == 0) {
                    return;
                }

                // Guards the substring below: when start + before reaches the end of the text, no
                // new character is there to read.
                if (str.length() == (start + before)) {
                    return;
                }

                String one_char = str.substring(start + before, start + before + 1);
                if (one_char.length() == 0) {
                    return;
                }

                // n or comma goes next and p or apostrophe goes back. m cycles the navigation
                // level. v, a and k open volume, page and bookmark navigation. w announces the
                // position and s moves to the search field. b toggles a bookmark. t skips to the
                // next non-blank row. d toggles reflow. Slash toggles autoscroll when it is
                // enabled. Plus shortens and minus lengthens the per-character time.
                if (one_char.equalsIgnoreCase("n")) {

                    BraillePlayerSelectNext(true);

                } else if (one_char.equalsIgnoreCase("p")) {

                    BraillePlayerSelectPrev(true);

                } else if (one_char.equalsIgnoreCase("m")) {

                    BraillePlayerSelect(false);
                    mBraillePlayerButtonSelect.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    BraillePlayerEditTextShortcutFocus(5000);

                } else if (one_char.equalsIgnoreCase("v")) {

                    // Volume/Page Navigation
                    BraillePlayerNavigation(PlayBrailleNavigationActivity.TYPE_VOLUME);

                } else if (one_char.equalsIgnoreCase("a")) {

                    BraillePlayerNavigation(PlayBrailleNavigationActivity.TYPE_PAGE);

                } else if (one_char.equalsIgnoreCase("k")) {

                    // Bookmark Navigation
                    BraillePlayerNavigation(PlayBrailleNavigationActivity.TYPE_BOOKMARK);

                } else if (one_char.equalsIgnoreCase("w")) {

                    mBraillePlayerTextViewVPLB.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    BraillePlayerEditTextShortcutFocus(5000);

                } else if (one_char.equalsIgnoreCase("s")) {

                    mBraillePlayerEditTextSearch.requestFocus();
                    mBraillePlayerEditTextSearch.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }

                // A second, separate if chain. A character that matched nothing above is tested
                // again here; no character appears in both chains.
                if (one_char.equalsIgnoreCase(",")) {

                    BraillePlayerSelectNext(true);

                } else if (one_char.equalsIgnoreCase("'")) {

                    BraillePlayerSelectPrev(true);

                } else if (one_char.equalsIgnoreCase("b")) {

                    BraillePlayerBookmark();
                    BraillePlayerEditTextShortcutFocus(0);

                } else if (one_char.equalsIgnoreCase("l")) {

                    // no action

                } else if (one_char.equalsIgnoreCase("r")) {

                    BraillePlayerEditTextShortcutFocus(0);

                } else if (one_char.equalsIgnoreCase("t")) {

                    BraillePlayerSelectNextLine(true, true);

                } else if (one_char.equalsIgnoreCase("d")) {

                    // Toggles and saves the reflow setting, then reloads the lines through the
                    // background task, which reflows only when the value is On.
                    if (mBraillePlayerReflowValue.equals("On")) {

                        mBraillePlayerReflowValue = "Off";
                    } else {

                        mBraillePlayerReflowValue = "On";
                    }
                    PreferenceConnector.writeString(getActivity(),
                            "reflow_value", mBraillePlayerReflowValue);

                    //Reflow (update Listview)
                    BraillePlayerListViewBraille();

                } else if (one_char.equalsIgnoreCase("/")) {

                    // With the autoscroll setting Off there is no timer to count down, so the key
                    // is ignored.
                    if (mBraillePlayerAutoscrollValue.equalsIgnoreCase("On")) {

                        BraillePlayerAutoScroll();
                    }

                } else if (one_char.equalsIgnoreCase("+")) {

                    BraillePlayerDecrease();

                } else if (one_char.equalsIgnoreCase("-")) {

                    BraillePlayerIncrease();

                }

                // The clear runs on the main thread through this handler; the extra thread only
                // posts it. Clearing the text fires onTextChanged again, which returns at the
                // empty-length check.
                Handler brailleHandler = new Handler(Looper.getMainLooper());
                // Clear the shortcut field after one second
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        brailleHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mBraillePlayerEditTextShortcut.setText("");
                            }
                        }, 1000);
                    }
                }).start();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        mBraillePlayerListViewBraille = (ListView) rootView.findViewById(R.id.braille_player_ListView_braille);

        mBraillePlayerTextViewVPLB = rootView.findViewById(R.id.braille_player_TextView_vplb);

        mBraillePlayerTextViewVolume = rootView.findViewById(R.id.braille_player_TextView_volume);
        // Labels use the list entries at indexes 1, 0 and 4, which are Volume, Page and Line.
        mBraillePlayerTextViewVolume.setText(BRAILLE_PLAYER_SELECT_LIST.get(1) + " " + String.valueOf(braillePlayerVolume));

        mBraillePlayerTextViewPage = rootView.findViewById(R.id.braille_player_TextView_page);
        mBraillePlayerTextViewPage.setText(BRAILLE_PLAYER_SELECT_LIST.get(0) + " " + String.valueOf(braillePlayerPage));

        mBraillePlayerTextViewLine = rootView.findViewById(R.id.braille_player_TextView_line);
        mBraillePlayerTextViewLine.setText(BRAILLE_PLAYER_SELECT_LIST.get(4) + " " + String.valueOf(braillePlayerLine));

        mBraillePlayerTextViewBookmark = rootView.findViewById(R.id.braille_player_TextView_bookmark);
        //Bookmark (Not bookmarked)
        mBraillePlayerTextViewBookmark.setVisibility(View.INVISIBLE);

        mBraillePlayerButtonNavigate = rootView.findViewById(R.id.braille_player_Button_navigation);
        mBraillePlayerButtonNavigate.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerImageButtonSleep = rootView.findViewById(R.id.braille_player_ImageButton_sleep);
        mBraillePlayerImageButtonSleep.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerTextViewSleep = rootView.findViewById(R.id.braille_player_TextView_sleep);
        mBraillePlayerTextViewSleep.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerImageButtonBookmark = rootView.findViewById(R.id.braille_player_ImageButton_bookmark);
        mBraillePlayerImageButtonBookmark.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerImageButtonPrev = rootView.findViewById(R.id.braille_player_ImageButton_prev);
        mBraillePlayerImageButtonPrev.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerButtonSelect = rootView.findViewById(R.id.braille_player_Button_select);
        mBraillePlayerButtonSelect.setOnClickListener(BraillePlayerButtonsListener);
        // On a later view build, when a row is already selected, this also saves the reading
        // position, which includes the navigation level.
        BraillePlayerSelectLabel();
        mBraillePlayerButtonSelect.invalidate();

        mBraillePlayerImageButtonNext = rootView.findViewById(R.id.braille_player_ImageButton_next);
        mBraillePlayerImageButtonNext.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerImageButtonRewind = rootView.findViewById(R.id.braille_player_ImageButton_rewind);
        mBraillePlayerImageButtonRewind.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerButtonScroll = rootView.findViewById(R.id.braille_player_ImageButton_scroll);
        mBraillePlayerButtonScroll.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerImageButtonForward = rootView.findViewById(R.id.braille_player_ImageButton_forward);
        mBraillePlayerImageButtonForward.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerImageButtonDecrease = rootView.findViewById(R.id.braille_player_ImageButton_decrease);
        mBraillePlayerImageButtonDecrease.setOnClickListener(BraillePlayerButtonsListener);

        mBraillePlayerButtonTimePerChara = rootView.findViewById(R.id.braille_player_Button_time_per_chara);
        mBraillePlayerButtonTimePerChara.setOnClickListener(BraillePlayerButtonsListener);
        mBraillePlayerButtonTimePerChara.setText(BRAILLE_PLAYER_TIME_PER_CHARACTER.get(0) + mBraillePlayerTimePerCharValue + BRAILLE_PLAYER_TIME_PER_CHARACTER.get(1));

        mBraillePlayerImageButtonIncrease = rootView.findViewById(R.id.braille_player_ImageButton_increase);
        mBraillePlayerImageButtonIncrease.setOnClickListener(BraillePlayerButtonsListener);

        // With the setting On, the timer always starts here and the button shows Stop or Scroll
        // according to the running flag. With it Off, all four autoscroll controls are hidden.
        if (mBraillePlayerAutoscrollValue.equalsIgnoreCase("On")) {

            BraillePlayerAutoScrollTimer();

            if (mBraillePlayerAutoscroll) {

                mBraillePlayerButtonScroll.setBackgroundResource(R.drawable.stop);
                mBraillePlayerButtonScroll.setText(R.string.stop);
                mBraillePlayerButtonScroll.setContentDescription(getString(R.string.stop));
            } else {

                mBraillePlayerButtonScroll.setBackgroundResource(R.drawable.play);
                mBraillePlayerButtonScroll.setText(R.string.scroll);
                mBraillePlayerButtonScroll.setContentDescription(getString(R.string.scroll));
            }
        } else {

            mBraillePlayerButtonScroll.setVisibility(View.INVISIBLE);
            mBraillePlayerImageButtonDecrease.setVisibility(View.INVISIBLE);
            mBraillePlayerButtonTimePerChara.setVisibility(View.INVISIBLE);
            mBraillePlayerImageButtonIncrease.setVisibility(View.INVISIBLE);
        }

        // The braille typeface and 30-unit text size are read by the adapter's getView for each
        // row.
        mBraillePlayerBrailleTypeface = Typeface.createFromAsset(getResources().getAssets(), "APHShadowBraille.ttf");
        mBraillePlayerBrailleTextSize = 30F;

        mBraillePlayerTimePerCharValueNew = false;
        mBraillePlayerTimePerCharValueChanged = false;

        // Keeps the screen on while this window shows the player, so reading or autoscrolling is
        // not interrupted by the screen timeout.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Apply the contrast colors to the views
        TextView title = (TextView) rootView.findViewById(R.id.braille_player_TextView_title);
        // Contrast colors from populateViewForOrientation are applied to the title, search field,
        // labels and layout containers.
        title.setTextColor(mContrastTextColor);
        title.setBackgroundColor(mContrastBackgroundColor);

        EditText search = (EditText) rootView.findViewById(R.id.braille_player_EditText_search);
        search.setTextColor(mContrastTextColor);
        search.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll1 = (LinearLayout) rootView.findViewById(R.id.linear_layout1);
        ll1.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll2 = (LinearLayout) rootView.findViewById(R.id.linear_layout2);
        ll2.setBackgroundColor(mContrastBackgroundColor);

        TextView volume = (TextView) rootView.findViewById(R.id.braille_player_TextView_volume);
        volume.setTextColor(mContrastTextColor);
        volume.setBackgroundColor(mContrastBackgroundColor);

        TextView page = (TextView) rootView.findViewById(R.id.braille_player_TextView_page);
        page.setTextColor(mContrastTextColor);
        page.setBackgroundColor(mContrastBackgroundColor);

        TextView line = (TextView) rootView.findViewById(R.id.braille_player_TextView_line);
        line.setTextColor(mContrastTextColor);
        line.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll3 = (LinearLayout) rootView.findViewById(R.id.linear_layout3);
        ll3.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll4 = (LinearLayout) rootView.findViewById(R.id.linear_layout4);
        ll4.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll5 = (LinearLayout) rootView.findViewById(R.id.linear_layout5);
        ll5.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll6 = (LinearLayout) rootView.findViewById(R.id.linear_layout6);
        ll6.setBackgroundColor(mContrastBackgroundColor);

        LinearLayout ll7 = (LinearLayout) rootView.findViewById(R.id.linear_layout7);
        ll7.setBackgroundColor(mContrastBackgroundColor);
    }

    // Braille Player Bookmark
    public void BraillePlayerBookmark() {

        // Toggles a bookmark at the current row's volume, page and line through the book helper,
        // updates the row's flag, speaks the result and refreshes the labels.
        int line = mBraillePlayerLine;

        mBraillePlayerListViewBraille.setSelection(line);

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(line);

        String logMessage = "";
        try {
            // The helper decides whether this call creates or deletes a bookmark, or refuses the
            // deletion; the returned status drives the flag and the spoken message.
            int status = braillePlayerBookHelper.createBrailleBookmark(mBraillePlayerLineData.volume, mBraillePlayerLineData.page, mBraillePlayerLineData.line, mBraillePlayerLineData.bookmark);

            if (status == BrailleBookHelper.BRAILLEBOOKMARK_CREATED) {

                logMessage = getString(R.string.bookmark_created);

                mBraillePlayerLineData.bookmark = true;

            } else if (status == BrailleBookHelper.BRAILLEBOOKMARK_DELETED) {
                logMessage = getString(R.string.bookmark_deleted);

                mBraillePlayerLineData.bookmark = false;

                // After deleting on the last row of a page, the row stays marked when another
                // stored bookmark of that page has a higher line number. That bookmark has no
                // matching row and maps to the page's last row, as in
                // BraillePlayerListViewBraille01.
                if (mBraillePlayerLineDatas.size() > (line + 1)) {

                    BraillePlayerLineData mNextLineData = mBraillePlayerLineDatas.get(line + 1);

                    if ((mNextLineData.volume > mBraillePlayerLineData.volume) || (mNextLineData.page > mBraillePlayerLineData.page)) {

                        List<BrailleBookmark> brailleBookmarkList = braillePlayerBookHelper.getBrailleBookmarks();
                        for (BrailleBookmark brailleBookmark : brailleBookmarkList) {

                            if (brailleBookmark.getVolumeNumber() == mBraillePlayerLineData.volume
                                    && brailleBookmark.getPageNumber() == mBraillePlayerLineData.page
                                    && brailleBookmark.getLineNumber() > mBraillePlayerLineData.line) {

                                //Bookmark (a later bookmark of this page maps to this last line)
                                mBraillePlayerLineData.bookmark = true;

                                break;
                            }
                        }
                    }
                }

            } else if (status == BrailleBookHelper.BRAILLEBOOKMARK_CANT_DELETE) {
                logMessage = getString(R.string.bookmark_cannot_be_deleted);
            }

            speakText(logMessage);

        } catch (Exception bme) {
            log.error("Unable to bookmark, error:" + bme.getMessage(), bme);
        }

        mBraillePlayerLineDatas.set(line, mBraillePlayerLineData);

        BraillePlayerVolumePageLineBookmark();
    }

    // Braille Player Search
    public void BraillePlayerSearchGo() {

        // Jumps to the next row containing the search text, then sets the level to Search so
        // further next/prev keys keep searching.
        BraillePlayerSelectNext(true);

        //Set label to Search
        braillePlayerSelect = BRAILLE_PLAYER_SELECT_SEARCH;
        mBraillePlayerButtonSelect.setText(BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect));
    }

    // Braille Player Search Cancel
    public void BraillePlayerSearchCancel() {

        // Hides the search buttons and returns to the row saved when the search field gained
        // focus, saving that row as the reading position. The search text and the Search level
        // stay as they are.
        mBraillePlayerButtonSearchGo.setVisibility(View.GONE);
        mBraillePlayerButtonSearchCancel.setVisibility(View.GONE);

        mBraillePlayerLine = mBraillePlayerButtonSearchBeforeLine;

        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();

        BraillePlayerListViewBrailleFocus();
        BraillePlayerEditTextShortcutFocus(0);

        mBraillePlayerListViewBraille.setFocusable(true);
        mBraillePlayerListViewBraille.setFocusableInTouchMode(true);
        if (!mBraillePlayerListViewBraille.requestFocus()) {

            mBraillePlayerListViewBraille.requestFocusFromTouch();
        }

        BraillePlayerVolumePageLineBookmark();

        BraillePlayerListViewBrailleFocus();
        BraillePlayerEditTextShortcutFocus(0);
    }

    /**
     * Advances the navigation level Page, Volume, Bookmark, Search, Line and back to Page.
     * Bookmark is skipped when no row is bookmarked and Search when the search field is empty. For
     * example, from Volume with no bookmarks and an empty search the level becomes Line.
     */
    public void BraillePlayerSelect(boolean updateReadingPosition) {

        //Search (Hide the search buttons)
        if (BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect).equals(BRAILLE_PLAYER_SELECT_LIST.get(BRAILLE_PLAYER_SELECT_SEARCH))) {
            mBraillePlayerButtonSearchGo.setVisibility(View.GONE);
            mBraillePlayerButtonSearchCancel.setVisibility(View.GONE);

            BraillePlayerEditTextShortcutFocus(0);
        }

        braillePlayerSelect++;

        if (braillePlayerSelect >= BRAILLE_PLAYER_SELECT_LIST.size()) {

            braillePlayerSelect = BRAILLE_PLAYER_SELECT_PAGE;
        }

        //Bookmark (No bookmarks -> Go to next)
        if (BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect).equals(BRAILLE_PLAYER_SELECT_LIST.get(BRAILLE_PLAYER_SELECT_BOOKMARK))) {

            // Each skip check runs once after the previous step, so a skipped Bookmark can move on
            // to Search, which may in turn be skipped to Line.
            Boolean bookmark = false;
            for (int i = 0; i < mBraillePlayerLineDatas.size(); i++) {

                BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                if (mBraillePlayerLineData.bookmark) {

                    bookmark = true;
                    break;
                }
            }
            if (!bookmark) {

                braillePlayerSelect++;
                if (braillePlayerSelect >= BRAILLE_PLAYER_SELECT_LIST.size()) {

                    braillePlayerSelect = BRAILLE_PLAYER_SELECT_PAGE;
                }
            }
        }

        //Search (No search text -> Go to next)
        if (BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect).equals(BRAILLE_PLAYER_SELECT_LIST.get(BRAILLE_PLAYER_SELECT_SEARCH))) {
            if (mBraillePlayerEditTextSearch.getText().length() == 0) {

                braillePlayerSelect++;
                if (braillePlayerSelect >= BRAILLE_PLAYER_SELECT_LIST.size()) {

                    braillePlayerSelect = BRAILLE_PLAYER_SELECT_PAGE;
                }
            }
        }

        BraillePlayerSelectLabel();

        // The flag only decides whether the shortcut field takes focus; BraillePlayerSelectLabel
        // above has already saved the position.
        if (updateReadingPosition) {

            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    public void BraillePlayerSelectLabel() {

        mBraillePlayerButtonSelect.setText(BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect));

        String jumpby = "";
        // The Page level uses a different spoken prefix string from the other levels in the
        // button's content description.
        if (BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect).equals(BRAILLE_PLAYER_SELECT_LIST.get(BRAILLE_PLAYER_SELECT_PAGE))) {

            jumpby = getString(R.string.Menu_Jump_by_);
        } else {

            jumpby = getString(R.string.Jump_by_);
        }

        mBraillePlayerButtonSelect.setContentDescription(jumpby + BRAILLE_PLAYER_SELECT_LIST.get(braillePlayerSelect));

        // Saves only once a row is selected, so the navigation level is stored with the reading
        // position.
        if (mBraillePlayerLine >= 0) {

            BraillePlayerUpdateReadingPosition();
        }
    }

    public void BraillePlayerSelectPrev(boolean updateReadingPosition) {

        // Ignored while loading, because the lists are being replaced on the background thread.
        if (mBraillePlayerDataLoading) {
            return;
        }

        switch (braillePlayerSelect) {
            case BRAILLE_PLAYER_SELECT_PAGE:
                BraillePlayerSelectPrevPage(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_VOLUME:
                BraillePlayerSelectPrevVolume(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_BOOKMARK:
                BraillePlayerSelectPrevBookmark(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_SEARCH:
                BraillePlayerSelectPrevSearch(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_LINE:
                BraillePlayerSelectPrevLine(updateReadingPosition);
                break;
        }
    }

    public void BraillePlayerSelectPrevVolume(boolean updateReadingPosition) {

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);
        int volume = mBraillePlayerLineData.volume;

        while (mBraillePlayerLine > 0) {

            mBraillePlayerLine--;

            mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);
            if (mBraillePlayerLineData.page == 0 && mBraillePlayerLineData.line == 0) {

                break;
            }
        }
        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    public void BraillePlayerSelectPrevPage(boolean updateReadingPosition) {

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);
        int page = mBraillePlayerLineData.page;

        while (mBraillePlayerLine > 0) {

            mBraillePlayerLine--;

            mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);
            if (mBraillePlayerLineData.line == 0) {

                break;
            }
        }

        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * At row 0 the row stays put, but the labels still refresh and the position is saved again.
     */
    public void BraillePlayerSelectPrevLine(boolean updateReadingPosition) {

        if (mBraillePlayerLine > 0) {

            mBraillePlayerLine--;
        }
        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * Scans from the row above the current one toward row 0 for a bookmarked row. Without one, the
     * row is unchanged, but the labels refresh and the position is saved again.
     */
    public void BraillePlayerSelectPrevBookmark(boolean updateReadingPosition) {

        BraillePlayerLineData mBraillePlayerLineData;
        for (int i = mBraillePlayerLine; i > 0; i--) {

            mBraillePlayerLineData = mBraillePlayerLineDatas.get(i - 1);
            if (mBraillePlayerLineData.bookmark) {

                mBraillePlayerLine = i - 1;
                break;
            }
        }
        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * Looks backward from the row above for the first row containing the search text, using
     * case-sensitive String.contains. An empty text matches the row directly above. No match plays
     * a double beep and changes nothing else.
     */
    public void BraillePlayerSelectPrevSearch(boolean updateReadingPosition) {

        String search = String.valueOf(mBraillePlayerEditTextSearch.getText());
        String line = null;
        Boolean found = false;
        for (int i = mBraillePlayerLine - 1; i >= 0; i--) {

            line = mBraillePlayerLines.get(i);
            if (line.contains(search)) {

                found = true;
                mBraillePlayerLine = i;
                break;
            }
        }

        if (!found) {

            playDoubleBeep();
            return;
        }

        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * Ignored while loading, like BraillePlayerSelectPrev; otherwise dispatches on the navigation
     * level. The Line level does not skip blank rows here.
     */
    public void BraillePlayerSelectNext(boolean updateReadingPosition) {

        if (mBraillePlayerDataLoading) {
            return;
        }

        switch (braillePlayerSelect) {
            case BRAILLE_PLAYER_SELECT_PAGE:
                BraillePlayerSelectNextPage(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_VOLUME:
                BraillePlayerSelectNextVolume(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_BOOKMARK:
                BraillePlayerSelectNextBookmark(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_SEARCH:
                BraillePlayerSelectNextSearch(updateReadingPosition);
                break;
            case BRAILLE_PLAYER_SELECT_LINE:
                BraillePlayerSelectNextLine(updateReadingPosition, false);
                break;
        }
    }

    /**
     * Moves forward to the first row whose volume differs from the current row's volume, or to the
     * last row when none follows.
     */
    public void BraillePlayerSelectNextVolume(boolean updateReadingPosition) {

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);

        int volume = mBraillePlayerLineData.volume;

        while (mBraillePlayerLine < (mBraillePlayerLineDatas.size() - 1)) {

            mBraillePlayerLine++;
            BraillePlayerLineData mNextBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);
            if (volume != mNextBraillePlayerLineData.volume) {

                break;
            }
        }
        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * For example, with rows 10-24 on volume 0 page 2, starting at row 13 the walk stops at row
     * 25, the first row of the next page.
     */
    public void BraillePlayerSelectNextPage(boolean updateReadingPosition) {

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);

        int volume = mBraillePlayerLineData.volume;
        int page = mBraillePlayerLineData.page;

        // Stops at the first row whose volume or page differs, or on the last row.
        while (mBraillePlayerLine < (mBraillePlayerLineDatas.size() - 1)) {

            mBraillePlayerLine++;
            BraillePlayerLineData mNextBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);
            if (volume != mNextBraillePlayerLineData.volume || page != mNextBraillePlayerLineData.page) {

                break;
            }
        }
        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * With skipBlank, rows that are empty or contain only spaces are passed over. At the end of
     * the list it stays on the last row, even when that row is blank.
     */
    public void BraillePlayerSelectNextLine(boolean updateReadingPosition, boolean skipBlank) {

        while (mBraillePlayerLine < (mBraillePlayerLineDatas.size() - 1)) {

            mBraillePlayerLine++;

            if (skipBlank && mBraillePlayerLines.get(mBraillePlayerLine).replaceAll(" ", "").isEmpty()) {
                continue;

            }
            break;
        }
        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    public void BraillePlayerSelectNextBookmark(boolean updateReadingPosition) {

        BraillePlayerLineData mBraillePlayerLineData;
        // Scans from the row after the current one; the loop bound keeps i + 1 inside the list.
        // Without a bookmarked row, the row stays unchanged.
        for (int i = mBraillePlayerLine; i < (mBraillePlayerLineDatas.size() - 1); i++) {

            mBraillePlayerLineData = mBraillePlayerLineDatas.get(i + 1);
            if (mBraillePlayerLineData.bookmark) {

                mBraillePlayerLine = i + 1;
                break;
            }
        }

        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * Looks forward from the row below for the first row containing the search text,
     * case-sensitive. No match plays a double beep and leaves the row, labels and saved position
     * untouched.
     */
    public void BraillePlayerSelectNextSearch(boolean updateReadingPosition) {

        String search = String.valueOf(mBraillePlayerEditTextSearch.getText());
        String line = null;
        Boolean found = false;
        for (int i = mBraillePlayerLine + 1; i < mBraillePlayerLines.size(); i++) {

            line = mBraillePlayerLines.get(i);
            if (line.contains(search)) {

                found = true;
                mBraillePlayerLine = i;
                break;
            }
        }

        if (!found) {

            playDoubleBeep();
            return;
        }

        BraillePlayerVolumePageLineBookmark();
        BraillePlayerUpdateReadingPosition();
        BraillePlayerListViewBrailleScroll();

        if (updateReadingPosition) {

            BraillePlayerListViewBrailleFocus();
            BraillePlayerEditTextShortcutFocus(0);
        }
    }

    /**
     * Toggles autoscroll. Starting computes the wait for the current row and records whether that
     * row is empty, then the running timer counts it down. Stopping clears the flag and restores
     * the button, while the timer keeps ticking idle.
     */
    public void BraillePlayerAutoScroll() {

        if (!mBraillePlayerAutoscroll) {

            //Autoscroll Start
            BraillePlayerAutoScrollTime();
            // Seeds the blank-row memory, so a blank starting row makes the timer skip any blank
            // rows that directly follow it.
            mBraillePlayerLineEmpty = mBraillePlayerLines.get(mBraillePlayerLine).isEmpty();

            mBraillePlayerAutoscroll = true;
            mBraillePlayerButtonScroll.setBackgroundResource(R.drawable.stop);
            mBraillePlayerButtonScroll.setText(R.string.stop);
            mBraillePlayerButtonScroll.setContentDescription(getString(R.string.stop));

            BraillePlayerEditTextShortcutFocus(0);
        } else {

            mBraillePlayerAutoscroll = false;
            mBraillePlayerButtonScroll.setBackgroundResource(R.drawable.play);
            mBraillePlayerButtonScroll.setText(R.string.scroll);
            mBraillePlayerButtonScroll.setContentDescription(getString(R.string.scroll));
        }
    }

    /**
     * The wait for the current row is the per-line time from timePerLineMS2 for the display
     * length, plus the row's length times the per-character time. The default length is used
     * unless reflow is On. For example, a 20-character row at 50 ms per character adds 1000 ms.
     */
    public void BraillePlayerAutoScrollTime() {

        int display_length_value = Constants.DEFAULT_DISPLAY_LENGTH;
        if (mBraillePlayerReflowValue.equals("On")) {

            display_length_value = mBraillePlayerDisplayLengthValue;
        }
        mBraillePlayerAutoscrollTime = SettingsBrailleFragment.timePerLineMS2(mBraillePlayerTimePerLineValue, display_length_value);

        String line = mBraillePlayerLines.get(mBraillePlayerLine);
        int line_length = line.length();

        mBraillePlayerAutoscrollTime = mBraillePlayerAutoscrollTime
                + line_length * mBraillePlayerTimePerCharValue;
    }

    /**
     * Replaces any earlier timer with one whose task runs every 5 ms on the timer's own thread. UI
     * changes are posted to a handler bound to the calling thread's looper, so this is called from
     * the main thread, as initBrailleViews does.
     */
    public void BraillePlayerAutoScrollTimer() {

        if (mBraillePlayerAutoscrollTimer != null) {

            mBraillePlayerAutoscrollTimer.cancel();
            mBraillePlayerAutoscrollTimer = null;
        }

        mBraillePlayerAutoscrollHandler = new Handler(Looper.myLooper());
        mBraillePlayerAutoscrollTimer = new Timer();
        mBraillePlayerAutoscrollTimer.schedule(new TimerTask() {

            public void run() {

                // The selection is posted to the handler because ListView may only be changed on
                // its UI thread.
                if (mBraillePlayerListViewUpdate) {

                    mBraillePlayerAutoscrollHandler.post(new Runnable() {

                        public void run() {

                            mBraillePlayerListViewBraille.setSelection(mBraillePlayerLine);
                        }
                    });

                    mBraillePlayerListViewUpdate = false;
                }

                if (mBraillePlayerAutoscroll) {

                    // Each tick subtracts TIME_PER_CHAR_STEP from the remaining time. When no more
                    // than one step is left, the row advances.
                    if (mBraillePlayerAutoscrollTime
                            > SettingsBrailleFragment.TIME_PER_CHAR_STEP) {

                        mBraillePlayerAutoscrollTime = mBraillePlayerAutoscrollTime
                                - SettingsBrailleFragment.TIME_PER_CHAR_STEP;
                    } else {

                        // Hold off until the next line's time has been computed
                        mBraillePlayerAutoscrollTime = 5 * 60 * 1000; // 5 minute

                        // The runnable replaces the five-minute hold with the real time for the
                        // new row, so further ticks count down from there.
                        mBraillePlayerAutoscrollHandler.post(new Runnable() {

                            public void run() {

                                //Loop find next line (not empty line)
                                while (true) {

                                    // A blank row after a non-blank one gets one stop, and further
                                    // blank rows are skipped. For example, rows "abc", "", "",
                                    // "def" stop at the first empty row and then go straight to
                                    // "def".
                                    mBraillePlayerLine++;
                                    if (mBraillePlayerLine > (mBraillePlayerLineDatas.size() - 1)) {

                                        // End of book reached, stay on the last line
                                        mBraillePlayerLine = mBraillePlayerLineDatas.size() - 1;
                                        mBraillePlayerAutoscroll = false;
                                        mBraillePlayerButtonScroll.setBackgroundResource(R.drawable.play);
                                        mBraillePlayerButtonScroll.setText(R.string.scroll);
                                        mBraillePlayerButtonScroll.setContentDescription(getString(R.string.scroll));
                                        return;
                                    }

                                    String line = mBraillePlayerLines.get(mBraillePlayerLine);

                                    if (line.isEmpty() || line.trim().isEmpty()) {

                                        if (!mBraillePlayerLineEmpty) {

                                            mBraillePlayerLineEmpty = true;
                                            break;
                                        }
                                    } else {

                                        mBraillePlayerLineEmpty = false;
                                        break;
                                    }
                                }
                                // The wait is computed for the new row before the labels, the
                                // focus announcement and the saved position are refreshed.
                                BraillePlayerAutoScrollTime();
                                BraillePlayerVolumePageLineBookmark();
                                BraillePlayerListViewBrailleFocus();
                                BraillePlayerEditTextShortcutFocus(0);

                                BraillePlayerUpdateReadingPosition();
                            }
                        });
                    }
                } else {

                    // While autoscroll is stopped, a tick only handles the pending selection
                    // above.
                    return;
                }
            }
        }, 5, 5);
    }

    /**
     * Shortens the per-character time by one step while it is above the minimum, then saves it
     * with the reading position and relabels the button. Changed is set even at the limit, so the
     * saved time is no longer replaced by 0.
     */
    public void BraillePlayerDecrease() {

        mBraillePlayerTimePerCharValueChanged = true;

        if (mBraillePlayerTimePerCharValue > SettingsBrailleFragment.TIME_PER_CHAR_MIN) {

            mBraillePlayerTimePerCharValue = mBraillePlayerTimePerCharValue
                    - SettingsBrailleFragment.TIME_PER_CHAR_STEP;

            BraillePlayerUpdateReadingPosition();

            mBraillePlayerButtonTimePerChara.setText(BRAILLE_PLAYER_TIME_PER_CHARACTER.get(0) + mBraillePlayerTimePerCharValue + BRAILLE_PLAYER_TIME_PER_CHARACTER.get(1));
            mBraillePlayerButtonTimePerChara.invalidate();
        }
    }

    /**
     * Lengthens the per-character time by one step while it is below the maximum, saving and
     * relabelling like BraillePlayerDecrease.
     */
    public void BraillePlayerIncrease() {

        mBraillePlayerTimePerCharValueChanged = true;

        if (mBraillePlayerTimePerCharValue < SettingsBrailleFragment.TIME_PER_CHAR_MAX) {

            mBraillePlayerTimePerCharValue = mBraillePlayerTimePerCharValue
                    + SettingsBrailleFragment.TIME_PER_CHAR_STEP;

            BraillePlayerUpdateReadingPosition();

            mBraillePlayerButtonTimePerChara.setText(BRAILLE_PLAYER_TIME_PER_CHARACTER.get(0) + mBraillePlayerTimePerCharValue + BRAILLE_PLAYER_TIME_PER_CHARACTER.get(1));
            mBraillePlayerButtonTimePerChara.invalidate();
        }
    }


    public void BraillePlayerBookHelper() {
        // Nulling the lines makes BraillePlayerListViewBraille02 return early until the new book's
        // lines are built.
        mBraillePlayerLines = null;
        try {

            // Building the helper for mBookId and starting the background load happen only after
            // the helper is created. A not-found, read or empty-volume error is logged and leaves
            // the player without lines.
            braillePlayerBookHelper = new BrailleBookHelper(getActivity().getApplicationContext(), this.mBookId);
            BraillePlayerListViewBraille();
        } catch (DTBFileNotFoundException dfnfe) {

            log.error("Braille book <" + this.mBookId + "> not found", dfnfe);
        } catch (DTBFileReadException dfre) {

            log.error("Braille book <" + this.mBookId + "> error while reading", dfre);
        } catch (DTBInvalidBookVolumeException diwbe) {

            log.error("Braille book <" + this.mBookId + "> volume contained no pages", diwbe);
        }
    }

    /**
     * Each emitted reflow row needs its own copy, because mBraillePlayerLineDataNew is reused and
     * its line counter advances after each add.
     */
    private BraillePlayerLineData BraillePlayerLineDataClone(BraillePlayerLineData mBraillePlayerLineData) {

        BraillePlayerLineData mNew = new BraillePlayerLineData();

        mNew.volume = mBraillePlayerLineData.volume;
        mNew.page = mBraillePlayerLineData.page;
        mNew.line = mBraillePlayerLineData.line;
        mNew.bookmark = mBraillePlayerLineData.bookmark;

        return mNew;
    }

    private String[] BraillePlayerLineSprit(String parse_line) {

        String[] lines = parse_line.split(" ");

        int cnt = 0;
        for (int i = (parse_line.length() - 1); i >= 0; i--) {

            if (parse_line.charAt(i) == ' ') {

                cnt++;
            } else {

                break;
            }
        }

        if (cnt == 0) {

            return lines;
        }

        String[] extend_lines = new String[lines.length + cnt];

        System.arraycopy(lines, 0, extend_lines, 0, lines.length);

        for (int i = lines.length; i < extend_lines.length; i++) {

            extend_lines[i] = "";
        }

        return extend_lines;
    }

    /**
     * Re-wraps the source rows of one page into rows no longer than the display length and appends
     * them to the reflow lists. Text carries from row to row in half_line until a break: an empty
     * row, an indented paragraph start, a right-aligned short word, an unindented row that starts
     * with a space, or a separator row. Output rows keep the volume and page and get new line
     * numbers from 0.
     */
    public void BraillePlayerReflowLines(int volume, int page) {

        BraillePlayerLineData mBraillePlayerLineDataNew = new BraillePlayerLineData();

        mBraillePlayerLineDataNew.volume = volume;
        mBraillePlayerLineDataNew.page = page;
        mBraillePlayerLineDataNew.line = 0;
        mBraillePlayerLineDataNew.bookmark = false;

        // Callers run this only when reflow is On, so the configured display length is the width
        // used here.
        int display_length_value = Constants.DEFAULT_DISPLAY_LENGTH;
        if (mBraillePlayerReflowValue.equals("On")) {

            display_length_value = mBraillePlayerDisplayLengthValue;
        }

        // Indentation state, carried over from one source line to the next
        boolean skip_line_is_indexed = false;

        // half_line holds wrapped text not yet emitted; it is joined with the next source row of
        // the page and flushed at the end.
        String half_line = "";
        // Scans the whole book but processes only the rows of this page, so every call costs time
        // proportional to the book's length.
        for (int i = 0; i < mBraillePlayerLines.size(); i++) {

            BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
            if (mBraillePlayerLineData.volume != volume
                    || mBraillePlayerLineData.page != page) {
                continue;
            }

            // An output row takes the bookmark flag of the source row being processed when it is
            // emitted.
            mBraillePlayerLineDataNew.bookmark = mBraillePlayerLineData.bookmark;

            String parse_line = mBraillePlayerLines.get(i);

            // Splitting on single spaces gives the words, with one empty string for each extra
            // space between words. String.split drops trailing empty strings.
            String[] lines = parse_line.split(" ");
            int lines_length = lines.length;

            boolean skip_line_is_empty = false;

            //empty line case
            if (parse_line.length() == 0) {

                skip_line_is_empty = true;
            }

            if (parse_line.length() == 1 && parse_line.equalsIgnoreCase(" ")) {

                skip_line_is_empty = true;
            }

            // An empty row, or a row of exactly one space, is a paragraph break. Any pending
            // half_line is emitted first, then an empty output row is added.
            if (skip_line_is_empty == true) {

                //Output half_line if exists
                if (half_line.length() > 0) {

                    mBraillePlayerReflowLines.add(half_line);
                    mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                    mBraillePlayerLineDataNew.line++;

                    half_line = "";
                }

                mBraillePlayerReflowLines.add(half_line);
                mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                mBraillePlayerLineDataNew.line++;
            }

            // Indent prefix for the current line
            String line = "";

            if (skip_line_is_empty == false) {

                // Three leading spaces mark an indented row. A paragraph start keeps its leading
                // spaces and turns on indented mode. Later rows that also start with three spaces,
                // while in indented mode, get a four-space prefix instead.
                if (parse_line.startsWith("   ", 0)) {

                    if (skip_line_is_indexed == true) {

                        line = "    ";
                    } else {

                        line = "";
                    }

                    // Paragraph start: first line of the book, after an empty line or on a new page
                    boolean found = false;
                    if (mBraillePlayerLineData.page == 0
                            && mBraillePlayerLineData.line == 0) {

                        found = true;
                    }

                    if (i > 0) {

                        String parse_line_prev = mBraillePlayerLines.get(i - 1);
                        BraillePlayerLineData mBraillePlayerLineDataPrev = mBraillePlayerLineDatas.get(i - 1);
                        if (parse_line_prev.length() == 0 || mBraillePlayerLineData.page != mBraillePlayerLineDataPrev.page) {

                            found = true;
                        }
                    }
                    if (found == true) {

                        // Counts the empty strings before the first word, which equals the number
                        // of leading spaces; for example, "   word" gives 3 and a three-space
                        // prefix.
                        int skip_cnt = 0;
                        int skip_sum = 0;

                        for (skip_cnt = 0; skip_cnt < lines_length; skip_cnt++) {

                            if (lines[skip_cnt].length() == 0) {

                                skip_sum++;
                            } else {

                                break;
                            }
                        }

                        int word_length = 0;
                        if (skip_cnt < lines_length) {

                            word_length = lines[skip_cnt].length();
                        }

                        // Exceeds display_length
                        if (word_length + skip_sum > display_length_value) {

                            // Caps the indent so the first word still fits. For example, with
                            // length 40, three leading spaces and a 39-character word, the indent
                            // becomes 1 space.
                            skip_sum = display_length_value - lines[skip_cnt].length();
                        }

                        line = "";
                        for (int j = 0; j < skip_sum; j++) {

                            line = line + " ";
                        }

                        skip_line_is_indexed = true;
                    }
                } else {

                    // A row without three leading spaces leaves indented mode, so later rows wrap
                    // without a prefix.
                    line = "";
                    skip_line_is_indexed = false;
                }

                //Indented line, output half_line as another line
                if (skip_line_is_indexed == true) {

                    if (half_line.length() > 0) {

                        mBraillePlayerReflowLines.add(half_line);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;
                    }
                    half_line = "";
                }
            }

            // done marks a row fully handled by the right-aligned-word branch, so the unindent and
            // generic wrapping steps below skip it.
            boolean done = false;

            // Line ending with a short right aligned word (at least two extra spaces before it)
            if (skip_line_is_empty == false && skip_line_is_indexed == false
                    && lines.length > 4
                    && lines[lines.length - 1].length() > 0
                    && lines[lines.length - 1].length() <= 6) {

                // Counts the empty strings just before the last word, which are the extra spaces
                // in front of it. For example, "text more words   12" gives 2, enough to treat
                // "12" as right-aligned.
                int space_cnt = 0;
                for (int j = lines.length - 2; j > 0 && lines[j].equalsIgnoreCase(""); j--) {

                    space_cnt++;
                }

                if (space_cnt >= 2) {

                    // The last word, with three spaces in front, is held in str while the rest of
                    // the row, joined to half_line, is wrapped.
                    String str = "   " + lines[lines.length - 1];
                    String[] lines_local;
                    if (half_line.equalsIgnoreCase("")) {

                        lines_local = parse_line.split(" ");
                    } else {

                        lines_local = (half_line + " " + parse_line).split(" ");
                    }

                    int lines_local_length = lines_local.length;

                    String full_line_content = lines_local[0];

                    for (int k = 1; k < lines_local_length - 1; k++) {

                        String add_word = lines_local[k];
                        if (add_word.length() == 0) {

                            add_word = " ";
                        } else if (k > 0 && lines_local[k - 1].length() != 0) {

                            add_word = " " + add_word;
                        }

                        int current_line_length = full_line_content.length();
                        int word_length = add_word.length();
                        int next_word_length = str.length();

                        // When the next word would overflow and str still fits, the current
                        // content is padded so str ends exactly at the display length, emitted,
                        // and wrapping continues with str emptied. For example, at length 20, "abc
                        // def" plus "   12" gets 8 pad spaces.
                        if ((current_line_length + word_length + next_word_length) > display_length_value) {

                            // The right aligned word still fits: pad and output the line
                            if (next_word_length > 0) {

                                int full_line_length = current_line_length + next_word_length;
                                if (full_line_length <= display_length_value) {

                                    for (int j = 0; j < (display_length_value - full_line_length); j++) {

                                        full_line_content = full_line_content + " ";
                                    }

                                    line = full_line_content + str;

                                    mBraillePlayerReflowLines.add(line);
                                    mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                                    mBraillePlayerLineDataNew.line++;

                                    full_line_content = lines_local[k];
                                    str = "";
                                    continue;
                                }
                            }

                            // Exceeding line length
                            if ((current_line_length + word_length) > display_length_value) {

                                // The word does not fit on the current row, so that row is emitted
                                // and the word starts the next one.
                                mBraillePlayerReflowLines.add(full_line_content);
                                mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                                mBraillePlayerLineDataNew.line++;

                                full_line_content = lines_local[k];
                            } else {

                                full_line_content = full_line_content + add_word;
                            }
                        } else {

                            full_line_content = full_line_content + add_word;
                        }
                    }

                    // If nothing overflowed, the right-aligned word is appended directly after the
                    // content and the row is emitted.
                    if (str.length() > 0) {

                        line = full_line_content + str;

                        mBraillePlayerReflowLines.add(line);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;

                        full_line_content = "";
                    }

                    // What remains is trimmed and carried into half_line, to join the next source
                    // row.
                    if (full_line_content.length() > 0) {

                        half_line = full_line_content.trim();
                    } else {

                        half_line = "";
                    }

                    //All lines output, so done
                    done = true;
                }
            }

            //Unindent
            if (skip_line_is_empty == false && skip_line_is_indexed == false && done == false
                    && parse_line.startsWith(" ", 0)) {

                // A row starting with a space, outside indented mode, begins a new output row, so
                // pending half_line text is emitted before it.
                if (half_line.length() > 0) {

                    mBraillePlayerReflowLines.add(half_line);
                    mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                    mBraillePlayerLineDataNew.line++;
                }
                half_line = "";
            }

            // Line separator: leading '-' followed by '#'
            boolean separator_found = false;
            byte[] bytes = parse_line.getBytes();
            // Skips leading '-' bytes and tests only the first other byte. A '#' after at least
            // one '-' makes the row a separator, emitted alone and cut to its last display-length
            // characters when longer. Any other byte ends the check.
            for (int j = 0; j < bytes.length; j++) {

                if (bytes[j] == '-') {
                    continue;
                }

                if (j > 0 && bytes[j] == '#') {

                    if (parse_line.length() <= display_length_value) {

                        line = parse_line.substring(0);
                    } else {

                        line = parse_line.substring(parse_line.length() - display_length_value);
                    }

                    if (half_line.length() > 0) {

                        mBraillePlayerReflowLines.add(half_line);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;

                        half_line = "";
                    }

                    mBraillePlayerReflowLines.add(line);
                    mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                    mBraillePlayerLineDataNew.line++;

                    separator_found = true;
                }
                break;
            }

            // Line separator: full length line made only of '7' or only of 'g'
            boolean full_separator_found = false;
            byte[] separator_bytes = parse_line.getBytes();
            int separator_length = separator_bytes.length;
            // A row at least the display length long, made of one repeated '7' or 'g', is emitted
            // alone, cut to the display length, after any pending half_line.
            if (separator_length >= display_length_value) {

                int found_separator_cnt;
                for (found_separator_cnt = 0; found_separator_cnt < separator_length
                        && separator_bytes[found_separator_cnt] == '7'; found_separator_cnt++) {
                }

                if (found_separator_cnt == separator_length) {

                    line = parse_line.substring(0, display_length_value);

                    if (half_line.length() > 0) {

                        mBraillePlayerReflowLines.add(half_line);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;

                        half_line = "";
                    }

                    mBraillePlayerReflowLines.add(line);
                    mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                    mBraillePlayerLineDataNew.line++;

                    full_separator_found = true;
                }

                for (found_separator_cnt = 0; found_separator_cnt < separator_length
                        && separator_bytes[found_separator_cnt] == 'g'; found_separator_cnt++) {
                }

                if (found_separator_cnt == separator_length) {

                    line = parse_line.substring(0, display_length_value);

                    if (half_line.length() > 0) {

                        mBraillePlayerReflowLines.add(half_line);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;

                        half_line = "";
                    }

                    mBraillePlayerReflowLines.add(line);
                    mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                    mBraillePlayerLineDataNew.line++;

                    full_separator_found = true;
                }
            }

            // Generic: join with the half line and wrap at display length
            if (done == false && full_separator_found == false && skip_line_is_empty == false && separator_found == false) {

                // The generic case joins half_line and the row, then wraps the words at the
                // display length, starting after the indent prefix in line.
                String[] lines_local;
                if (half_line.equalsIgnoreCase("")) {

                    lines_local = parse_line.split(" ");
                } else {

                    lines_local = (half_line + " " + parse_line).split(" ");
                }

                int lines_local_length = lines_local.length;

                String full_line_content = line;
                boolean found = false;
                // In unindented mode, runs of empty strings (extra spaces) merge with the word
                // after them into one token, so the spacing moves with that word. A word after a
                // single separator gets one leading space.
                for (int j = 0; j < lines_local_length; j++) {

                    String add_word = lines_local[j];
                    if (add_word.length() > 0) {

                        found = true;
                    }

                    boolean spaces_added = false;
                    if (add_word.length() == 0) {

                        if (skip_line_is_indexed == false) {

                            // Keep runs of spaces together with the following word
                            spaces_added = true;
                            add_word = "";
                            for (; j < lines_local_length; j++) {

                                if (lines_local[j].length() != 0) {

                                    add_word = add_word + lines_local[j];
                                    break;
                                }
                                add_word = add_word + " ";
                            }
                        }
                    } else {

                        if (j > 0 && lines_local[j - 1].length() != 0) {

                            add_word = " " + add_word;
                        }
                    }

                    // For example, at length 10, "one", " two", " three" build "one two" (7);
                    // adding " three" would make 13, so "one two" is emitted and "three" starts
                    // the next row.
                    if ((full_line_content.length() + add_word.length()) <= display_length_value) {

                        full_line_content = full_line_content + add_word;
                    } else {

                        mBraillePlayerReflowLines.add(full_line_content);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;

                        if (skip_line_is_indexed == true) {

                            // In indented mode, a wrapped continuation row starts with a
                            // four-space prefix.
                            full_line_content = "    " + lines_local[j];
                        } else {

                            if (spaces_added == false) {

                                add_word = lines_local[j];
                            }

                            // Until a non-empty word has been seen, the new row keeps the merged
                            // token with its leading spaces; after that it starts with the bare
                            // word.
                            full_line_content = (found == true) ? lines_local[j] : add_word;
                        }
                    }
                }

                if (full_line_content.length() > 0 && skip_line_is_indexed == false) {

                    // Not output yet, continued with the next line
                    half_line = full_line_content;
                } else {

                    // In indented mode, leftover text is emitted at once instead of being carried,
                    // so each indented source row ends its own output rows.
                    if (full_line_content.length() > 0) {

                        mBraillePlayerReflowLines.add(full_line_content);
                        mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
                        mBraillePlayerLineDataNew.line++;
                    }
                    half_line = "";
                }
            }
        }

        //Last line
        if (half_line.length() > 0) {

            // half_line is local to this call, so flushing here keeps one page's text from joining
            // the next page.
            mBraillePlayerReflowLines.add(half_line);
            mBraillePlayerReflowLineDatas.add(BraillePlayerLineDataClone(mBraillePlayerLineDataNew));
            mBraillePlayerLineDataNew.line++;
        }
    }

    /**
     * Runs on the background executor. It rebuilds both row lists from every volume, page and line
     * of the parsed book, using zero-based numbers. When reflow is On it reflows each page after
     * its rows are added, then replaces the lists with the reflowed rows. Finally it marks the
     * bookmarked rows.
     */
    public void BraillePlayerListViewBraille01() {

        // Cleared because any pending unsaved position refers to rows that are being replaced.
        mBraillePlayerNeedReadingPositionUpdate = false;

        mBraillePlayerLineDatas = new ArrayList<BraillePlayerLineData>();
        mBraillePlayerLines = new ArrayList<String>();

        //Reflowed lines
        mBraillePlayerReflowLineDatas = new ArrayList<BraillePlayerLineData>();
        mBraillePlayerReflowLines = new ArrayList<String>();

        ArrayList<BrailleBookVolume> volumes = braillePlayerBookHelper.getBrailleBook()
                .getBrailleBookVolumes();
        for (int volume = 0; volume < volumes.size(); volume++) {

            BrailleBookVolume mBrailleBookVolumn = volumes.get(volume);

            ArrayList<BraillePage> pages = mBrailleBookVolumn.getPages();

            for (int page = 0; page < pages.size(); page++) {

                BraillePage mBraillePage = pages.get(page);

                ArrayList<BrailleLine> lines = mBraillePage.getLines();

                for (int line = 0; line < lines.size(); line++) {

                    BrailleLine mBrailleLine = lines.get(line);
                    String parse_line = mBrailleLine.getLine();

                    BraillePlayerLineData mBraillePlayerLineData = new BraillePlayerLineData();
                    mBraillePlayerLineData.volume = volume;
                    mBraillePlayerLineData.page = page;
                    mBraillePlayerLineData.line = line;
                    mBraillePlayerLineData.bookmark = false;

                    mBraillePlayerLineDatas.add(mBraillePlayerLineData);
                    mBraillePlayerLines.add(parse_line);
                }

                //Reflow this page
                if (mBraillePlayerReflowValue.equals("On")) {

                    // Runs after this page's rows are appended, because BraillePlayerReflowLines
                    // reads the page from mBraillePlayerLines.
                    BraillePlayerReflowLines(volume, page);
                }
            }
        }

        //Replace mBraillePlayerLines
        if (mBraillePlayerReflowValue.equals("On")) {

            // The reflow lists hold the whole book at this point, so the main lists are rebuilt
            // from them in the same order, keeping the two lists parallel.
            mBraillePlayerLineDatas = new ArrayList<BraillePlayerLineData>();
            mBraillePlayerLines = new ArrayList<String>();

            for (int i = 0; i < mBraillePlayerReflowLineDatas.size(); i++) {

                mBraillePlayerLineDatas.add(mBraillePlayerReflowLineDatas.get(i));
                mBraillePlayerLines.add(mBraillePlayerReflowLines.get(i));
            }
        }

        //Bookmark
        List<BrailleBookmark> brailleBookmarkList = braillePlayerBookHelper.getBrailleBookmarks();
        for (BrailleBookmark brailleBookmark : brailleBookmarkList) {

            BraillePlayerLineData mBraillePlayerLineData;
            for (int i = 0; i < mBraillePlayerLineDatas.size(); i++) {

                mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                if (brailleBookmark.getVolumeNumber() == mBraillePlayerLineData.volume
                        && brailleBookmark.getPageNumber() == mBraillePlayerLineData.page
                        && brailleBookmark.getLineNumber() == mBraillePlayerLineData.line) {

                    //Bookmark (mark normal case)
                    mBraillePlayerLineData.bookmark = true;

                    mBraillePlayerLineDatas.set(i, mBraillePlayerLineData);

                    break;
                }
                if (brailleBookmark.getVolumeNumber() == mBraillePlayerLineData.volume
                        && brailleBookmark.getPageNumber() < mBraillePlayerLineData.page
                        && brailleBookmark.getLineNumber() > mBraillePlayerLineData.line) {

                    //Bookmarked line not present, mark the previous line
                    mBraillePlayerLineData = mBraillePlayerLineDatas.get(i - 1);

                    mBraillePlayerLineData.bookmark = true;

                    mBraillePlayerLineDatas.set(i - 1, mBraillePlayerLineData);

                    break;
                }
            }
        }
    }

    /**
     * Main-thread step after loading. It returns without an activity, without lines or while
     * loading. Otherwise it attaches an adapter over mBraillePlayerLines, restores the saved row
     * and level, records the book as the current reading book, and installs listeners that keep
     * mBraillePlayerLine following the list.
     */
    public void BraillePlayerListViewBraille02() {

        if (getActivity() == null) {
            return;
        }

        if (mBraillePlayerLines == null) {
            return;
        }

        if (mBraillePlayerDataLoading) {
            return;
        }

        Context context = getActivity().getApplicationContext();
        mBraillePlayerAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, mBraillePlayerLines) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView textView = (TextView) super.getView(position, convertView, parent);

                textView.setTypeface(mBraillePlayerBrailleTypeface);
                textView.setTextSize(mBraillePlayerBrailleTextSize);

                // Each row is as tall as the list itself and shows one ellipsized line, so exactly
                // one braille row fills the view and scrolling moves row by row.
                int height = mBraillePlayerListViewBraille.getHeight();
                textView.setHeight(height);

                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(mContrastTextColor);
                textView.setBackgroundColor(mContrastBackgroundColor);

                return textView;
            }
        };
        mBraillePlayerListViewBraille.setDividerHeight(5);
        mBraillePlayerListViewBraille.setAdapter(mBraillePlayerAdapter);

        // Reset to 0 first, so a book with no saved position opens at the top.
        mBraillePlayerLine = 0;
        BraillePlayerGetReadingPosition();

        BraillePlayerVolumePageLineBookmark();

        BraillePlayerSelectLabel();

        // Records this book, type and format with the user activity service, which initViews reads
        // to reopen it later.
        mUserActivityService.updateCurrentReadingBook(mBookId, mBookType, mBookFormat);

        // When a screen reader focuses a row, that row becomes current, is saved if it changed,
        // and the next timer tick selects it again. Clearing accessibility focus stops autoscroll.
        mBraillePlayerListViewBraille.setAccessibilityDelegate(new View.AccessibilityDelegate() {

            @Override
            public boolean onRequestSendAccessibilityEvent(ViewGroup viewGroupParent, View viewChild, AccessibilityEvent accessibilityEvent) {

                if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {

                    int child_index = -1;
                    for (int i = 0; i < viewGroupParent.getChildCount(); i++) {
                        View v = viewGroupParent.getChildAt(i);

                        if (v == viewChild) {
                            child_index = i;
                            break;
                        }
                    }

                    int line = mBraillePlayerLine;
                    // The row is the first visible position plus the child's index among the
                    // list's children; for example, first visible 40 and child index 1 give row
                    // 41.
                    mBraillePlayerLine = mBraillePlayerListViewBraille.getFirstVisiblePosition() + child_index;

                    BraillePlayerVolumePageLineBookmark();

                    if (line != mBraillePlayerLine) {

                        BraillePlayerUpdateReadingPosition();
                    }
                    mBraillePlayerListViewBraille.setSelection(mBraillePlayerLine);

                    mBraillePlayerListViewUpdate = true;
                }

                // Stop auto scroll when the accessibility focus is cleared
                if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                    if (mBraillePlayerAutoscroll) {
                        mBraillePlayerAutoscroll = false;
                        mBraillePlayerButtonScroll.setBackgroundResource(R.drawable.play);
                        mBraillePlayerButtonScroll.setText(R.string.scroll);
                        mBraillePlayerButtonScroll.setContentDescription(getString(R.string.scroll));
                    }
                }
                return super.onRequestSendAccessibilityEvent(viewGroupParent, viewChild, accessibilityEvent);
            }
        });

        // Any scroll makes the first visible row current and marks the position unsaved. It then
        // re-posts a 100 ms settle task, so the list snaps into place and the position is saved
        // once, after scrolling stops.
        mBraillePlayerListViewBraille.setOnScrollChangeListener(new View.OnScrollChangeListener() {

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                int firstVisible = mBraillePlayerListViewBraille.getFirstVisiblePosition();
                if (firstVisible != mBraillePlayerLine) {

                    mBraillePlayerLine = firstVisible;
                    mBraillePlayerNeedReadingPositionUpdate = true;
                    BraillePlayerVolumePageLineBookmark();
                }

                if (mBraillePlayerBrailleTextScrollRunner != null) {

                    mBraillePlayerListViewBraille.removeCallbacks(mBraillePlayerBrailleTextScrollRunner);
                } else {

                    mBraillePlayerBrailleTextScrollRunner = new Runnable() {
                        @Override
                        public void run() {

                            int firstVisiblePosition = mBraillePlayerListViewBraille.getFirstVisiblePosition();

                            View firstView = mBraillePlayerListViewBraille.getChildAt(0);
                            if (firstView != null) {

                                int top = firstView.getTop();
                                // For example, with 200-pixel rows, a top at -120 is more than
                                // half scrolled out, so the next row becomes current. A top at -50
                                // selects the current row again so it sits at the top.
                                if (top < -(firstView.getHeight() / 2)) {

                                    mBraillePlayerLine = firstVisiblePosition + 1;
                                    mBraillePlayerNeedReadingPositionUpdate = true;
                                    mBraillePlayerListViewBraille.setSelection(mBraillePlayerLine);
                                    BraillePlayerVolumePageLineBookmark();

                                } else if (top < 0) {

                                    mBraillePlayerListViewBraille.setSelection(mBraillePlayerLine);
                                }
                            }

                            if (mBraillePlayerNeedReadingPositionUpdate) {

                                BraillePlayerUpdateReadingPosition();
                            }

                            // Nulled after running, so the next scroll event creates a fresh
                            // settle task.
                            mBraillePlayerBrailleTextScrollRunner = null;
                        }
                    };
                }
                mBraillePlayerListViewBraille.postDelayed(mBraillePlayerBrailleTextScrollRunner, 100);
            }
        });
    }

    /**
     * Loads the book off the main thread. A loading dialog is posted to appear after one second,
     * the rows are built on a new single-thread executor, and the result step is posted back to
     * the handler of the thread that created the task.
     */
    private class BraillePlayerListViewBrailleTask {

        androidx.appcompat.app.AlertDialog alertDialog = null;
        /**
         * Bound to the looper of the creating thread, the main thread when started from
         * BraillePlayerListViewBraille, so the dialog and result steps run there.
         */
        private Handler handler = new Handler(Looper.myLooper());

        public BraillePlayerListViewBrailleTask() {

        }

        public void execute() throws Exception {

            onExecute();
        }

        /**
         * All three steps run in order on the executor thread; the first and last steps only post
         * work to the handler.
         */
        private void onExecute() throws Exception {

            ExecutorService executorService = Executors.newSingleThreadExecutor();

            executorService.submit(new Runnable() {

                @Override
                public void run() {

                    onPreExecute();

                    doInBackground();

                    onPostExecute();
                }
            });
        }

        protected void onPreExecute() {

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // handler is read as a field when the runnable runs. The result step nulls it,
                    // so a load whose result is handled within the first second never shows the
                    // dialog.
                    if (handler == null) {

                        return;
                    }

                    // No context means the fragment is detached, so there is nothing to show the
                    // dialog in.
                    if (getContext() == null) {

                        return;
                    }

                    androidx.appcompat.app.AlertDialog.Builder alert_dialog_builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    alertDialog = alert_dialog_builder
                            .setMessage(getString(R.string.Loading___))
                            .create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);

                    alertDialog.show();
                }
            }, 1000);
        }

        /**
         * Builds the lists off the main thread. The prev/next dispatchers and
         * BraillePlayerListViewBraille02 skip their work while mBraillePlayerDataLoading is set.
         */
        protected Boolean doInBackground(final String... args) {

            BraillePlayerListViewBraille01();

            return true;
        }

        protected void onPostExecute() {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // Cleared here on the main thread, because BraillePlayerListViewBraille02
                    // returns early while the flag is set.
                    mBraillePlayerDataLoading = false;
                    BraillePlayerListViewBraille02();

                    if (alertDialog != null) {

                        alertDialog.dismiss();
                        alertDialog = null;
                    }

                    // Saves the restored row straight away, together with the per-character time
                    // and level just read from the saved position.
                    BraillePlayerUpdateReadingPosition();

                    BraillePlayerEditTextShortcutFocus(500);
                    BraillePlayerListViewBrailleFocus();

                    // Marks the task finished so the delayed dialog runnable, if still pending,
                    // returns without showing.
                    handler = null;
                }
            });
        }
    }

    public void BraillePlayerVolumePageLineBookmark() {

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);

        mBraillePlayerLineDatas.set(mBraillePlayerLine, mBraillePlayerLineData);

        String content = BRAILLE_PLAYER_SELECT_LIST.get(1) + " " + String.valueOf(mBraillePlayerLineData.volume + 1) + " "
                + BRAILLE_PLAYER_SELECT_LIST.get(0) + " " + String.valueOf(mBraillePlayerLineData.page + 1) + " "
                + BRAILLE_PLAYER_SELECT_LIST.get(4) + " " + String.valueOf(mBraillePlayerLineData.line + 1);

        // The spoken summary names the bookmark even on the first and last rows, where the visual
        // indicator is hidden below.
        if (mBraillePlayerLineData.bookmark) {

            content = content + " Bookmark";
        }

        mBraillePlayerTextViewVPLB.setContentDescription(content);
        mBraillePlayerTextViewVPLB.invalidate();

        mBraillePlayerTextViewVolume.setText(BRAILLE_PLAYER_SELECT_LIST.get(1) + " " + String.valueOf(mBraillePlayerLineData.volume + 1));
        mBraillePlayerTextViewPage.setText(BRAILLE_PLAYER_SELECT_LIST.get(0) + " " + String.valueOf(mBraillePlayerLineData.page + 1));
        mBraillePlayerTextViewLine.setText(BRAILLE_PLAYER_SELECT_LIST.get(4) + " " + String.valueOf(mBraillePlayerLineData.line + 1));

        mBraillePlayerTextViewVolume.invalidate();

        //Bookmark
        if (mBraillePlayerLineData.bookmark) {

            mBraillePlayerTextViewBookmark.setVisibility(View.VISIBLE);
        } else {

            mBraillePlayerTextViewBookmark.setVisibility(View.INVISIBLE);
        }

        //No bookmark indicator on the first and the last line
        if (mBraillePlayerLine == 0
                || mBraillePlayerLine == (mBraillePlayerLineDatas.size() - 1)) {

            //Bookmark (Not bookmarked)
            mBraillePlayerTextViewBookmark.setVisibility(View.INVISIBLE);
        }
    }

    public void BraillePlayerListViewBrailleScroll() {

        // Scrolls the list so the current row is at the top, without changing focus.
        mBraillePlayerListViewBraille.setSelection(mBraillePlayerLine);
    }

    /**
     * Focuses the list, selects the current row, and 100 ms later, once the list has laid out,
     * sends a focus accessibility event from that row's view so a screen reader announces it.
     */
    public void BraillePlayerListViewBrailleFocus() {

        mBraillePlayerListViewBraille.setFocusable(true);
        mBraillePlayerListViewBraille.setFocusableInTouchMode(true);
        if (!mBraillePlayerListViewBraille.requestFocus()) {

            mBraillePlayerListViewBraille.requestFocusFromTouch();
        }

        mBraillePlayerListViewBraille.setSelection(mBraillePlayerLine);

        // The row is captured now and written back after the delay, so scroll or accessibility
        // callbacks fired by the selection cannot leave a different row current.
        final int mLineSave = mBraillePlayerLine;
        mBraillePlayerListViewBraille.postDelayed(new Runnable() {

            @Override
            public void run() {

                int firstVisiblePosition = mBraillePlayerListViewBraille.getFirstVisiblePosition();
                // The child index is the row minus the first visible position. A row that is not
                // on screen has no child, and no event is sent.
                View listViewItemTextView = mBraillePlayerListViewBraille.getChildAt(mLineSave - firstVisiblePosition);
                if (listViewItemTextView != null) {

                    listViewItemTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }

                mBraillePlayerLine = mLineSave;
            }
        }, 100);
    }

    public void BraillePlayerEditTextShortcutFocus(int delay) {

        // The shortcut field is focused now and again after the delay, because list selection and
        // announcements can move focus, and typed command keys must reach this field.
        mBraillePlayerEditTextShortcut.requestFocus();

        //Focus EditText again after the delay
        Handler brailleHandler = new Handler(Looper.getMainLooper());
        // A delay of 0 still posts, so the second request runs after the events already queued.
        brailleHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                mBraillePlayerEditTextShortcut.requestFocus();

                int firstVisiblePosition = mBraillePlayerListViewBraille.getFirstVisiblePosition();
                View listViewItemTextView = mBraillePlayerListViewBraille.getChildAt(mBraillePlayerLine - firstVisiblePosition);
                if (listViewItemTextView != null) {

                    listViewItemTextView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                } else {
                    int index = mBraillePlayerLine;
                }
            }
        }, delay);
    }

    /**
     * Opens PlayBrailleNavigationActivity with the book id, the volume count, the current volume
     * and its page count, and one entry per stored bookmark. A type of -1 picks bookmark
     * navigation at the Bookmark level and page navigation otherwise.
     */
    public void BraillePlayerNavigation(int type) {

        Intent navigationIntent = new Intent(mContext, PlayBrailleNavigationActivity.class);
        navigationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The extra keys, including their spelling, must match the keys that
        // PlayBrailleNavigationActivity reads and returns.
        navigationIntent.putExtra("PLAY_BRAIILE_NAVIGATION_BOOK_ID", mBookId);

        int volumes = braillePlayerBookHelper.getBrailleBook().getBrailleBookVolumes().size();
        navigationIntent.putExtra("PLAY_BRAIILE_NAVIGATION_VOLUMES", volumes);

        int volume = mBraillePlayerLineDatas.get(mBraillePlayerLine).volume;
        int pages = braillePlayerBookHelper.getBrailleBook().getBrailleBookVolumes().get(volume).getPages().size();

        navigationIntent.putExtra("PLAY_BRAIILE_NAVIGATION_VOLUME", volume);
        navigationIntent.putExtra("PLAY_BRAIILE_NAVIGATION_PAGES", pages);

        //Bookmark
        ArrayList<String> listBookmark = new ArrayList<>();

        // Each bookmark entry is its title, a newline, and the text of the row matching its
        // volume, page and line exactly. When no row matches, as can happen after reflow, nothing
        // follows the newline.
        List<BrailleBookmark> brailleBookmarkList = braillePlayerBookHelper.getBrailleBookmarks();
        for (BrailleBookmark brailleBookmark : brailleBookmarkList) {

            String title = brailleBookmark.getTitle() + "\n";

            BraillePlayerLineData mBraillePlayerLineData;
            for (int i = 0; i < mBraillePlayerLineDatas.size(); i++) {

                mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                if (mBraillePlayerLineData.volume != brailleBookmark.getVolumeNumber()) {
                    continue;
                }
                if (mBraillePlayerLineData.page != brailleBookmark.getPageNumber()) {
                    continue;
                }
                if (mBraillePlayerLineData.line != brailleBookmark.getLineNumber()) {
                    continue;
                }

                title = title + mBraillePlayerLines.get(i);

                break;
            }

            // Entries keep the order of getBrailleBookmarks, so the position returned by the
            // activity indexes the same list.
            listBookmark.add(title);
        }
        navigationIntent.putExtra("PLAY_BRAILLE_NAVIGATION_BOOKMARKS", listBookmark);

        if (type == -1) {
            if (braillePlayerSelect == BRAILLE_PLAYER_SELECT_BOOKMARK) {

                type = PlayBrailleNavigationActivity.TYPE_BOOKMARK;
            } else {

                type = PlayBrailleNavigationActivity.TYPE_PAGE;
            }
        }

        navigationIntent.putExtra("PLAY_BRAIILE_NAVIGATION_TYPE", type);

        // Set just before launch, so the shared result callback hands the result to
        // BraillePlayerNavigationOnActivityResult.
        navigationRequestCode = PLAY_BRAILLE_NAVIGATION_REQUEST_CODE;
        startActivityForResult.launch(navigationIntent);
        // Tells the host that a sub-activity is starting, before the fragment loses focus.
        mCallback.setGotoSubActivity();
    }

    public boolean RecentlyReadInvalidArea(int x, int y) {

        return false;
    }

    /**
     * Acts only on OK results with data for the navigation request code. A volume moves to that
     * volume's first row, and a page to that page's first row in the current volume. A bookmark
     * position is mapped to a row like in BraillePlayerListViewBraille01. The labels, focus and
     * saved position then refresh, even when nothing matched.
     */
    public void BraillePlayerNavigationOnActivityResult(int requestCode, int resultCode, Intent data) {

        final Activity activity = getActivity();

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == PLAY_BRAILLE_NAVIGATION_REQUEST_CODE
                    && data != null) {

                // get the resulting bundle from the intent
                Bundle resultBundle = data.getExtras();

                //Volume/Page
                int ret_type = resultBundle.getInt("PLAY_BRAIILE_NAVIGATION_TYPE");
                // The returned volume is compared with zero-based row data, the same numbering
                // that BraillePlayerNavigation sent.
                if (ret_type == PlayBrailleNavigationActivity.TYPE_VOLUME) {

                    int volume = resultBundle.getInt("PLAY_BRAIILE_NAVIGATION_VOLUME");
                    for (int i = 0; i < mBraillePlayerLineDatas.size(); i++) {

                        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                        if (mBraillePlayerLineData.volume == volume) {

                            mBraillePlayerLine = i;
                            break;
                        }
                    }
                }
                if (ret_type == PlayBrailleNavigationActivity.TYPE_PAGE) {

                    int volume = mBraillePlayerLineDatas.get(mBraillePlayerLine).volume;
                    int page = resultBundle.getInt("PLAY_BRAIILE_NAVIGATION_PAGE");

                    for (int i = 0; i < mBraillePlayerLineDatas.size(); i++) {

                        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                        if (mBraillePlayerLineData.volume == volume
                                && mBraillePlayerLineData.page == page) {

                            mBraillePlayerLine = i;
                            break;
                        }
                    }
                }

                //Bookmark
                if (ret_type == PlayBrailleNavigationActivity.TYPE_BOOKMARK) {

                    // position indexes the helper's bookmark list, in the same order used to build
                    // the titles sent in BraillePlayerNavigation.
                    int position = resultBundle.getInt("PLAY_BRAILLE_NAVIGATION_BOOKMARK");

                    List<BrailleBookmark> brailleBookmarkList = braillePlayerBookHelper.getBrailleBookmarks();
                    BrailleBookmark brailleBookmark = brailleBookmarkList.get(position);

                    BraillePlayerLineData mBraillePlayerLineData;
                    for (int i = 0; i < mBraillePlayerLineDatas.size(); i++) {

                        mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                        if (brailleBookmark.getVolumeNumber() == mBraillePlayerLineData.volume
                                && brailleBookmark.getPageNumber() == mBraillePlayerLineData.page
                                && brailleBookmark.getLineNumber() == mBraillePlayerLineData.line) {

                            mBraillePlayerLine = i;
                            break;
                        }
                        if (brailleBookmark.getVolumeNumber() == mBraillePlayerLineData.volume
                                && brailleBookmark.getPageNumber() < mBraillePlayerLineData.page
                                && brailleBookmark.getLineNumber() > mBraillePlayerLineData.line) {

                            //Bookmarked line not present, go to the previous line
                            mBraillePlayerLine = i - 1;
                            break;
                        }
                    }
                }

                BraillePlayerVolumePageLineBookmark();
                BraillePlayerListViewBrailleFocus();
                BraillePlayerEditTextShortcutFocus(1000);

                BraillePlayerUpdateReadingPosition();
            }
        }
    }

    /**
     * Saves the current row to BookReadingService. It stores the row's volume, page and line (the
     * reflowed line number when reflow is On), the absolute row index, the per-character time and
     * the navigation level. It then clears the pending-update flag.
     */
    private void BraillePlayerUpdateReadingPosition() {

        BookReadingInfo bookReadingInfo = new BookReadingInfo();

        BraillePlayerLineData mBraillePlayerLineData = mBraillePlayerLineDatas.get(mBraillePlayerLine);

        bookReadingInfo.setBookId(this.mBookId);
        bookReadingInfo.setBookType(this.mBookType);
        bookReadingInfo.setBookFormat(this.mBookFormat);
        bookReadingInfo.setVolumeNumber(mBraillePlayerLineData.volume);
        bookReadingInfo.setPageNumber(mBraillePlayerLineData.page);
        bookReadingInfo.setLineNumber(mBraillePlayerLineData.line);
        bookReadingInfo.setAbsoluteLine(mBraillePlayerLine);
        bookReadingInfo.setTimePerChar(mBraillePlayerTimePerCharValue);

        // Storing 0 while the preference default is in use and unchanged makes
        // BraillePlayerGetReadingPosition read the preference again next time.
        if (mBraillePlayerTimePerCharValueNew) {

            if (!mBraillePlayerTimePerCharValueChanged) {

                bookReadingInfo.setTimePerChar(0);
            }
        }

        bookReadingInfo.setNavigationLevel(braillePlayerSelect);

        mBookReadingService.updateBrailleBookReadingPos(bookReadingInfo);

        mBraillePlayerNeedReadingPositionUpdate = false;
    }

    /**
     * Restores the row, per-character time and navigation level saved for this book. The absolute
     * row is used first and then replaced by the row matching the saved volume, page and line.
     */
    private void BraillePlayerGetReadingPosition() {

        BookReadingInfo bookReadingInfo = mBookReadingService.getReadingPos(this.mBookId, this.mBookType, this.mBookFormat, false);
        if (bookReadingInfo != null) {

            mBraillePlayerLine = bookReadingInfo.getAbsoluteLine();

            if (mBraillePlayerLines != null) {

                int volume = bookReadingInfo.getVolumeNumber();
                int page = bookReadingInfo.getPageNumber();
                int line = bookReadingInfo.getLineNumber();

                BraillePlayerLineData mBraillePlayerLineData;
                for (int i = 0; i < mBraillePlayerLines.size(); i++) {

                    mBraillePlayerLineData = mBraillePlayerLineDatas.get(i);
                    if (mBraillePlayerLineData.volume == volume
                            && mBraillePlayerLineData.page == page
                            && mBraillePlayerLineData.line == line) {

                        mBraillePlayerLine = i;
                        break;
                    }
                    if (mBraillePlayerLineData.volume == volume
                            && mBraillePlayerLineData.page > page) {

                        mBraillePlayerLine = i - 1;
                        break;
                    }
                    if (mBraillePlayerLineData.volume > volume) {

                        mBraillePlayerLine = i - 1;
                        break;
                    }
                }
                // With no later page or volume, the saved row was on the last page.
                if (mBraillePlayerLine >= mBraillePlayerLines.size()) {
                    mBraillePlayerLine = mBraillePlayerLines.size() - 1;
                }
            }

            // A stored 0 means no per-book value, so the preference is used and New is set. This
            // pairs with the 0 written by BraillePlayerUpdateReadingPosition.
            mBraillePlayerTimePerCharValue = bookReadingInfo.getTimePerChar();

            if (mBraillePlayerTimePerCharValue == 0) {

                mBraillePlayerTimePerCharValue = PreferenceConnector.readInteger(getActivity(), "time_per_char_value", Constants.DEFAULT_TIME_PER_CHAR);
                mBraillePlayerTimePerCharValueNew = true;
            }

            braillePlayerSelect = bookReadingInfo.getNavigationLevel();
        } else {

            log.debug("Not found bookReadingInfo, or this book is opened for the first time.");

            // A first opening starts at the top, with the preference time and the Page level.
            mBraillePlayerLine = 0;

            mBraillePlayerTimePerCharValue = PreferenceConnector.readInteger(getActivity(), "time_per_char_value", Constants.DEFAULT_TIME_PER_CHAR);
            mBraillePlayerTimePerCharValueNew = true;

            braillePlayerSelect = BRAILLE_PLAYER_SELECT_PAGE;
        }

        // The button label is rebuilt because the per-character time may have changed to the
        // book's stored value.
        mBraillePlayerButtonTimePerChara.setText(BRAILLE_PLAYER_TIME_PER_CHARACTER.get(0) + mBraillePlayerTimePerCharValue + BRAILLE_PLAYER_TIME_PER_CHARACTER.get(1));
        mBraillePlayerButtonTimePerChara.invalidate();

    }

    private void BraillePlayerListViewBraille() {

        BraillePlayerListViewBrailleTask brailleTask = new BraillePlayerListViewBrailleTask();

        try {

            // The flag is set before the task starts, so the navigation dispatchers ignore input
            // from this point on. The task's result step clears it on the main thread.
            mBraillePlayerDataLoading = true;
            brailleTask.execute();
        } catch (Exception e) {

        }
    }

    /**
     * Routes the player's clickable views to their actions inside one try block that logs any
     * exception. Views with no matching case fall through to default and do nothing.
     */
    private View.OnClickListener BraillePlayerButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                switch (view.getId()) {
                    case R.id.braille_player_Button_navigation:
                        BraillePlayerNavigation(-1);
                        break;

                    case R.id.braille_player_ImageButton_bookmark:
                        playBeep();
                        BraillePlayerBookmark();
                        break;

                    case R.id.braille_player_ImageButton_prev:
                        playBeep();
                        // Clicks pass false, so navigation from the buttons does not move focus
                        // back to the shortcut field, while keyboard shortcuts pass true.
                        BraillePlayerSelectPrev(false);
                        break;

                    case R.id.braille_player_Button_select:
                        playBeep();
                        BraillePlayerSelect(false);
                        break;

                    case R.id.braille_player_ImageButton_next:
                        playBeep();
                        BraillePlayerSelectNext(false);
                        break;

                    case R.id.braille_player_ImageButton_scroll:
                        playBeep();
                        BraillePlayerAutoScroll();
                        break;

                    case R.id.braille_player_ImageButton_decrease:
                        playBeep();
                        BraillePlayerDecrease();
                        break;

                    case R.id.braille_player_ImageButton_increase:
                        playBeep();
                        BraillePlayerIncrease();
                        break;

                    case R.id.braille_player_Button_search_go:
                        playBeep();
                        BraillePlayerSearchGo();
                        break;

                    case R.id.braille_player_Button_search_cancel:
                        playBeep();
                        BraillePlayerSearchCancel();
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                log.error("Error occured during onclick() :" + e.getMessage(), e);
            }
        }
    };

    /**
     * Handles the local "setting-update-broadcasted-message" broadcast registered in onStart. A
     * "contrast" reason rebuilds the views with the new colors, reattaches the adapter and
     * restores focus and the search text, as onResume does. Other reasons are ignored.
     */
    public class SettingUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String reason = intent.getStringExtra("reason");
            if (reason.equals("contrast")) {

                // Read before the rebuild, because populateViewForOrientation replaces the search
                // EditText.
                String search_text = String.valueOf(mBraillePlayerEditTextSearch.getText());

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                populateViewForOrientation(inflater, (ViewGroup) getView());

                BraillePlayerListViewBraille02();
                BraillePlayerEditTextShortcutFocus(500);
                BraillePlayerListViewBrailleFocus();

                if (search_text != null && search_text.length() > 0) {

                    mBraillePlayerEditTextSearch.setText(search_text);
                }
            }
        }
    }

    /**
     * Position of one displayed row: zero-based volume, page and line within the page, plus
     * whether a bookmark maps to the row. The bookmark methods change these fields in place
     * through the list.
     */
    private class BraillePlayerLineData {

        int volume = 0;
        int page = 0;
        int line = 0;
        boolean bookmark = false;
    }

    /**
     * Opens RecentlyReadActivity, storing its request code first so the shared result callback
     * routes the result to RecentlyReadOnActivityResult.
     */
    public void RecentlyRead() {

        Intent getAnotherBookIntent = new Intent(mContext, RecentlyReadActivity.class);
        getAnotherBookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        navigationRequestCode = RECENTLY_READ_REQUEST_CODE;
        startActivityForResult.launch(getAnotherBookIntent);
        mCallback.setGotoSubActivity();
    }

    /**
     * For an OK result naming a different book, this saves the current braille position and clears
     * mBookId. It then records the chosen book as the current reading book and, when the current
     * book's format is braille, asks the host to open it.
     */
    public void RecentlyReadOnActivityResult(int requestCode, int resultCode, Intent data) {

        final Activity activity = getActivity();

        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == RECENTLY_READ_REQUEST_CODE
                    && data != null) {

                // get the resulting bundle from the intent
                Bundle resultBundle = data.getExtras();

                String bookId = resultBundle.getString("PLAY_BRAIILE_RECENTLY_READ_BOOK_ID");
                String bookType = resultBundle.getString("PLAY_BRAIILE_RECENTLY_READ_BOOK_TYPE");
                String bookFormat = resultBundle.getString("PLAY_BRAIILE_RECENTLY_READ_BOOK_FORMAT");

                // Only switch when another book was chosen
                if (!bookId.equals(mBookId)) {

                    //Write reading pos for previous book
                    if (this.mBookFormat != null && this.mBookFormat.equalsIgnoreCase("braille")) {

                        // Saved before mBookId is cleared, because the saved position is keyed by
                        // the current book id, type and format.
                        BraillePlayerUpdateReadingPosition();
                    }

                    mBookId = null;
                    mUserActivityService.updateCurrentReadingBook(bookId, bookType, bookFormat);

                    // mBookFormat still holds the previous book's format here, so the host is
                    // asked to open the new book only when the previous one was braille.
                    if (this.mBookFormat != null && this.mBookFormat.equalsIgnoreCase("braille")) {

                        mCallback.onBookSelectedFromGetBooks(bookId);
                    }
                }
            }
        }
    }

    /**
     * False from onStart until onResume finishes its braille setup.
     */
    public boolean isResumed = false;
}
