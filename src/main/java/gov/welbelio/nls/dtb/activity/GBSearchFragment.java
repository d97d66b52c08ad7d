/*
 * Presents a book search form where the user types or dictates a query and picks a search field, a
 * format and one of up to four preferred languages. It then swaps in a GBSearchListFragment, which
 * receives all of those choices as arguments. The host activity supplies the container id, the
 * action-bar title and back navigation through the GetBooksFragment.ActivityCallback captured in
 * onAttach. onCreate probes speech recognition before onCreateView builds the buttons. The choice
 * fields outlive the view, so a rebuilt view restores the earlier highlights. Voice input runs
 * through a SpeechRecognizer that reports back into this class, and a nested broadcast receiver
 * asks for the password again after a failed login.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.ShowBooksAdapter;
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
 * Implements RecognitionListener itself, so the recognizer created in startRecording delivers
 * every speech callback straight to this fragment. bindAdapater also hands this instance to the
 * list adapter as its owner.
 */
public class GBSearchFragment extends Fragment implements RecognitionListener {
    /**
     * Argument key under which newInstance stores its single string parameter.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final Log4jHelper log = Log4jHelper.getLog4JLogger(GBSearchFragment.class.getSimpleName());
    /**
     * Help-screen id; onCreate writes the same value into HelpScreen.CURRENT_SCREEN_ID in one
     * chained assignment, so help opened from this form targets the search topic.
     */
    public static String CURRENT_SCREEN_ID = "search_help";


    BookshelfService bookshelfService;
    Map<String, String> categoryMap;
    /**
     * Cached by bindAdapater on the first call that finds them null; fm is the parent fragment
     * manager and ft is one transaction begun from it, then reused on later calls.
     */
    FragmentManager fm;
    FragmentTransaction ft;


    /**
     * Host activity cast to the callback in onAttach; navigation, title changes and the container
     * id all go through it, so it must be set before onCreate reads getContainerViewID.
     */
    private GetBooksFragment.ActivityCallback mCallback;
    /**
     * Application context, refreshed in onCreate, onCreateView and onStart; used for resources,
     * colours, permission checks and the recognizer instead of the activity.
     */
    private Context mContext = null;
    private View mRootview = null;
    private EditText mEditText;
    private String mSearchText = "";

    private View mEditLayout;
    private Button mButtonCancel;
    private ImageButton mButtonRecognition;
    private Button mButtonGo;
    private Button mButtonSearchKeyword;
    private Button mButtonSearchTitle;
    private Button mButtonSearchAuthor;
    private Button mButtonSearchAnnotation;
    /**
     * Chosen search field: 0 keyword, 1 title, 2 author, 3 annotation. Set by the four field
     * buttons and passed to the result list unchanged.
     */
    private int mSearchBy = 0;

    private Button mButtonFormatAudio;
    private Button mButtonFormatBraille;
    private Button mButtonFormatAll;
    /**
     * Chosen format: 0 audio, 1 braille, 2 all. launchGBSearchList turns it into the
     * TYPE_OF_GET_BOOK string and also passes the raw number.
     */
    private int mFormat = 0;

    private LinearLayout mLinearLayoutLanguage1;
    private LinearLayout mLinearLayoutLanguage2;

    private Button mButtonLanguage0;
    private Button mButtonLanguage1;
    private Button mButtonLanguage2;
    private Button mButtonLanguage3;
    /**
     * Index 0 to 3 of the highlighted language button, or 4 after the user deselects the
     * highlighted one. It starts at 0, so the first preferred language is preselected.
     */
    private int mLanguage = 0;

    /**
     * Non-null while a recognition session is open, and kept so for 100 ms after
     * stopRecordingWithDelay; the record button treats null as off and non-null as on.
     */
    private SpeechRecognizer mRecorder = null;

    /**
     * Result list currently pushed on top of this form; onBackPressed uses it to decide whether
     * back is handled here.
     */
    private GBSearchListFragment mGBSearchListFragment;

    public static final int SORT_BY_NONE = 0;
    public static final int SORT_BY_TITLE = 1;
    public static final int SORT_BY_AUTHOR = 2;
    public static final int SORT_BY_LATEST = 3;

    /**
     * Created once by bindAdapater on the first onStart and cleared in onDestroy; onResume
     * dereferences it and relies on onStart having run first.
     */
    ShowBooksAdapter mAdapter = null;

