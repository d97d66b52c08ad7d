/*
 * Shows the results screen for a book search, with a search bar whose options choose the search
 * field, the format and a preferred language. Submitting changed criteria, by typing or by voice
 * recognition, pushes a new instance of this class onto the back stack with those criteria in its
 * arguments. The results list is filled by a ShowBooksFragment responder, which fetches pages by
 * offset and pageSize and calls back into updateNewList, showMessage, setSearchTitle and
 * saveScrollPosition. The lifecycle order matters: onCreate reads the criteria and keeps them as
 * defaults, onCreateView builds the controls, onStart binds the list and responder and then
 * replays the defaults, and onPause removes the responder. The search-field, format and language
 * choices are held as small integer codes that the button handlers, the initial painting and
 * launchGBSearchList all share.
 */
package gov.welbelio.nls.dtb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.LifecycleOwner;

import gov.welbelio.nls.dtb.Interfaces.ListFragmentInterface;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.ShowBooksAdapter;
import gov.welbelio.nls.dtb.fragment.ShowBooksFragment;
import gov.welbelio.nls.dtb.helper.RESTUserLoginHelper;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.model.UserInfo;
import gov.welbelio.nls.dtb.parser.KeyValueParser;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements RecognitionListener because startRecording registers this object as the listener, so
 * speech callbacks arrive in the on* methods below. Implements ListFragmentInterface for the calls
 * made by the responder and the adapter.
 */
public class GBSearchListFragment extends Fragment implements RecognitionListener, ListFragmentInterface {

    /**
     * One logger shared by every instance and by the nested list fragment, which logs through it
     * in its constructor.
     */
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger(GBSearchListFragment.class.getSimpleName());
    /**
     * Set in onAttach from the host context and used for the container id, the action bar title,
     * book selection and back navigation.
     */
    public GetBooksFragment.ActivityCallback mCallback;

    private static final String ARG_PARAM1 = "param1";

    public static final int SORT_BY_NONE = 0;
    public static final int SORT_BY_TITLE = 1;
    public static final int SORT_BY_AUTHOR = 2;
    public static final int SORT_BY_LATEST = 3;
    /**
     * Cached by bindAdapater on its first call. The transaction is begun only once and is
     * committed only in the branch that installs the responder.
     */
    FragmentManager fm;
    FragmentTransaction ft;
    private int mInfoPosition;

    private Context mContext = null;
    private View mRootview = null;

    private ProgressBar progress;
    private Menu menu;

    /**
     * Current choices, changed by the option buttons. mSearchBy is 0 keyword, 1 title, 2 author, 3
     * annotation. mFormat is 0 audio, 1 braille, 2 all. mLanguage 0 to 3 selects one of the
     * language buttons, and 4 means none is selected.
     */
    private String mSearchText = "";
    private int mSearchBy = 0;
    private int mFormat = 0;
    private int mLanguage = 0;
    private int mSortBy = 0;

    /**
     * Copies of the criteria this instance was opened with. A new search starts only when the
     * current choices differ from these, and onStart restores them.
     */
    private String mSearchTextDefault = "";
    private int mSearchByDefault = 0;
    private int mFormatDefault = 0;
    private int mLanguageDefault = 0;

    /**
     * Holds the edit field. Its background color is swapped with the text color while speech
     * recognition is listening.
     */
    private View mEditLayout;
    private EditText mEditText;
    private Button mButtonGo;
    private Button mButtonCancel;
    private Button mButtonSearchKeyword;
    private Button mButtonSearchTitle;
    private Button mButtonSearchAuthor;
    private Button mButtonSearchAnnotation;
    private Button mButtonFormatAudio;
    private Button mButtonFormatBraille;
    private Button mButtonFormatAll;
    private Button mButtonLanguage0;
    private Button mButtonLanguage1;
    private Button mButtonLanguage2;
    private Button mButtonLanguage3;
    private Button mButtonSortTitle;
    private Button mButtonSortAuthor;
    private Button mButtonSortLatest;
    private ImageButton mButtonRecognition;

    private LinearLayout mLinearLayoutSearch1;
    private LinearLayout mLinearLayoutSearch2;
    private LinearLayout mLinearLayoutFormat1;
    private LinearLayout mLinearLayoutFormat2;
    private LinearLayout mLinearLayoutLanguage1;
    private LinearLayout mLinearLayoutLanguage2;

    /**
     * Non-null exactly while a recognition session exists. The mic button reads it as its on/off
     * state, and startRecording refuses to start a second session while it is set.
     */
    private SpeechRecognizer mRecorder = null;
    /**
     * The most recent search this fragment pushed. onBackPressed hands the back key to it first.
     */
    private GBSearchListFragment mGBSearchListFragment;

    /**
     * Created once in bindAdapater over the shared data list. It is cleared in onDestroy after its
     * receivers are released.
     */
    ShowBooksAdapter mAdapter = null;
    /**
     * The child fragment that performs the book requests. It is found by tag or created in
     * bindAdapater.
     */
    ShowBooksFragment responder;
    LoginResponseReceiver receiver;
    BookshelfService bookshelfService;
    ListView listView = null;

    /**
     * Starts one page before 1: with the default pageSize of 25 it is 1 - 25 = -24. updateNewList
     * replaces both values with the ones carried by the last book.
     */
    public int pageSize = 25;
    public int offset = 1 - pageSize;
    /**
     * Backing list handed to ShowBooksAdapter. Shared with the adapter rather than copied here.
     */
    public List<BardBook> data = new ArrayList<BardBook>();
    Map<String, String> categoryMap;

    /**
     * True only during the binding in onStart. While it is set, bindAdapater(false) does not ask
     * the responder for books.
     */
    private Boolean noRequest = false;
    /**
     * Set in onCreate when the host's container view is missing. onStart and onResume then return
     * before touching views or the responder.
     */
    private Boolean abort = false;
    /**
     * True between onPause and the next onStart or onResume. setSearchTitle does nothing while it
     * is set.
     */
    private Boolean paused = false;
    /**
     * Set by checkRecordable during onCreate. onCreateView reads it to decide whether the mic
     * button is shown and wired.
     */
    private Boolean isRecognitionAvailable = false;
    /**
     * Once the options have been revealed, this stays true for this instance, so a recreated view
     * keeps the option rows visible.
     */
    private Boolean isShowOptions = false;
    /**
     * Set by showMessage when the responder reports anything other than success.
     */
    public boolean mBooksRetrieveFailed = false;
    /**
     * Set when the adapter consumes a back press, or through setBackPressed. onResume then
     * restores the scroll position and clears the flag 500 ms later.
     */
    public boolean backPressed=false;

    private static final int PERMISSION_RECORD_AUDIO = 1;

