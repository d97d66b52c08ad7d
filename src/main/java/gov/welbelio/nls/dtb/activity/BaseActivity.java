/*
 * Base class for the app's screens. onCreate applies the stored theme before super.onCreate,
 * registers the activity in AppData, builds a QuickAction popup of navigation items and creates a
 * TextToSpeech engine whose onInit sets US English. The popup opens from the hardware menu key or
 * from a click on the view with id menu. Subclasses wire that view by calling bindViews after
 * setting their content. onStop dismisses the popup, and onDestroy unregisters the activity from
 * AppData and shuts the speech engine down.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.customviews.ActionItem;
import gov.welbelio.nls.dtb.customviews.QuickAction;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity implements TextToSpeech.OnInitListener, View.OnClickListener {

    private final static Log4jHelper log = Log4jHelper.getLog4JLogger(BaseActivity.class.getSimpleName());

    /**
     * Action ids given to the QuickAction items and matched in the popup's click listener; only
     * NOW_READING_ID and HELP_ID are acted on there.
     */
    static final int GET_BOOKS_ID = 1;
    static final int BOOKSHELF_ID = 2;
    static final int SETTINGS_ID = 3;
    static final int NOW_READING_ID = 4;
    static final int SORT_ID = 5;
    static final int CREATE_FOLDER_ID = 6;
    static final int RENAME_ID = 7;
    static final int DELETE_ID = 8;
    static final int MOVE_ID = 9;
    static final int HELP_ID = 10;

    /**
     * Application context captured at the start of onCreate and used for the theme lookup, the
     * speech engine and the accessibility query.
     */
    Context mContext;

    TextToSpeech mTextToSpeech;

    /**
     * Stays null until bindViews finds a view with id menu; the menu key passes this field to
     * showMenu as the popup anchor.
     */
    RelativeLayout menu;

    QuickAction quickAction;

    ActionItem getBooks;
    ActionItem bookshelf;
    ActionItem settings;
    ActionItem nowReading;
    ActionItem help;

    ActionItem sort;
    ActionItem createFolder;
    ActionItem rename;
    ActionItem delete;
    ActionItem move;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The context must be set before setCustomTheme, which reads the theme preference through
        // it.
        mContext = getApplicationContext();
        // setTheme runs before super.onCreate so the window and the views created afterwards use
        // the chosen style.
        setCustomTheme();
		super.onCreate(savedInstanceState);
        AppData.setCurrentActivity(this);

        initQuickAction();

        // Keeps one engine per activity instance; onDestroy shuts it down and clears the field.
        if(mTextToSpeech == null) {
            mTextToSpeech = new TextToSpeech(mContext, this);
        }
	}

	public void setCustomTheme() {
        String theme = AppUtils.getCurrentTheme(mContext);
        // Any stored value other than THEME_BLACK, including an unknown one, selects BlueTheme.
        if(theme.equals(AppUtils.THEME_BLACK)) {
		    this.setTheme(R.style.BlackTheme);
        }else {
            this.setTheme(R.style.BlueTheme);
        }
        log.debug("Theme "+theme+" is set successfully.");
	}

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The hardware menu key opens the quick-action popup instead of the default options menu,
        // and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu(menu);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log.info(">> onDestroy() called.");
        AppData.removeActivity(this);
        // The engine is shut down and nulled, so a later speakText call does nothing instead of
        // using a released engine.
        if(mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this screen, help opens HelpActivity, now_reading delegates to AppUtils
        // and preference opens SettingsActivity; ids not listed go to the superclass.
        switch(item.getItemId()){
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.get_books:
            case R.id.book_shelfs:
            break;
            case R.id.help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
            break;
            case R.id.now_reading:
                launchNowReadingScreen();
                return true;
            case R.id.preference:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void launchNowReadingScreen() {
        AppUtils.launchNowReadingScreen(this);
    }

    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main, menu);
        // The inflated main menu is handed to AppUtils.disableNowReading before it is returned for
        // display.
        AppUtils.disableNowReading(menu);
        return true;
    }

    public void initQuickAction()
    {
        // Each call builds a new popup and new item objects, replacing any earlier ones.
        quickAction = null;
        //quick action starts here
        quickAction = new QuickAction(this, 1);

        // add action items into QuickAction
        getBooks = new ActionItem(GET_BOOKS_ID, getString(R.string.get_books_title), ResourcesCompat.getDrawable(getResources(), R.drawable.get_books, null));
        bookshelf = new ActionItem(BOOKSHELF_ID, getString(R.string.book_shelf), ResourcesCompat.getDrawable(getResources(), R.drawable.bookshelf, null));
        settings = new ActionItem(SETTINGS_ID,getString(R.string.setting), ResourcesCompat.getDrawable(getResources(), R.drawable.setting, null));
        nowReading = new ActionItem(NOW_READING_ID,getString(R.string.now_reading), ResourcesCompat.getDrawable(getResources(), R.drawable.now_read, null));
        help = new ActionItem(HELP_ID,getString(R.string.help), ResourcesCompat.getDrawable(getResources(), R.drawable.help, null));

        quickAction.addActionItem(getBooks);
        quickAction.addActionItem(bookshelf);
        quickAction.addActionItem(settings);
        // based on now_reading enabled or not, add now reading icon.
        Activity currentActivity = AppData.getCurrentActivity();
        String tagName = PlayFragment.playFragmentTag;
        Fragment playFragment = getSupportFragmentManager().findFragmentByTag(tagName);
        // Now Reading is added with the one-argument call when a fragment is attached under the
        // PlayFragment tag and is a PlayFragment or the current activity is a BrailleActivity, or
        // when either one reports running; otherwise it is added with the extra true flag.
        if(playFragment != null && (playFragment instanceof PlayFragment || currentActivity instanceof BrailleActivity)){
            log.debug("current activity is play activity");
            quickAction.addActionItem(nowReading);
        }else {
            if(PlayFragment.isRunning() || BrailleActivity.isRunning) {
                quickAction.addActionItem(nowReading);
            }else {
                quickAction.addActionItem(nowReading, true);
            }
        }

        quickAction.addActionItem(help);

        //setup the action item click listener
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction quickAction, int pos, int actionId) {
                // Only Now Reading and Help react here; Get Books, Bookshelf and Settings ids fall
                // through the switch with no action.
                switch (actionId) {
                    case NOW_READING_ID:
                        AppUtils.launchNowReadingScreen(BaseActivity.this);
                    break;
                    case HELP_ID:
                        Intent helpIntent = new Intent(BaseActivity.this,HelpActivity.class);
                        startActivity(helpIntent);
                    break;
                }
            }
        });
    }

    public void showMenu(View v)
    {
        quickAction.show(v);
    }


	/**
	 * Stops any utterance in progress so the new text replaces it, and does nothing when the
	 * engine is null, for example after onDestroy.
	 */
	public void speakText(String text) {

        if(mTextToSpeech != null) {
            if(mTextToSpeech.isSpeaking()) {
                mTextToSpeech.stop();
            }
            // Queue mode 0 is TextToSpeech.QUEUE_FLUSH, which drops anything still queued.
            speak(text, 0);
        }
	}
	
	@SuppressWarnings("deprecation")
	private void speak(String text, int queueMode)
	{
        // Android 5.0 (API 21) added the speak overload that takes a params Bundle and an
        // utterance id; older devices use the deprecated three-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTextToSpeech.speak(text, queueMode, null, null);
        } else {
            mTextToSpeech.speak(text, queueMode, null);
        }
	}

	@Override
	public void onInit(int status) {
        // Runs once the engine has bound and sets US English for all later speech.
        mTextToSpeech.setLanguage(Locale.US);
	}
	
	protected boolean isAccessibilityEnabled() {
		boolean accessibilityEnabled = false;
		// Returns true only when AccessibilityManager reports enabled; any exception during the
		// lookup is logged and yields false.
		try {
		    AccessibilityManager am = (AccessibilityManager) mContext
		            .getSystemService(ACCESSIBILITY_SERVICE);
		    if (am.isEnabled()) {
		        accessibilityEnabled = true;
		    }
		} catch(Exception ex) {
			log.error("Error in isAccessibilityEnabled(), ex:" + ex.getMessage(), ex);
		}
		return accessibilityEnabled;
	}

    @Override
    public void onClick(View view) {
        // Only the view with id menu opens the popup, and the popup is anchored to that clicked
        // view.
        if(view.getId() == R.id.menu){
            showMenu(view);
        }

    }

    /**
     * Call after setContentView; if the layout has no view with id menu, the field stays null and
     * no click listener is set.
     */
    protected void bindViews() {
        menu = (RelativeLayout)findViewById(R.id.menu);

        if(menu!=null){
            menu.setOnClickListener(this);
        }
    }

    @Override
    protected void onStop() {
        // The popup is dismissed so it does not stay shown while the screen is stopped.
        quickAction.dismiss();
        super.onStop();
    }
}