    public int pageSize = 25;
    /**
     * Field initializers run in order, so pageSize is already 25 here and offset starts at 1 - 25
     * = -24; advancing it by one page gives 1.
     */
    public int offset = 1 - pageSize;
    /**
     * Backing list handed to the adapter in bindAdapater, so the adapter and this fragment share
     * the same list instance.
     */
    public List<BardBook> data = new ArrayList<BardBook>();
    /**
     * Boxed flags that the constructor sets to false; checks such as abort == true unbox them and
     * would throw if they were null. abort marks an instance created without its container. paused
     * blocks title updates. noRequest is true only while onStart runs bindAdapater.
     */
    private Boolean noRequest, abort, paused;
    /**
     * Set by checkRecordable once the device has a recognition service and never reset.
     * onCreateView reads it to wire or hide the record button, and the focus listener reads it to
     * show the button again.
     */
    private Boolean isRecognitionAvailable = false;
    /**
     * Set by showMessage when a failure is reported, just before the host is asked to go back.
     */
    public boolean mBooksRetrieveFailed = false;
    public boolean backPressed = false;

    private static final int PERMISSION_RECORD_AUDIO = 1;

    /**
     * Password typed into the retry dialog; copied onto the logged-in user only when a success
     * broadcast arrives while retryPassword is true.
     */
    private String inputPassword = "";
    private boolean retryPassword = false;
    /**
     * Created and registered on the activity by registerLoginResponseReceiver.
     */
    LoginResponseReceiver receiver;

    /**
     * Holds the fragment as LifecycleOwner so the dialog listener inside LoginResponseReceiver can
     * pass it to doLogin, where this would name the anonymous listener instead.
     */
    LifecycleOwner lifecycleOwner = this;

    public  GBSearchFragment() {
        // Sets the three boxed flags; left null, the first abort == true check in onStart would
        // throw.
        noRequest = abort = paused = false;
    }