    /**
     * Password typed into the retry dialog of LoginResponseReceiver. It is kept until a success
     * broadcast arrives while retryPassword is set.
     */
    private String inputPassword = "";
    private boolean retryPassword = false;
    /**
     * Captured here because, inside the anonymous dialog listener, this refers to the listener and
     * not to the fragment.
     */
    LifecycleOwner lifecycleOwner = this;
    /**
     * -1 means no scroll position has been saved or loaded yet. showMessage turns it into 0 once
     * so that the first result shows from the top.
     */
    private int listviewPositionIndex = -1;
    /**
     * Adapter position of the row last selected. Used to give that row accessibility focus again.
     */
    private int listviewSelectedIndex = 0;
    /**
     * Counts the delayed retries of loadAccessibilityFocusPosition, capped at 5.
     */
    private int loadRetryCount = 0;

    public GBSearchListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment GBSearchListFragment.
     */
    public static GBSearchListFragment newInstance(String param1) {
        // The param1 bundle is not kept by launchGBSearchList: setArguments there replaces it with
        // the bundle that holds the search keys.
        GBSearchListFragment fragment = new GBSearchListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The host must implement GetBooksFragment.ActivityCallback. Otherwise the cast fails and
        // is rethrown with the host's description, so the fragment cannot attach to any other
        // host.
        super.onAttach(context);
        try {
            mCallback = (GetBooksFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the host's container view, this instance has nowhere to push further searches.
        // It marks itself aborted and skips all further setup, so mContext stays null.
        if (getActivity().findViewById(mCallback.getContainerViewID()) == null) {
            abort = true;
            return;
        }

        if (getArguments() != null) {
            String param1 = getArguments().getString(ARG_PARAM1);
        }
        // The application context is used throughout for resources, colors, permission checks and
        // the speech recognizer.
        mContext = getActivity().getApplicationContext();

        // Bundle.getInt returns 0 for a missing key, so an absent search-by, format or language
        // means keyword, audio and the first language.
        mSearchText = getArguments().getString("SEARCH_SERVICE_API_SEARCH_STRING");
        mSearchBy = getArguments().getInt("SEARCH_SERVICE_API_SEARCH_BY");
        mFormat = getArguments().getInt("SEARCH_SERVICE_API_FORMAT");
        mLanguage = getArguments().getInt("SEARCH_SERVICE_API_LANGUAGE");

        // The snapshot taken here is the baseline that the Go button and the Enter key compare
        // against before starting a new search.
        mSearchTextDefault = mSearchText;
        mSearchByDefault = mSearchBy;
        mFormatDefault = mFormat;
        mLanguageDefault = mLanguage;

        // Runs before onCreateView so that isRecognitionAvailable is already known when the mic
        // button is set up. Without the audio permission it launches the host's permission
        // request.
        checkRecordable();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity().getApplicationContext();

        // Picks the layout matching the contrast setting. Any unrecognized value keeps the
        // black-and-white layout chosen on this line.
        int id = R.layout.gb_search_list_bw;
        String contrastValue = AppUtils.getContrast(mContext);
        if (contrastValue.equals("Black & White")) {
            id = R.layout.gb_search_list_bw;
        } else if (contrastValue.equals("White & Black")) {
            id = R.layout.gb_search_list_wb;
        } else if (contrastValue.equals("Black & Yellow")) {
            id = R.layout.gb_search_list_by;
        } else if (contrastValue.equals("Yellow & Black")) {
            id = R.layout.gb_search_list_yb;
        }

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        mRootview = inflater.inflate(id, container, false);

        mEditLayout = mRootview.findViewById(R.id.gb_search_list_edit_layout);
        mEditText = mRootview.findViewById(R.id.gb_search_list_edittext);
        mEditText.setText(mSearchText);
        // Enter submits the same way the Go button does. Empty text restores the default text and
        // disables Go. Unchanged criteria only close editing. Example: the defaults are "cats"
        // with keyword; the user keeps "cats" but taps Title, so mSearchBy is 1 against a default
        // of 0 and a new search is launched.
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String s = mEditText.getText().toString();
                    if (!s.isEmpty()) {
                        if (!s.equals(mSearchTextDefault) || mSearchBy != mSearchByDefault || mFormat != mFormatDefault || mLanguage != mLanguageDefault) {
                            launchGBSearchList();
                        }
                    }
                    // Clearing focus runs the focus listener's lost-focus branch, which hides the
                    // keyboard and brings the mic button back.
                    mEditText.clearFocus();
                    mButtonCancel.setVisibility(View.GONE);
                    if (s.isEmpty()) {
                        mEditText.setText(mSearchTextDefault);
                        mButtonGo.setEnabled(false);
                        mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
                    }
                    // Returning true consumes the Enter key, so the field does not process it
                    // further.
                    return true;
                }
                return false;
            }
        });
        // Gaining focus turns the bar into edit mode: Go and Cancel appear, the mic hides, and the
        // option rows are revealed. Losing focus only hides the keyboard and restores the mic.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isRecognitionAvailable) {
                        mButtonRecognition.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                } else {
                    mButtonGo.setVisibility(View.VISIBLE);
                    mButtonCancel.setVisibility(View.VISIBLE);
                    mButtonRecognition.setVisibility(View.GONE);
                    if (mEditText.getText().length() == 0) {
                        mButtonGo.setEnabled(false);
                        mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
                    } else {
                        mButtonGo.setEnabled(true);
                        mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_foreground));
                    }
                    isShowOptions = true;
                    mLinearLayoutSearch1.setVisibility(View.VISIBLE);
                    mLinearLayoutSearch2.setVisibility(View.VISIBLE);
                    mLinearLayoutFormat1.setVisibility(View.VISIBLE);
                    mLinearLayoutFormat2.setVisibility(View.VISIBLE);
                    // The language rows are offered only when the search type argument is 0.
                    // onResume hides them again for type 1.
                    if (getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH") == 0) {
                        mLinearLayoutLanguage1.setVisibility(View.VISIBLE);
                        mLinearLayoutLanguage2.setVisibility(View.VISIBLE);
                    }
                    // Posted so that it runs after this focus callback returns. It then moves the
                    // cursor to the end of the existing text.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mEditText.setSelection(mEditText.getText().length());
                        }
                    }, 10);
                }
            }
        });
        // Keeps Go enabled only while the field has text. A disabled Go button is dimmed by
        // painting its text in the background color.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 0) {
                    mButtonGo.setEnabled(false);
                    mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));

                } else {
                    mButtonGo.setEnabled(true);
                    mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_foreground));
                }
            }
        });

        mButtonRecognition = mRootview.findViewById(R.id.gb_search_list_button_recognition);
        // The mic is wired only if recognition was reported available in onCreate. Otherwise the
        // button is hidden for the life of this view.
        if (isRecognitionAvailable) {
            mButtonRecognition.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Availability is checked again at click time, and the click is ignored if
                    // recognition is no longer available.
                    if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
                        return;
                    }
                    // If the audio permission is missing, a dialog offers to open this app's
                    // settings page so it can be granted there. No recording starts in this case.
                    if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        String title = mContext.getString(R.string.gb_search_voice_recognition);
                        String message = mContext.getString(R.string.gb_search_voice_recognition_permission_message);
                        AlertDialog.Builder alertDialogbuilder = new AlertDialog.Builder(getActivity());
                        alertDialogbuilder.setTitle(title);
                        alertDialogbuilder.setMessage(message);

                        alertDialogbuilder.setPositiveButton(mContext.getString(R.string.gb_search_voice_recognition_btn_open), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:gov.welbelio.nls.dtb"));
                                startActivity(intent);
                            }
                        });
                        alertDialogbuilder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        AlertDialog alertDialog = alertDialogbuilder.create();
                        alertDialog.show();
                        return;
                    }
                    // mRecorder acts as the toggle: a live session is stopped, and otherwise the
                    // options are revealed and listening starts.
                    if (mRecorder != null){
                        stopRecording();
                    } else {
                        isShowOptions = true;
                        mLinearLayoutSearch1.setVisibility(View.VISIBLE);
                        mLinearLayoutSearch2.setVisibility(View.VISIBLE);
                        mLinearLayoutFormat1.setVisibility(View.VISIBLE);
                        mLinearLayoutFormat2.setVisibility(View.VISIBLE);
                        if (getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH") == 0) {
                            mLinearLayoutLanguage1.setVisibility(View.VISIBLE);
                            mLinearLayoutLanguage2.setVisibility(View.VISIBLE);
                        }
                        startRecording();
                    }
                }
            });
        } else {
            mButtonRecognition.setVisibility(View.GONE);
        }

        // Go starts disabled and is enabled by the text watcher or the focus listener once the
        // field contains text.
        mButtonGo = mRootview.findViewById(R.id.gb_search_list_button_go);
        mButtonGo.setEnabled(false);
        mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
        mButtonGo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                // Same rules as the Enter key: only non-empty text with at least one criterion
                // different from the defaults launches a search.
                String s = mEditText.getText().toString();
                if (!s.isEmpty()) {
                    if (!s.equals(mSearchTextDefault) || mSearchBy != mSearchByDefault || mFormat != mFormatDefault || mLanguage != mLanguageDefault) {
                        launchGBSearchList();
                    }
                }
                mEditText.clearFocus();
                mButtonCancel.setVisibility(View.GONE);
                if (s.isEmpty()) {
                    mEditText.setText(mSearchTextDefault);
                    mButtonGo.setEnabled(false);
                    mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
                }
            }
        });


        // Cancel leaves the typed text in place. It only ends editing, and through the focus
        // listener the keyboard is hidden.
        mButtonCancel = mRootview.findViewById(R.id.gb_search_list_button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mButtonCancel.setVisibility(View.GONE);
                mEditText.clearFocus();
            }
        });
        // Each search-by button stores its code and repaints all four. The chosen one gets accent
        // text on a ripple background, the others get foreground on button color, and the View
        // selected state is set to match.
        mLinearLayoutSearch1 = mRootview.findViewById(R.id.gb_search_list_search_ll1);
        mLinearLayoutSearch2 = mRootview.findViewById(R.id.gb_search_list_search_ll2);
        mButtonSearchKeyword = mRootview.findViewById(R.id.gb_search_list_keyword);
        mButtonSearchKeyword.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSearchBy = 0;

                mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                mButtonSearchKeyword.setSelected(true);
                mButtonSearchTitle.setSelected(false);
                mButtonSearchAuthor.setSelected(false);
                mButtonSearchAnnotation.setSelected(false);
            }
        });
        mButtonSearchTitle = mRootview.findViewById(R.id.gb_search_list_title);
        mButtonSearchTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSearchBy = 1;

                mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                mButtonSearchKeyword.setSelected(false);
                mButtonSearchTitle.setSelected(true);
                mButtonSearchAuthor.setSelected(false);
                mButtonSearchAnnotation.setSelected(false);
            }
        });
        mButtonSearchAuthor = mRootview.findViewById(R.id.gb_search_list_author);
        mButtonSearchAuthor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSearchBy = 2;

                mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                mButtonSearchKeyword.setSelected(false);
                mButtonSearchTitle.setSelected(false);
                mButtonSearchAuthor.setSelected(true);
                mButtonSearchAnnotation.setSelected(false);
            }
        });
        mButtonSearchAnnotation = mRootview.findViewById(R.id.gb_search_list_annotation);
        mButtonSearchAnnotation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mSearchBy = 3;

                mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

                mButtonSearchKeyword.setSelected(false);
                mButtonSearchTitle.setSelected(false);
                mButtonSearchAuthor.setSelected(false);
                mButtonSearchAnnotation.setSelected(true);
            }
        });

        // Initial painting follows mSearchBy from the arguments. A value outside 0 to 3 leaves the
        // colors from the layout.
        if (mSearchBy == 0) {
            mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonSearchKeyword.setSelected(true);
            mButtonSearchTitle.setSelected(false);
            mButtonSearchAuthor.setSelected(false);
            mButtonSearchAnnotation.setSelected(false);
        } else if (mSearchBy == 1) {
            mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonSearchKeyword.setSelected(false);
            mButtonSearchTitle.setSelected(true);
            mButtonSearchAuthor.setSelected(false);
            mButtonSearchAnnotation.setSelected(false);
        } else if (mSearchBy == 2) {
            mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonSearchKeyword.setSelected(false);
            mButtonSearchTitle.setSelected(false);
            mButtonSearchAuthor.setSelected(true);
            mButtonSearchAnnotation.setSelected(false);
        } else if (mSearchBy == 3) {
            mButtonSearchKeyword.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchKeyword.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchTitle.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchAuthor.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonSearchAuthor.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonSearchAnnotation.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonSearchAnnotation.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

            mButtonSearchKeyword.setSelected(false);
            mButtonSearchTitle.setSelected(false);
            mButtonSearchAuthor.setSelected(false);
            mButtonSearchAnnotation.setSelected(true);
        }

        // Format buttons follow the same pattern with codes 0 audio, 1 braille and 2 all.
        // launchGBSearchList maps these codes to the result type.
        mLinearLayoutFormat1 = mRootview.findViewById(R.id.gb_search_list_format_ll1);
        mLinearLayoutFormat2 = mRootview.findViewById(R.id.gb_search_list_format_ll2);
        mButtonFormatAudio = mRootview.findViewById(R.id.gb_search_list_format_audio);
        mButtonFormatAudio.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mFormat = 0;

                mButtonFormatAudio.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonFormatAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                mButtonFormatBraille.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonFormatBraille.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonFormatAll.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonFormatAll.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                mButtonFormatAudio.setSelected(true);
                mButtonFormatBraille.setSelected(false);
                mButtonFormatAll.setSelected(false);

            }
        });
        mButtonFormatBraille = mRootview.findViewById(R.id.gb_search_list_format_braille);
        mButtonFormatBraille.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mFormat = 1;

                mButtonFormatAudio.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonFormatAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonFormatBraille.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonFormatBraille.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                mButtonFormatAll.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonFormatAll.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                mButtonFormatAudio.setSelected(false);
                mButtonFormatBraille.setSelected(true);
                mButtonFormatAll.setSelected(false);
            }
        });
        mButtonFormatAll = mRootview.findViewById(R.id.gb_search_list_format_all);
        mButtonFormatAll.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mFormat = 2;

                mButtonFormatAudio.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonFormatAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonFormatBraille.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                mButtonFormatBraille.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                mButtonFormatAll.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                mButtonFormatAll.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

                mButtonFormatAudio.setSelected(false);
                mButtonFormatBraille.setSelected(false);
                mButtonFormatAll.setSelected(true);
            }
        });

        // Initial format painting. A code outside 0 to 2 leaves the layout colors unchanged.
        if (mFormat == 0) {
            mButtonFormatAudio.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonFormatAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonFormatBraille.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonFormatBraille.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonFormatAll.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonFormatAll.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonFormatAudio.setSelected(true);
            mButtonFormatBraille.setSelected(false);
            mButtonFormatAll.setSelected(false);
        } else if (mFormat == 1) {
            mButtonFormatAudio.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonFormatAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonFormatBraille.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonFormatBraille.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonFormatAll.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonFormatAll.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonFormatAudio.setSelected(false);
            mButtonFormatBraille.setSelected(true);
            mButtonFormatAll.setSelected(false);
        } else if (mFormat == 2) {
            mButtonFormatAudio.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonFormatAudio.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonFormatBraille.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonFormatBraille.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonFormatAll.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonFormatAll.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

            mButtonFormatAudio.setSelected(false);
            mButtonFormatBraille.setSelected(false);
            mButtonFormatAll.setSelected(true);
        }

        // String.split drops trailing empty strings, so the default "en,es,," gives two codes.
        // Buttons 0 and 1 are then labelled, buttons 2 and 3 are hidden, and button 0 gets the
        // one-of-two hint. A value of only commas gives an empty array and hides all four buttons.
        String language = PreferenceConnector.readString(mContext, "language_preferences_value", "en,es,,");
        String[] languages = language.split(",");
        // Read in parallel with languages, by the same index 0 to 3. Each button's content
        // description is the entry at its index followed by the language name.
        String[] languageTitles = getResources().getStringArray(R.array.get_books_search_language_description_items_list);
        mLinearLayoutLanguage1 = mRootview.findViewById(R.id.gb_search_list_language_ll1);
        mLinearLayoutLanguage2 = mRootview.findViewById(R.id.gb_search_list_language_ll2);
        mButtonLanguage0 = mRootview.findViewById(R.id.gb_search_list_language_0);
        if (languages.length > 0) {
            // Reopens and parses the language asset on every call, so each visible button costs
            // one parse.
            String languageTitle = getLanguageFromCode(languages[0]);
            mButtonLanguage0.setText(languageTitle);
            mButtonLanguage0.setContentDescription(languageTitles[0] + languageTitle);
            // The hint gives the button's place among the visible language buttons. Counts other
            // than 1 to 4 set no hint.
            switch (languages.length) {
                case 1:
                    mButtonLanguage0.setHint(getString(R.string.one_of_one));
                    break;
                case 2:
                    mButtonLanguage0.setHint(getString(R.string.one_of_two));
                    break;
                case 3:
                    mButtonLanguage0.setHint(getString(R.string.one_of_three));
                    break;
                case 4:
                    mButtonLanguage0.setHint(getString(R.string.one_of_four));
                    break;
            }
        } else {
            mButtonLanguage0.setVisibility(View.GONE);
        }
        // Language buttons toggle. Tapping the selected one sets mLanguage to 4, meaning none, and
        // announces this when accessibility is on. Tapping another selects it and repaints all
        // four.
        mButtonLanguage0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The switch only matches this button's own id, which is the only view this
                // listener is attached to.
                switch (view.getId()) {
                    case R.id.gb_search_list_language_0:
                        if (mLanguage == 0) {
                            // Tapping the selected language clears the language filter
                            mLanguage = 4;

                            // Only this button is repainted, because the other three are already
                            // in the unselected style.
                            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                            mButtonLanguage0.setSelected(false);

                            if (AppUtils.isAccessibilityEnabled(getActivity())) {
                                speakText(getString(R.string.Unselected__language_all));
                            }
                        } else {
                            mLanguage = 0;

                            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                            mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                            mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                            mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                            mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                            mButtonLanguage0.setSelected(true);
                            mButtonLanguage1.setSelected(false);
                            mButtonLanguage2.setSelected(false);
                            mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                            mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                            mButtonLanguage3.setSelected(false);
                        }
                        break;
                }
            }
        });
        // Same handling as button 0, for the second preferred language. It is hidden when fewer
        // than two codes are present.
        mButtonLanguage1 = mRootview.findViewById(R.id.gb_search_list_language_1);
        if (languages.length > 1) {
            String languageTitle = getLanguageFromCode(languages[1]);
            mButtonLanguage1.setText(languageTitle);
            mButtonLanguage1.setContentDescription(languageTitles[1] + languageTitle);
            switch (languages.length) {
                case 2:
                    mButtonLanguage1.setHint(getString(R.string.two_of_two));
                    break;
                case 3:
                    mButtonLanguage1.setHint(getString(R.string.two_of_three));
                    break;
                case 4:
                    mButtonLanguage1.setHint(getString(R.string.two_of_four));
                    break;
            }
        } else {
            mButtonLanguage1.setVisibility(View.GONE);
        }
        mButtonLanguage1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggles the same way as button 0: selected becomes none (4), and anything else
                // becomes 1.
                if (mLanguage == 1) {
                    mLanguage = 4;

                    mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                    mButtonLanguage1.setSelected(false);


                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                } else {
                    mLanguage = 1;

                    mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                    mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
                    mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                    mButtonLanguage0.setSelected(false);
                    mButtonLanguage1.setSelected(true);
                    mButtonLanguage2.setSelected(false);
                    mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage3.setSelected(false);
                }
            }
        });
        // Third language button, shown only when at least three codes are present.
        mButtonLanguage2 = mRootview.findViewById(R.id.gb_search_list_language_2);
        if (languages.length > 2) {
            String languageTitle = getLanguageFromCode(languages[2]);
            mButtonLanguage2.setText(languageTitle);
            mButtonLanguage2.setContentDescription(languageTitles[2] + languageTitle);
            switch (languages.length) {
                case 3:
                    mButtonLanguage2.setHint(getString(R.string.three_of_three));
                    break;
                case 4:
                    mButtonLanguage2.setHint(getString(R.string.three_of_four));
                    break;
            }
        } else {
            mButtonLanguage2.setVisibility(View.GONE);
        }
        mButtonLanguage2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggle for button 2: selected becomes 4, otherwise mLanguage becomes 2 and the
                // others are cleared.
                if (mLanguage == 2) {
                    mLanguage = 4;

                    mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage2.setSelected(false);


                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                } else {
                    mLanguage = 2;

                    mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                    mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

                    mButtonLanguage0.setSelected(false);
                    mButtonLanguage1.setSelected(false);
                    mButtonLanguage2.setSelected(true);
                    mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage3.setSelected(false);
                }
            }
        });
        // Fourth language button, shown only when all four codes are present. Its only possible
        // hint is four of four.
        mButtonLanguage3 = mRootview.findViewById(R.id.gb_search_list_language_3);
        if (languages.length > 3) {
            String languageTitle = getLanguageFromCode(languages[3]);
            mButtonLanguage3.setText(languageTitle);
            mButtonLanguage3.setContentDescription(languageTitles[3] + languageTitle);
            switch (languages.length) {
                case 4:
                    mButtonLanguage3.setHint(getString(R.string.four_of_four));
                    break;
            }
        } else {
            mButtonLanguage3.setVisibility(View.GONE);
        }
        mButtonLanguage3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Toggle for button 3: selected becomes 4, otherwise mLanguage becomes 3 and the
                // others are cleared.
                if (mLanguage == 3) {
                    mLanguage = 4;

                    mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage3.setSelected(false);


                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                } else {
                    mLanguage = 3;

                    mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
                    mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

                    mButtonLanguage0.setSelected(false);
                    mButtonLanguage1.setSelected(false);
                    mButtonLanguage2.setSelected(false);
                    mButtonLanguage3.setSelected(true);
                }
            }
        });

        // Initial language painting from the argument code. A value of 4 paints all four buttons
        // as unselected.
        if (mLanguage == 0) {
            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonLanguage0.setSelected(true);
            mButtonLanguage1.setSelected(false);
            mButtonLanguage2.setSelected(false);
            mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage3.setSelected(false);
        } else if (mLanguage == 1) {
            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));
            mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonLanguage0.setSelected(false);
            mButtonLanguage1.setSelected(true);
            mButtonLanguage2.setSelected(false);
            mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage3.setSelected(false);
        } else if (mLanguage == 2) {
            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

            mButtonLanguage0.setSelected(false);
            mButtonLanguage1.setSelected(false);
            mButtonLanguage2.setSelected(true);
            mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage3.setSelected(false);
        } else if (mLanguage == 3) {
            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_accent));
            mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_ripple));

            mButtonLanguage0.setSelected(false);
            mButtonLanguage1.setSelected(false);
            mButtonLanguage2.setSelected(false);
            mButtonLanguage3.setSelected(true);
        } else if (mLanguage == 4) {
            mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
            mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
            mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

            mButtonLanguage0.setSelected(false);
            mButtonLanguage1.setSelected(false);
            mButtonLanguage2.setSelected(false);
            mButtonLanguage3.setSelected(false);
        }

        mCallback.setActionbarTitle(getString(R.string.get_books_search_list));

        // The option rows start hidden unless this instance has already shown them. The focus
        // listener or a mic click reveals them.
        if (!isShowOptions) {
            mLinearLayoutSearch1.setVisibility(View.GONE);
            mLinearLayoutSearch2.setVisibility(View.GONE);
            mLinearLayoutFormat1.setVisibility(View.GONE);
            mLinearLayoutFormat2.setVisibility(View.GONE);
            mLinearLayoutLanguage1.setVisibility(View.GONE);
            mLinearLayoutLanguage2.setVisibility(View.GONE);
        }

        return mRootview;
    }

    /**
     * Opens a new search screen. The format code maps to a result type (0 audio, 1 braille, any
     * other all), and the new instance gets the typed text plus the current codes. It replaces
     * this screen in the host container and goes on the back stack, so Back returns here.
     */
    private void launchGBSearchList() {
        FragmentManager fManager = getParentFragmentManager();
        if (fManager != null) {
            String param1 = "";
            mGBSearchListFragment = newInstance(param1);
            String typeOfBook = "";
            if (mFormat == 0) {
                typeOfBook = "SEARCH_SERVICE_API_RESULT_AUDIO";
            } else if (mFormat == 1) {
                typeOfBook = "SEARCH_SERVICE_API_RESULT_BRAILLE";
            } else {
                typeOfBook = "SEARCH_SERVICE_API_RESULT_ALL";
            }

            Bundle bundle = new Bundle();
            bundle.putString("TYPE_OF_GET_BOOK", typeOfBook);
            // Uses the live field text, not mSearchText. That text is what becomes the new
            // instance's search string and default.
            bundle.putString("SEARCH_SERVICE_API_SEARCH_STRING", mEditText.getText().toString());
            bundle.putInt("SEARCH_SERVICE_API_SEARCH_BY", mSearchBy);
            bundle.putInt("SEARCH_SERVICE_API_FORMAT", mFormat);
            bundle.putInt("SEARCH_SERVICE_API_LANGUAGE", mLanguage);
            // The search type is passed on unchanged, so nested searches keep showing or hiding
            // the language rows the same way.
            bundle.putInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH", getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH"));
            mGBSearchListFragment.setArguments(bundle);

            FragmentTransaction fTransaction = fManager.beginTransaction();
            fTransaction.addToBackStack("get_books_search_list");
            fTransaction.replace(mCallback.getContainerViewID(), mGBSearchListFragment);
            fTransaction.commit();
        }
    }

    /**
     * Back is offered in order to the adapter, then to the pushed child search. If the child does
     * not consume it, the back stack is popped and the child forgotten. false lets the host handle
     * the key itself.
     */
    public boolean onBackPressed() {
        if (mAdapter != null) {
            if (mAdapter.onBackPressed()) {
                // Remembered so that onResume restores the list scroll position after the adapter
                // has handled Back.
                backPressed=true;
                return true;
            }
        }
        if (mGBSearchListFragment != null) {
            if (mGBSearchListFragment.onBackPressed()) {
                return true;
            } else {
                FragmentManager fManager = getParentFragmentManager();
                if (fManager != null) {
                    fManager.popBackStack();
                    mGBSearchListFragment = null;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when recognition exists and the audio permission is granted. A missing
     * permission launches the request through MainActivity's launcher, so the host must be a
     * MainActivity. isRecognitionAvailable is set to true here and never reset to false.
     */
    public boolean checkRecordable() {
        if (!SpeechRecognizer.isRecognitionAvailable(mContext)) {
            return false;
        }

        isRecognitionAvailable = true;

        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            MainActivity activity = (MainActivity) getActivity();
            activity.requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
            return false;
        }
        return true;
    }

    /**
     * Ends the session at once: stop, cancel and destroy the recognizer, then clear mRecorder. The
     * mic icon and the field colors return to their idle look.
     */
    public void stopRecording() {
        if (mRecorder == null) {
            return;
        }
        if (!checkRecordable()) {
            return;
        }
        // The recognizer is destroyed after use and never reused, so each session creates a new
        // one in startRecording.
        mRecorder.stopListening();
        mRecorder.cancel();
        mRecorder.destroy();
        mRecorder = null;
        mButtonRecognition.setBackground(getResources().getDrawable(R.drawable.btn_recognition_50, null));
        mEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorForeground));
        mEditLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackground));
    }

    /**
     * Stops listening now but waits 100 ms before cancel and destroy, so the recognizer still
     * exists during that window. The null check in the delayed task covers a stopRecording that
     * already released it. Until then mRecorder stays set, so a mic tap stops it and
     * startRecording refuses.
     */
    public void stopRecordingWithDelay() {
        if (mRecorder == null) {
            return;
        }
        if (!checkRecordable()) {
            return;
        }
        mRecorder.stopListening();

        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRecorder != null) {
                    mRecorder.cancel();
                    mRecorder.destroy();
                    mRecorder = null;
                }
            }
        }, 100);

        mButtonRecognition.setBackground(getResources().getDrawable(R.drawable.btn_recognition_50, null));
        mEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorForeground));
        mEditLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackground));
    }

    /**
     * Starts a free-form session with partial results and registers this fragment as the listener.
     * The field is cleared first and its colors are inverted to show that listening is active.
     * Nothing starts if a session exists or checkRecordable fails.
     */
    public void startRecording() {
        if (mRecorder != null) {
            return;
        }
        if (!checkRecordable()) {
            return;
        }

        mEditText.setText("");

        mRecorder = SpeechRecognizer.createSpeechRecognizer(mContext);
        mRecorder.setRecognitionListener(this);
        final Intent rIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        rIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        rIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
        rIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Asks for a minimum input length of 15 * 1000 = 15000 ms.
        rIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15 * 1000);

        mRecorder.startListening(rIntent);

        mButtonRecognition.setBackground(getResources().getDrawable(R.drawable.btn_recognition_stop_50, null));
        mEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorBackground));
        mEditLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorForeground));
    }


    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
        // Clears the field again when speech actually begins, dropping any text typed since the
        // session started.
        mEditText.setText("");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        // The end of speech takes the delayed path; errors take the immediate path below.
        stopRecordingWithDelay();
    }

    @Override
    public void onError(int error) {
        stopRecording();
    }

    /**
     * Only the first hypothesis goes into the field; every hypothesis is logged with its index. An
     * empty first hypothesis leaves the field as it was. Recognized text does not start a search;
     * the user still presses Go or Enter.
     */
    @Override
    public void onPartialResults(Bundle partialResults) {
        int count = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size();

        if (count == 0) {
            return;
        }

        String text = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);

        for (int i = 0; i < count; i++) {
            String result = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(i);
            log.debug("[" + i + "]" + result);
        }

        if (text.length() > 0) {
            log.debug("Recognition" + text);
            mEditText.setText(text);
        }
    }

    @Override
    public void onResults(Bundle results) {
        // Returns without change when there is no result list or it is empty. Otherwise the first
        // non-empty result replaces the field text.
        if (results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) == null) {
            return;
        }
        if (results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() == 0) {
            return;
        }

        String text = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);

        if (text.length() > 0) {
            log.debug("Recognition" + text);
            mEditText.setText(text);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // No menu item is handled here; false lets other handlers process it.
        return false;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared before the abort check, so setSearchTitle works again even for an aborted
        // instance.
        paused = false;
        if (abort) {
            return;
        }
        // The request time is reset only when this fragment's activity is the one recorded by
        // onStart as current.
        if (getActivity().equals(AppData.getCurrentActivity())) {
            BookdownloadService.resetMostRecentRequestTime();
        }
        if (getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH") == 1) {
            mLinearLayoutLanguage1.setVisibility(View.GONE);
            mLinearLayoutLanguage2.setVisibility(View.GONE);
        }
        String title = getTitleOfThePage();

        // mAdapter must already exist here. It is created by bindAdapater during onStart, which
        // runs before onResume.
        mAdapter.releaseAllReceivers();
        // After the adapter has handled Back, the saved row is restored. The flag stays set for
        // 500 ms after the restore is scheduled.
        if (backPressed) {
            loadScrollPosition();
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 500);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public int getContainerViewID() {
        return mCallback.getContainerViewID();
    }

    @Override
    public void setBackPressed(boolean p) {
        backPressed = p;
    }

    public ShowBooksAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    public ListView getListFragment() {
        return listView;
    }

    /**
     * Falls back to all results when the argument is missing or empty. This value also goes to the
     * adapter and the responder.
     */
    public String getTypeOfBook() {
        String typeOfBook = getArguments().getString("TYPE_OF_GET_BOOK");
        if (typeOfBook == null || typeOfBook.length() == 0) {
            typeOfBook = "SEARCH_SERVICE_API_RESULT_ALL";
        }
        log.debug("Type of Book:" + typeOfBook);
        return typeOfBook;
    }

    /**
     * Also sets the current help screen id, for both GetBooksFragment and HelpScreen, as a side
     * effect of every call. The title itself is always the same string resource. The activity is
     * used as the context if mContext is null.
     */
    private String getTitleOfThePage() {
        String typeOfBook = getTypeOfBook();
        Context context = mContext;
        if (context == null)
            context = getActivity();

        String title = context.getString(R.string.get_books_search_list);
        GetBooksFragment.CURRENT_SCREEN_ID = "search_result_help";
        HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID;
        if (title == null)
            title = context.getString(R.string.get_books_search_list);
        return title;
    }

    /**
     * Resets the list area to showing the list, with the progress bar hidden and at 0 of 100.
     */
    protected void bindViews() {
        listView = (ListView) mRootview.findViewById(R.id.list_show_books);
        progress = (ProgressBar) mRootview.findViewById(R.id.progressBar_show_books);
        progress.setMax(100);
        listView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        progress.setProgress(0);
    }

    /**
     * The first call creates the adapter, using the item layout that matches the contrast setting.
     * It then installs the responder: it reuses one found under the tag, or creates one with the
     * current criteria and replaces it into the list's id. Later calls either repopulate from the
     * responder or request the next page.
     */
    private void bindAdapater(boolean populateOnly) {
        if (mAdapter == null) {
            String theme = AppUtils.getCurrentTheme(mContext);
            log.debug("currentTheme:" + theme);
            int layout = R.layout.show_books_item_bw;
            String contrastValue = AppUtils.getContrast(mContext);
            if (contrastValue.equals("Black & White")) {
                layout = R.layout.show_books_item_bw;
            } else if (contrastValue.equals("White & Black")) {
                layout = R.layout.show_books_item_wb;
            } else if (contrastValue.equals("Black & Yellow")) {
                layout = R.layout.show_books_item_by;
            } else if (contrastValue.equals("Yellow & Black")) {
                layout = R.layout.show_books_item_yb;
            }
            mAdapter = new ShowBooksAdapter(getActivity(), this, layout, data, getTypeOfBook());
            mAdapter.setSortItem("");
        }

        bookshelfService = BookshelfService.getInstance(mContext);
        if (fm == null)
            fm = getParentFragmentManager();
        if (ft == null)
            ft = fm.beginTransaction();
        if (responder == null) {
            log.debug("Fragment is null, so creating one.");
            // The list gets its adapter only in this first-time branch, when no responder exists
            // yet.
            listView.setAdapter(mAdapter);
            responder = (ShowBooksFragment) fm.findFragmentByTag("ShowBooksFragment");
            if (responder == null) {
                responder = new ShowBooksFragment(this);
                Bundle bundle = new Bundle();
                bundle.putString("TYPE_OF_GET_BOOK", getTypeOfBook());
                // The responder searches with the criteria this instance was opened with, not with
                // any later edits in the bar.
                bundle.putString("SEARCH_SERVICE_API_SEARCH_STRING", mSearchText);
                bundle.putInt("SEARCH_SERVICE_API_SEARCH_BY", mSearchBy);
                bundle.putInt("SEARCH_SERVICE_API_FORMAT", mFormat);
                bundle.putInt("SEARCH_SERVICE_API_LANGUAGE", mLanguage);
                bundle.putInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH", getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH"));
                log.debug("searchString:" + mSearchText);
                log.debug("searchBy:" + mSearchBy);
                log.debug("format:" + mFormat);
                log.debug("language:" + mLanguage);
                responder.setArguments(bundle);
                ft.replace(R.id.list_show_books, responder);
            }
            ft.commit();
        } else {
            // populateOnly redraws from data the responder already holds. Otherwise a page at
            // offset/pageSize is requested, but only outside onStart's binding and only when the
            // responder is not already busy.
            if (populateOnly) {
                responder.populateAdapter();
            } else if (!noRequest) // No request while the adapter is being bound.
            {
                if (!responder.busy()) {
                    responder.resetRetry();
                    responder.getBooks(offset, pageSize);
                }
            }
        }
    }

    /**
     * Called with the last book of a page. If the responder is not toggled and has no filter text,
     * the book's offset and pageSize become the next request. Example: a book carrying offset 26
     * and size 25 leads to getBooks(26, 25). Otherwise item refreshing is turned off.
     */
    @Override
    public void updateNewList(BardBook b) {
        if (!responder.toggleFlg && responder.mTextChanged.length() == 0)
        {
            offset = b.getOffset();
            pageSize = b.getPageSize();
            log.debug("last books, offset:" + offset + ", pageSize:" + pageSize);
            mAdapter.setRefreshingItemView(true);
            bindAdapater(false);
        } else {
            mAdapter.setRefreshingItemView(false);
        }
    }

    public ShowBooksAdapter getArrayAdapter() {
        return mAdapter;
    }

    /**
     * Ends the loading state. The first message ever moves the list to its top, because
     * listviewPositionIndex goes from -1 to 0. Any id other than the success string shows an
     * alert, sets the failure flag and asks the host to go back.
     */
    public void showMessage(int messageId) {
        log.debug("BARD returns error message:" + messageId);
        progress = (ProgressBar) mRootview.findViewById(R.id.progressBar_show_books);
        progress.setVisibility(View.GONE);
        progress.setProgress(100);
        listView.setVisibility(View.VISIBLE);
        if (listviewPositionIndex == -1) {
            listviewPositionIndex = 0;
            loadScrollPosition();
        }
        if (messageId != R.string.books_retrieve_success) {
            AppUtils.showAlertMessage(getActivity(), messageId);
            mBooksRetrieveFailed = true;
            mCallback.getAndShowBooksFragmentOnBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (abort) {
            return;
        }
        paused = false;
        mContext = getActivity().getApplicationContext();
        // noRequest keeps bindAdapater from fetching books while it binds. On a first start it
        // installs the responder; on later starts it takes the populateAdapter branch, because the
        // responder field is still set.
        noRequest = true;//Skip requesting the books while binding the adapter.
        bindViews();
        bindAdapater(true);
        responder.sortTypeBookSearchOnCreate();
        noRequest = false;//Requests for books continue after the adapter is bound.

        AppData.setCurrentActivity(getActivity());

        // Restores the opening criteria and runs the matching button handlers to repaint the
        // buttons. The language choice is not restored here.
        mEditText.setText(mSearchTextDefault);
        mSearchBy = mSearchByDefault;
        switch (mSearchBy) {
            case 0:
                mButtonSearchKeyword.callOnClick();
                break;
            case 1:
                mButtonSearchTitle.callOnClick();
                break;
            case 2:
                mButtonSearchAuthor.callOnClick();
                break;
            case 3:
                mButtonSearchAnnotation.callOnClick();
                break;
        }
        mFormat = mFormatDefault;
        switch (mFormat) {
            case 0:
                mButtonFormatAudio.callOnClick();
                break;
            case 1:
                mButtonFormatBraille.callOnClick();
                break;
            case 2:
                mButtonFormatAll.callOnClick();
                break;
        }
        // With at most one item in the list, the plain title is shown. Otherwise it is left to
        // setSearchTitle, which adds the result count.
        if (mAdapter.getCount() <= 1) {
            String titleOfThePage = getTitleOfThePage();
            mCallback.setActionbarTitle(titleOfThePage);
        }

    }

    /**
     * Reports false when no responder exists yet.
     */
    public boolean busy() {
        if (responder != null) {
            return responder.busy();
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The responder is removed from the fragment manager, but the field keeps the reference,
        // so the next onStart repopulates it instead of adding a new one.
        if (responder != null) {
            FragmentManager fm = getParentFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(responder);
            ft.commit();
        }
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Marks the responder as destroyed, detaches and releases the adapter, and ends any
     * recognition session before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (responder != null) {
            responder.setDestroyed(true);
        }
        if (listView != null) {
            listView.setAdapter(null);
        }
        if (mAdapter != null) {
            mAdapter.releaseAllReceivers();
            mAdapter = null;
        }
        if (mRecorder != null) {
            stopRecording();
        }
        super.onDestroy();
    }

    /**
     * Listens on the activity for the named login response action in the default category. The
     * receiver is kept in the receiver field.
     */
    private void registerLoginResponseReceiver() {
        IntentFilter intentFilter = new IntentFilter("gov.welbelio.nls.dtb.activity.LoginResponseReceiver");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new LoginResponseReceiver();
        getActivity().registerReceiver(receiver, intentFilter);
    }

    /**
     * Handles login results only while MainActivity is current. On success with a pending retry,
     * the typed password is stored on the logged-in user. On failure it shows a password prompt
     * titled with the status and retries the login with the entered password.
     */
    public class LoginResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            String message = intent.getStringExtra("message");

            if(!(AppData.getCurrentActivity() instanceof MainActivity))
                return;

            // A success without a pending retry needs no further action, so it just returns.
            if (status.equals("success")) {
                if(retryPassword){
                    UserInfo user = SecurityUtil.getLoggedInUser(context);
                    user.setPassword(inputPassword);
                    retryPassword = false;
                }
                return;
            }

            EditText editTextPassword = new EditText(context);
            editTextPassword.setText("");
            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle(status)
                    .setMessage(getString(R.string.Login_failed_Please_re_enter_password))
                    .setView(editTextPassword)
                    .setPositiveButton(getString(R.string.btn_login), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks the retry as pending so that the next success broadcast stores
                            // inputPassword on the user.
                            retryPassword = true;
                            inputPassword = String.valueOf(editTextPassword.getText());
                            UserInfo user = SecurityUtil.getLoggedInUser(context);
                            RESTUserLoginHelper loginHelper = new RESTUserLoginHelper(context);
                            loginHelper.doLogin(user.getUsername(), inputPassword, lifecycleOwner);

                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling drops the pending retry, so a later success does not
                            // store the password.
                            retryPassword = false;
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onBookSelectedToNowReading(String bookID) {
        // Book selection is passed straight to the host callback.
        mCallback.onBookSelectedFromGetBooks(bookID);
    }

    /**
     * Appends the count, for example 42 results gives the page title followed by " (42)". Nothing
     * changes while paused.
     */
    public void setSearchTitle(int resultCount) {
        if (paused)
            return;
        String title = getTitleOfThePage() + " (" + resultCount + ")";
        mCallback.setActionbarTitle(title);
    }

    /**
     * Records the first visible row as the restore point, moving it down one row when the selected
     * row is the last visible one. Example: rows 10 to 15 are visible and 15 is selected, so the
     * position becomes 11 and row 15 is no longer at the bottom edge after restore.
     */
    @Override
    public void saveScrollPosition(int selectedPos) {
        listviewSelectedIndex = selectedPos;
        listviewPositionIndex = listView.getFirstVisiblePosition();
        if (listView.getLastVisiblePosition() == selectedPos) {
            if (listviewPositionIndex < selectedPos)
                listviewPositionIndex++;
        }
    }

    /**
     * Any exception from restoring the position is ignored. The focus step runs only when
     * accessibility is on, starting with a fresh retry count.
     */
    private void loadScrollPosition() {
        try {
            listView.setSelection(listviewPositionIndex);
            if (AppUtils.isAccessibilityEnabled(getActivity())) {
                loadRetryCount = 0;
                loadAccessibilityFocusPosition();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The child index is the selected row minus the restored first row; for example 15 - 11 gives
     * child 4. If that child is not laid out yet, it retries every 100 ms, at most 5 more times,
     * for six attempts in all.
     */
    private void loadAccessibilityFocusPosition() {
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                View view = listView.getChildAt(listviewSelectedIndex - listviewPositionIndex);
                if (view != null) {
                    view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                } else if (loadRetryCount < 5) {
                    loadRetryCount++;
                    loadAccessibilityFocusPosition();
                }
            }
        }, 100);
    }

    /**
     * Resets both the current and the default search field to keyword, so onStart also keeps it.
     * performClick runs the keyword handler to repaint the buttons.
     */
    public void setSearchByDefaultKeyword() {
        mSearchBy = 0;
        mSearchByDefault = mSearchBy;
        mButtonSearchKeyword.performClick();
    }

    /**
     * Looks the code up in a key-value asset whose file name comes from a string resource, and
     * returns the mapped name. Any failure is logged and rethrown unchecked, so it propagates out
     * of onCreateView.
     */
    public String getLanguageFromCode(String code) {
        try {
            String fileName = mContext.getString(R.string.language_code_filename);
            AssetManager am = mContext.getResources().getAssets();
            try (InputStream is = am.open(fileName)) {
                KeyValueParser kvp = new KeyValueParser();
                String language = kvp.parse(is).getValue(code);
                return language;
            }
        } catch (Exception ex) {
            log.error(" error occurred while parsing ncx file !!", ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Announces through the root view, so it needs a created view. It is called from the language
     * button handlers when a selection is cleared.
     */
    public void speakText(String utterance) {
        View view = getView();
        view.announceForAccessibility(utterance);
    }


    /**
     * A static nested list fragment that only keeps a type-of-book string from its arguments and a
     * title set through its setter.
     */
    public static class ShowBookListFragment extends ListFragment {
        private static final String ARG_PARAM1 = "param1";
        private Context mContext = null;
        private String typeOfBook = "";
        private String browseMagTitle;

        public ShowBookListFragment() {
            log.debug("default constructor called.");
        }

        /**
         * The type of book is stored under param1 and read back in onCreate.
         */
        public static ShowBookListFragment newInstance(String typeOfBook) {
            ShowBookListFragment fragment = new ShowBookListFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PARAM1, typeOfBook);
            fragment.setArguments(args);
            return fragment;
        }

        public void setBrowseMagTitle(String bmt) {
            browseMagTitle = bmt;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without arguments, both the context and the type of book keep their initial values.
            if (getArguments() != null) {
                mContext = getActivity();
                typeOfBook = getArguments().getString(ARG_PARAM1);
                log.debug("*** context constructor is called.");
            }
        }

    }
}