    /**
     * Stores param1 as the only argument. Other keys read by this class, such as
     * SEARCH_SERVICE_API_TYPE_OF_SEARCH, are not set here. Bundle.getInt returns 0 for a missing
     * key, so an instance built this way behaves as a general search.
     */
    public static GBSearchFragment newInstance(String param1) {
        GBSearchFragment fragment = new GBSearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails fast when the host activity does not implement the callback; the
            // exception is rethrown with the activity's description so the crash names the host.
            mCallback = (GetBooksFragment.ActivityCallback) context;
        } catch (ClassCastException e) {
            // The calling activity doesn't implement the interface
            throw new ClassCastException(context.toString()
                    + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no view for the container id, the later fragment replacements have no target. abort
        // then makes onStart and onResume return at once, and the context and recognizer setup
        // below is skipped.
        if (getActivity().findViewById(mCallback.getContainerViewID()) == null) {
            abort = true;
            return;
        }
        mContext = getActivity().getApplicationContext();
        CURRENT_SCREEN_ID = HelpScreen.CURRENT_SCREEN_ID = "search_help";
        // Runs before onCreateView so isRecognitionAvailable is known when the record button is
        // wired; it may also launch the host's microphone permission request.
        checkRecordable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read again because onCreateView can build a fresh view for an instance that already
        // exists.
        mContext = getActivity().getApplicationContext();
        // Starts with the black-and-white layout so any contrast value not matched below still
        // inflates a form.
        int layout_id = R.layout.gb_search_bw;
        String contrast = AppUtils.getContrast(mContext);
        if (contrast.equals("Black & White")) {
            layout_id = R.layout.gb_search_bw;
        } else if (contrast.equals("White & Black")) {
            layout_id = R.layout.gb_search_wb;
        } else if (contrast.equals("Black & Yellow")) {
            layout_id = R.layout.gb_search_by;
        } else if (contrast.equals("Yellow & Black")) {
            layout_id = R.layout.gb_search_yb;
        }
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        mRootview = inflater.inflate(layout_id, container, false);

        mEditLayout = mRootview.findViewById(R.id.gb_search_edit_layout);

        mEditText = (EditText) mRootview.findViewById(R.id.gb_search_edittext);
        // Enter acts like the Go button: a non-empty query opens the results, and an empty one
        // hides Cancel and drops focus. Only the key-down of Enter is consumed; every other key
        // and the Enter release fall through to the EditText.
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (!mEditText.getText().toString().isEmpty()) {
                        launchGBSearchList();
                    } else {
                        mButtonCancel.setVisibility(View.GONE);
                        mEditText.clearFocus();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Gaining focus swaps the record button for Go and Cancel, and sets Go's enabled state
        // from the current text. Losing focus brings the record button back only when recognition
        // exists, and hides the soft keyboard. mButtonGo, mButtonCancel and mButtonRecognition are
        // read when the event fires, not when the listener is registered, which is why they can be
        // assigned further down.
        mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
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
                } else {
                    if (isRecognitionAvailable) {
                        mButtonRecognition.setVisibility(View.VISIBLE);
                    }
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        // Keeps Go disabled and drawn in the background colour whenever the field is empty. Text
        // set by voice results also passes through this watcher and enables Go.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    mButtonGo.setEnabled(false);
                    mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
                } else {
                    mButtonGo.setEnabled(true);
                    mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_foreground));
                }
            }
        });

        mButtonRecognition = (ImageButton) mRootview.findViewById(R.id.gb_search_button_recognition);
        // When onCreate found no recognizer, the button is hidden and gets no click handler.
        if (isRecognitionAvailable) {
            mButtonRecognition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    /**
                     * Recording button
                     */
                    if (! SpeechRecognizer.isRecognitionAvailable(mContext)) {
                        return;
                    }

                    // Without the microphone permission, the click opens a dialog whose positive
                    // button opens this app's system settings page, named by the package: URI,
                    // where the permission can be granted. Cancel just closes the dialog, and no
                    // recording starts in either case.
                    if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        String title = mContext.getString(R.string.gb_search_voice_recognition);
                        String message = mContext.getString(R.string.gb_search_voice_recognition_permission_message);
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(title);
                        builder.setMessage(message);
                        builder.setPositiveButton(mContext.getString(R.string.gb_search_voice_recognition_btn_open),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent appIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        appIntent.setData(Uri.parse("package:gov.welbelio.nls.dtb"));
                                        startActivity(appIntent);
                                    }
                                });
                        builder.setNegativeButton(mContext.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        return;
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        return;
                    }

                    // One button toggles the session: a live recognizer is stopped at once,
                    // otherwise a new session starts.
                    if (mRecorder != null) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            });
        } else {
            mButtonRecognition.setVisibility(View.GONE);
        }

        mButtonGo = (Button) mRootview.findViewById(R.id.gb_search_button_go);
        // Go starts disabled; the text watcher and focus listener enable it once the field has
        // text.
        mButtonGo.setEnabled(false);
        mButtonGo.setTextColor(ContextCompat.getColor(getContext(), R.color.material_background));
        mButtonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same empty-text rule as the Enter key handler above.
                if (!mEditText.getText().toString().isEmpty()) {
                    launchGBSearchList();
                } else {
                    mButtonCancel.setVisibility(View.GONE);
                    mEditText.clearFocus();
                }
            }
        });

        mButtonCancel = (Button) mRootview.findViewById(R.id.gb_search_button_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel only hides itself and drops focus; the typed text stays.
                mButtonCancel.setVisibility(View.GONE);
                mEditText.clearFocus();
            }
        });

        mButtonSearchKeyword = (Button) mRootview.findViewById(R.id.gb_search_keyword);
        // Each field button stores its index in mSearchBy and paints itself with accent text on
        // the ripple colour. The other three get foreground text on the button colour. The
        // selected flags are set to match, so accessibility services report which field is chosen,
        // and exactly one is selected at a time.
        mButtonSearchKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        mButtonSearchTitle = (Button) mRootview.findViewById(R.id.gb_search_title);
        // Title button, index 1, painted by the same single-choice rule as the keyword button.
        mButtonSearchTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        mButtonSearchAuthor = (Button) mRootview.findViewById(R.id.gb_search_author);
        // Author button, index 2, same rule.
        mButtonSearchAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        mButtonSearchAnnotation = (Button) mRootview.findViewById(R.id.gb_search_annotation);
        // Annotation button, index 3, same rule.
        mButtonSearchAnnotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Repaints the kept mSearchBy choice on a freshly inflated view. The field survives when
        // only the view is destroyed, for example while the result list sits on top in the back
        // stack.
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

        mButtonFormatAudio = (Button) mRootview.findViewById(R.id.gb_search_format_audio);
        // Format buttons follow the same single-choice painting as the field buttons and store 0,
        // 1 or 2 in mFormat.
        mButtonFormatAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        mButtonFormatBraille = (Button) mRootview.findViewById(R.id.gb_search_format_braille);
        mButtonFormatBraille.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        mButtonFormatAll = (Button) mRootview.findViewById(R.id.gb_search_format_all);
        mButtonFormatAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Restores the kept format highlight on a rebuilt view.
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

        // Preferred language codes come from a comma-separated preference. String.split drops
        // trailing empty strings, so the default "en,es,," yields two codes: buttons 0 and 1 are
        // shown, and 2 and 3 are hidden. Only the first four codes get buttons.
        String languageSetting = "en,es,,";
        languageSetting = PreferenceConnector.readString(mContext, "language_preferences_value",
                languageSetting);
        String[] splited = languageSetting.split(",");


        // Accessibility prefixes indexed by button position; each shown button's description is
        // its prefix followed by the language name, so the array needs an entry for every shown
        // button.
        String[] desc_array = getResources().getStringArray(R.array.get_books_search_language_description_items_list);

        String lang = "";

        mLinearLayoutLanguage1 = (LinearLayout) mRootview.findViewById(R.id.gb_search_language_ll1);
        mLinearLayoutLanguage2 = (LinearLayout) mRootview.findViewById(R.id.gb_search_language_ll2);

        mButtonLanguage0 = (Button) mRootview.findViewById(R.id.gb_search_language_0);
        // Button 0 shows the name looked up for the first code and a hint giving its position
        // among the shown buttons, e.g. one_of_two when two codes exist. A value made only of
        // commas splits to nothing and hides the button.
        if (splited.length > 0) {

            lang = getLanguageFromCode(splited[0]);
            mButtonLanguage0.setText(lang);
            mButtonLanguage0.setContentDescription(desc_array[0] + lang);
            switch (splited.length) {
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
                default:
                    break;
            }
        } else {
            mButtonLanguage0.setVisibility(View.GONE);
        }

        // Clicking the language that is already chosen deselects it by setting mLanguage to 4 and
        // repaints only this button, since the others are already plain; with accessibility on,
        // the deselection is announced. Otherwise this button is chosen and the other three are
        // cleared. mButtonLanguage1 to 3 are read at click time, after they are assigned below.
        mButtonLanguage0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLanguage == 0) {
                    mLanguage = 4;
                    mButtonLanguage0.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage0.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                    mButtonLanguage0.setSelected(false);

                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                    return;
                }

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
        });

        mButtonLanguage1 = (Button) mRootview.findViewById(R.id.gb_search_language_1);
        // Second code, shown only when at least two exist; the hint gives its position out of the
        // total, e.g. two_of_three.
        if (splited.length > 1) {
            lang = getLanguageFromCode(splited[1]);
            mButtonLanguage1.setText(lang);
            mButtonLanguage1.setContentDescription(desc_array[1] + lang);
            switch (splited.length) {
                case 2:
                    mButtonLanguage1.setHint(getString(R.string.two_of_two));
                    break;
                case 3:
                    mButtonLanguage1.setHint(getString(R.string.two_of_three));
                    break;
                case 4:
                    mButtonLanguage1.setHint(getString(R.string.two_of_four));
                    break;
                default:
                    break;
            }
        } else {
            mButtonLanguage1.setVisibility(View.GONE);
        }
        // Same toggle as button 0, for index 1.
        mButtonLanguage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLanguage == 1) {
                    mLanguage = 4;
                    mButtonLanguage1.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage1.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));

                    mButtonLanguage1.setSelected(false);

                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                    return;
                }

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
        });

        mButtonLanguage2 = (Button) mRootview.findViewById(R.id.gb_search_language_2);
        // Third code, shown only when at least three exist, e.g. hint three_of_four for four
        // codes.
        if (splited.length > 2) {
            lang = getLanguageFromCode(splited[2]);
            mButtonLanguage2.setText(lang);
            mButtonLanguage2.setContentDescription(desc_array[2] + lang);
            switch (splited.length) {
                case 3:
                    mButtonLanguage2.setHint(getString(R.string.three_of_three));
                    break;
                case 4:
                    mButtonLanguage2.setHint(getString(R.string.three_of_four));
                    break;
                default:
                    break;
            }
        } else {
            mButtonLanguage2.setVisibility(View.GONE);
        }
        // Same toggle as button 0, for index 2.
        mButtonLanguage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLanguage == 2) {
                    mLanguage = 4;
                    mButtonLanguage2.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage2.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage2.setSelected(false);

                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                    return;
                }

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
        });


        mButtonLanguage3 = (Button) mRootview.findViewById(R.id.gb_search_language_3);
        // Fourth code, shown only when at least four exist; its only hint is four_of_four.
        if (splited.length > 3) {
            lang = getLanguageFromCode(splited[3]);
            mButtonLanguage3.setText(lang);
            mButtonLanguage3.setContentDescription(desc_array[3] + lang);
            switch (splited.length) {
                case 4:
                    mButtonLanguage3.setHint(getString(R.string.four_of_four));
                    break;
                default:
                    break;
            }
        } else {
            mButtonLanguage3.setVisibility(View.GONE);
        }
        // Same toggle as button 0, for index 3.
        mButtonLanguage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLanguage == 3) {
                    mLanguage = 4;
                    mButtonLanguage3.setTextColor(ContextCompat.getColor(mContext, R.color.material_foreground));
                    mButtonLanguage3.setBackgroundColor(ContextCompat.getColor(mContext, R.color.material_button));
                    mButtonLanguage3.setSelected(false);

                    if (AppUtils.isAccessibilityEnabled(getActivity())) {
                        speakText(getString(R.string.Unselected__language_all));
                    }
                    return;
                }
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
        });

        // Restores the highlight for the kept mLanguage on a rebuilt view; value 4 leaves every
        // language button plain.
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
        // The search mode comes from the arguments: 0 is the general search, 1 is the music
        // search, which hides both language rows. getArguments must be non-null here, which
        // newInstance guarantees.
        int id = getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH");
        if (id == 0) {
            mCallback.setActionbarTitle(getString(R.string.get_books_search));
        }
        if (id == 1) {
            mLinearLayoutLanguage1.setVisibility(View.GONE);
            mLinearLayoutLanguage2.setVisibility(View.GONE);
            mCallback.setActionbarTitle(getString(R.string.get_books_search_music));
        }


        return mRootview;
    }

    /**
     * Packs the current choices into the result list's arguments and swaps it into the host
     * container under the back-stack name get_books_search, so back returns to this form with its
     * fields intact. Example: mFormat 1 gives SEARCH_SERVICE_API_RESULT_BRAILLE, and 2 falls
     * through to SEARCH_SERVICE_API_RESULT_ALL. The search text is passed exactly as typed.
     */
    private void launchGBSearchList() {
        FragmentManager fm = getParentFragmentManager();
        if (fm != null) {
            mGBSearchListFragment = GBSearchListFragment.newInstance("");

            String type_of_book = "SEARCH_SERVICE_API_RESULT_ALL";
            if (mFormat == 0) {
                type_of_book = "SEARCH_SERVICE_API_RESULT_AUDIO";
            } else if (mFormat == 1) {
                type_of_book = "SEARCH_SERVICE_API_RESULT_BRAILLE";
            }

            Bundle args = new Bundle();
            args.putString("TYPE_OF_GET_BOOK", type_of_book);
            args.putString("SEARCH_SERVICE_API_SEARCH_STRING", mEditText.getText().toString());
            args.putInt("SEARCH_SERVICE_API_SEARCH_BY", mSearchBy);
            args.putInt("SEARCH_SERVICE_API_FORMAT", mFormat);
            args.putInt("SEARCH_SERVICE_API_LANGUAGE", mLanguage);
            // Forwards the mode so the list can tell the general search from the music search.
            args.putInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH", getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH"));

            mGBSearchListFragment.setArguments(args);
            FragmentTransaction ft = fm.beginTransaction();
            // The replace removes this form's view but, because it is on the back stack, keeps the
            // fragment instance and its choice fields.
            ft.addToBackStack("get_books_search");
            ft.replace(mCallback.getContainerViewID(), mGBSearchListFragment);
            ft.commit();
        }
    }

    /**
     * When a result list is open it gets the first chance at back. If it declines, the back stack
     * is popped to this form and the reference dropped. Returns false when no list is open,
     * leaving back to the caller.
     */
    public boolean onBackPressed() {
        if (mGBSearchListFragment != null) {
            if (mGBSearchListFragment.onBackPressed()) {
                return true;
            }

            FragmentManager fm = getParentFragmentManager();
            if (fm != null) {
                fm.popBackStack();
                mGBSearchListFragment = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether it is possible to recognize voice or not
     */
    public boolean checkRecordable() {

        // Returns true only when a recognizer exists and the microphone is granted. Finding a
        // recognizer sets isRecognitionAvailable. A missing permission launches the host's
        // permission launcher and returns false without waiting for the answer; the cast requires
        // the host to be MainActivity.
        if (! SpeechRecognizer.isRecognitionAvailable(mContext)) {
            return false;
        }
        isRecognitionAvailable = true;

        if (ActivityCompat.checkSelfPermission(mContext, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED ) {
            ((MainActivity) getActivity()).requestPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
            return false;
        }
        return true;
    }

    /**
     * Tears the session down at once: stop, cancel, destroy, clear the field, then restore the
     * record icon and the edit area's colours. The teardown and the repaint both run only while
     * checkRecordable returns true.
     */
    public void stopRecording() {
        if (mRecorder == null) {
            return;
        }

        if (checkRecordable()) {
            mRecorder.stopListening();
            mRecorder.cancel();
            mRecorder.destroy();
            mRecorder = null;
            mButtonRecognition.setBackground(getResources().getDrawable(R.drawable.btn_recognition_50, null));
            mEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorForeground));
            mEditLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackground));
        }
    }

    /**
     * Stops listening at once but cancels and destroys the recognizer 100 ms later on the calling
     * thread's looper, so callbacks arriving in that window, such as onResults, still reach this
     * fragment. The runnable checks mRecorder again because stopRecording or onError may already
     * have released it. Icon and colours are restored immediately, not after the delay.
     */
    public void stopRecordingWithDelay() {
        if (mRecorder == null) {
            return;
        }
        if (checkRecordable()) {
            mRecorder.stopListening();
            Handler handler = new Handler(Looper.myLooper());
            Runnable r = new Runnable() {
                public void run() {
                    if (mRecorder != null) {
                        mRecorder.cancel();
                        mRecorder.destroy();
                        mRecorder = null;
                    }
                }
            };
            handler.postDelayed(r, 100);

            mButtonRecognition.setBackground(getResources().getDrawable(R.drawable.btn_recognition_50, null));
            mEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorForeground));
            mEditLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorBackground));
        }
    }

    /**
     * Does nothing while a session exists. Otherwise it clears the field and creates a recognizer
     * bound to this listener. It asks for free-form speech with partial results and a minimum
     * input length of 15000 ms, i.e. 15 seconds. While listening, the stop icon shows and the edit
     * area's text and background colours are swapped.
     */
    public void startRecording() {
        if (mRecorder != null) {
            return;
        }

        if (checkRecordable() == true) {
            mEditText.setText("");
            mRecorder = SpeechRecognizer.createSpeechRecognizer(mContext);
            mRecorder.setRecognitionListener(this);
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 15000);
            mRecorder.startListening(intent);
            mButtonRecognition.setBackground(getResources().getDrawable(R.drawable.btn_recognition_stop_50, null));
            mEditText.setTextColor(ContextCompat.getColor(mContext, R.color.colorBackground));
            mEditLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.colorForeground));
        }
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
    }

    @Override
    public void onBeginningOfSpeech() {
        // Clears earlier text when speech begins, so partial results replace old content instead
        // of appearing after it.
        mEditText.setText("");
    }

    @Override
    public void onRmsChanged(float v) {
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
    }

    @Override
    public void onEndOfSpeech() {
        // End of speech uses the delayed stop so the final results can still arrive.
        stopRecordingWithDelay();
    }

    @Override
    public void onError(int i) {
        // Any recognizer error ends the session immediately.
        stopRecording();
    }

    @Override
    public void onPartialResults(Bundle bundle) {
        int n;

        // Shows the first hypothesis of each partial result and logs all of them. Example: with
        // hypotheses ["book", "brook"], n is 2, both are logged, and the field shows book. An
        // empty first string leaves the field unchanged.
        n = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size();
        if (n == 0) {return;}
        String str = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
        for (int i = 0; i < n; i++) {
            String strVal = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(i);
            log.debug("[" + i + "]" + strVal);
        }

        if (str.length() > 0) {
            log.debug("Recognition" + str);
            mEditText.setText(str);
        }
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
    }

    @Override
    public void onResults(Bundle bundle) {

        // Final results overwrite the field with the first hypothesis; a missing or empty list, or
        // an empty first string, leaves the field as it is. The search itself still waits for Go
        // or Enter.
        String str = "";

        // No results available
        if (bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) == null)
        {
            return;
        }
        if(bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() == 0 )
        {
            return;
        }
        str = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);

        if (str.length() > 0) {
            log.debug("Recognition" + str);
            mEditText.setText(str);
        }
    }

    /**
     * Opens the asset file named by the language_code_filename resource, parses it with
     * KeyValueParser and returns the value stored for code. The file is reopened and parsed on
     * every call, up to four times per onCreateView. try-with-resources closes the stream even if
     * parsing throws. Any failure is logged and rethrown unchecked, which aborts view creation.
     */
    public String getLanguageFromCode(String code) {

        try {
            String file_for_languages = mContext.getString(R.string.language_code_filename);


            try (InputStream in = mContext.getResources().getAssets().open(file_for_languages)) {
                KeyValueParser langCodeValueParser = new KeyValueParser();

                return langCodeValueParser.parse(in).getValue(code);
            }

        } catch (Exception dObj) {
            log.error(" error occurred while parsing ncx file !!", dObj);
            throw new RuntimeException(dObj);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles no menu item; returning false lets the event reach other handlers.
        item.getItemId();

        return false;
    }

    @Override
    public void onResume() {
        // Runs after onStart, so mAdapter exists unless abort is set, and then this returns before
        // touching it. When this activity is the current one, the download service's most recent
        // request time is reset. getTitleOfThePage is called for its side effect of setting the
        // help ids; its result is dropped.
        super.onResume();

        paused = false;

        if (abort == true) {return;}

        if (getActivity() != null && getActivity().equals(AppData.getCurrentActivity())) {
            BookdownloadService.resetMostRecentRequestTime();
        }

        getTitleOfThePage();

        // Releases the receivers the adapter holds each time the form returns to the front.
        mAdapter.releaseAllReceivers();

        if (backPressed) {
            backPressed = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Same adapter as getArrayAdapter; null before the first onStart and after onDestroy.
     */
    public ShowBooksAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Reads TYPE_OF_GET_BOOK from the arguments and falls back to SEARCH_SERVICE_API_HOME when it
     * is absent or empty; the result is logged and handed to the adapter.
     */
    public String getTypeOfBook() {
        String type_of_book = getArguments().getString("TYPE_OF_GET_BOOK");
        if (type_of_book == null || type_of_book.length() == 0) {
            type_of_book = "SEARCH_SERVICE_API_HOME";
        }
        log.debug("Type of Book:"+type_of_book);
        return type_of_book;
    }

    /**
     * Builds the title from the search mode: 1 gives the music title, while 0 and any other value
     * give the general search title. Uses the activity when mContext is still null. Every call
     * also sets GetBooksFragment's and HelpScreen's help ids to search_help, and the getTypeOfBook
     * call only logs.
     */
    private String getTitleOfThePage() {
        getTypeOfBook();
        Context context = mContext;
        if (context == null) {
            context = getActivity();
        }
        String titlepage = null ;


        int id = getArguments().getInt("SEARCH_SERVICE_API_TYPE_OF_SEARCH");
        if (id == 0) {
            titlepage     = context.getString(R.string.get_books_search);
        }

        if (id == 1) {
            titlepage     = context.getString(R.string.get_books_search_music);
        }

        GetBooksFragment.CURRENT_SCREEN_ID = "search_help";
        HelpScreen.CURRENT_SCREEN_ID = GetBooksFragment.CURRENT_SCREEN_ID;
        if (titlepage == null) {
            titlepage     = context.getString(R.string.get_books_search);
        }

        return titlepage;
    }

    /**
     * Creates the adapter on the first call only, with the item layout chosen from the contrast
     * setting the same way onCreateView picks the form layout. It is fed the shared data list, the
     * book type and an empty sort key. Every call refreshes bookshelfService; fm and ft are cached
     * on the first call that finds them null.
     */
    private void bindAdapater() {
        if (mAdapter == null) {

            String themeSelected = AppUtils.getCurrentTheme(mContext);
            log.debug("currentTheme:"+themeSelected);
            int layout_id = R.layout.show_books_item_bw;
            String contrast = AppUtils.getContrast(mContext);
            if (contrast.equals("Black & White")) {
                layout_id = R.layout.show_books_item_bw;
            } else if (contrast.equals("White & Black")) {
                layout_id = R.layout.show_books_item_wb;
            } else if (contrast.equals("Black & Yellow")) {
                layout_id = R.layout.show_books_item_by;
            } else if (contrast.equals("Yellow & Black")) {
                layout_id = R.layout.show_books_item_yb;
            }

            mAdapter = new ShowBooksAdapter(getActivity(), this,
                    layout_id, data, getTypeOfBook());

            mAdapter.setSortItem("");
        }

        bookshelfService = BookshelfService.getInstance(mContext);
        if (fm == null) {
            fm = getParentFragmentManager();
        }

        if (ft == null) {
            ft = fm.beginTransaction();
        }
    }

    public ShowBooksAdapter getArrayAdapter() {
        return mAdapter;
    }

    /**
     * Any message id other than books_retrieve_success counts as a failure: it is shown in an
     * alert, mBooksRetrieveFailed is set and the host is asked to handle it as a back press. A
     * success id only produces the log line.
     */
    public void showMessage(int message) {
        log.debug("BARD returns error message:"+message);

        if (message != R.string.books_retrieve_success) {
            AppUtils.showAlertMessage(getActivity(), message);
            mBooksRetrieveFailed = true;
            mCallback.getAndShowBooksFragmentOnBackPressed();
        }
    }



    @Override
    public void onStart() {
        // Returns at once for an aborted instance. Otherwise it refreshes the context, builds the
        // adapter with noRequest held true during bindAdapater, and records the activity as
        // current, which onResume later compares against.
        super.onStart();

        if (abort == true) {return;}

        paused = false;
        mContext = getActivity().getApplicationContext();
        noRequest = true;


        bindAdapater();

        noRequest = false;
        // add current activity
        AppData.setCurrentActivity(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment as out of the foreground; setSearchTitle ignores updates until
        // onResume clears the flag.
        paused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Releases adapter receivers before dropping the adapter, and ends any live recognition
        // session so the recognizer is not left bound to a destroyed fragment; super.onDestroy
        // runs last.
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
     * Registers LoginResponseReceiver on the activity for the action string below with the default
     * category; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
     */
    private void registerLoginResponseReceiver() {
        IntentFilter filter = new IntentFilter("gov.welbelio.nls.dtb.activity.LoginResponseReceiver");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new LoginResponseReceiver();
        getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Passes the chosen book id straight to the host activity.
     */
    public void onBookSelectedToNowReading(String book_id) {
        mCallback.onBookSelectedFromGetBooks(book_id);
    }

    /**
     * Appends the count to the page title, e.g. 12 gives the search title followed by " (12)".
     * Skipped while paused, so a late update cannot change the title of whatever screen is in
     * front.
     */
    public void setSearchTitle(int number) {

        if (paused)
            return;
        String titless = getTitleOfThePage();
        titless = titless + " ("+ number +")";
        mCallback.setActionbarTitle(titless);
    }

    /**
     * Always reports not busy.
     */
    public boolean busy() {
        return false;
    }

    /**
     * Speaks str through accessibility services with the search field as the source; does nothing
     * before the view exists.
     */
    public void speakText(String str) {
        if (mEditText != null) {
            mEditText.announceForAccessibility(str);
        }
    }

    /**
     * Handles login result broadcasts carrying a status extra, and acts only while MainActivity is
     * the current activity. A success status ends any retry: if the retry dialog was used, the
     * typed password is stored on the logged-in user. Any other status opens a dialog titled with
     * that status, asking for the password again.
     */
    public class LoginResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            String message = intent.getStringExtra("message");

            if(!(AppData.getCurrentActivity() instanceof MainActivity)){
                return;
            }
            if (status.equals("success")) {
                if (retryPassword) {
                    UserInfo logged_user = SecurityUtil.getLoggedInUser(context);
                    logged_user.setPassword(inputPassword);
                    retryPassword = false;
                }
                return;
            }


            // Password field for the retry dialog; the password variation masks the typed
            // characters.
            final EditText editTextPassword = new EditText(context);
            editTextPassword.setText("");

            // Sets the text class with the password variation.
            editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            new androidx.appcompat.app.AlertDialog.Builder(context)
                    .setTitle(status)
                    .setMessage(getString(R.string.Login_failed_Please_re_enter_password))
                    .setView(editTextPassword)
                    .setPositiveButton("Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Marks a retry as pending before logging in again, so a success
                            // broadcast received afterwards stores the new password. The login
                            // reuses the stored user name and is tied to this fragment's
                            // lifecycle.
                            retryPassword = true;
                            inputPassword = String.valueOf(editTextPassword.getText());
                            UserInfo logged_user = SecurityUtil.getLoggedInUser(context);
                            RESTUserLoginHelper helper = new RESTUserLoginHelper(context);
                            helper.doLogin(logged_user.getUsername(), inputPassword, lifecycleOwner);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel drops the pending retry, so a later success broadcast leaves
                            // the stored password unchanged.
                            retryPassword  = false;
                        }
                    }).create().show();


        }
    }

}
