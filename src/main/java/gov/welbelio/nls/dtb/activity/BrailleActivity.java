/*
 * Shows a braille book one line at a time in a braille font, and lists the lines of the current
 * page in a single-choice list. A BrailleBookHelper holds the current volume, page and line, and
 * every move goes through it: action-bar buttons, key presses mapped by performAction, the find or
 * go-to search dialog, and the result of the bookmark list screen. After each move the code
 * refreshes the display line, the location button and the page list, and rewind and fast forward
 * also save the position through BookReadingService. The jump_by button's label is the shared
 * state that picks the step unit, and it is converted to and from a stored level code. onCreate
 * must build the helper first, because the page list, the location button and the key listeners
 * are only set up when the helper exists.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.BrailleLineAdapter;
import gov.welbelio.nls.dtb.exception.DTBFileNotFoundException;
import gov.welbelio.nls.dtb.exception.DTBFileReadException;
import gov.welbelio.nls.dtb.exception.DTBInvalidBookVolumeException;
import gov.welbelio.nls.dtb.helper.BrailleBookHelper;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.BrailleBookmark;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.BrailleBookmarkService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.typeface.TypefacesCache;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.model.NavLevel;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The BrailleActivity is an activity to render book's braille pages. Also, it allows end user to
 * perform most of the operations on its page. These include jump by volume, page, line,
 * bookmarks and search contents or go to a page number.
 */
public class BrailleActivity extends BaseReadingActivity implements TextToSpeech.OnInitListener {
    private final Logger log = Logger.getLogger(getClass().getSimpleName());

    /**
     * Static, so it is shared by every instance. onCreate sets it to true and onDestroy sets it
     * back to false.
     */
    public static boolean isRunning;

    /**
     * Stays null when the intent carries no extras or when the helper's constructor throws. In
     * that case onCreate skips the list, location and key setup.
     */
    private BrailleBookHelper bookHelper;
    private TextView braille_display;
    /**
     * Its label, "Lines", "Pages" or "Volumes", is the step-unit state that the jump methods and
     * getJumpByLevelCode read back.
     */
    private Button jump_by;
    private Button playLocationButton;

    /**
     * The three labels are compared exactly in jumpFastForward and jumpRewind, so a label that is
     * spelled differently matches no branch.
     */
    public static final String CONST_VOLUMES_DESC = "Volumes";
    /**
     * Level codes saved with the reading position. getJumpByLevelCode and getJumpByLevelDesc
     * convert between these codes and the labels.
     */
    public static final int CONST_VOLUMES_CODE = 1;
    public static final String CONST_PAGES_DESC = "Pages";
    public static final int CONST_PAGES_CODE = 2;
    public static final String CONST_LINES_DESC = "Lines";
    public static final int CONST_LINES_CODE = 3;
    /**
     * Passed to showDialog. onCreateDialog builds the search dialog for any id it receives.
     */
    private static final int DIALOG_TEXT_ENTRY = 7;
    /**
     * bookmarkList stores this in brailleRequestCode before launching, and the result callback
     * acts only when the two still match.
     */
    private static final int BRAILLE_BOOKMARK_REQUEST_CODE = 13;
    /**
     * Set to mBookId only when the intent has extras, and reset to an empty string in onDestroy.
     */
    public static String currentBook = "";
    public static long resumeTime;

    public int brailleRequestCode;

    /**
     * Root view of the inflated layout. performAction passes it to showMenu for the 'm' command.
     */
    View view = null;

    /**
     * The code of the selected navigation level
     */
    private int navLevelPosition = -1;
    List<NavLevel> jumpByLevels = null;

    /**
     * {@link UserActivityService} instance
     */
    UserActivityService mUserActivityService = null;

    private ListView listView;
    /**
     * Replaced by a new adapter each time updateBrailleListView runs.
     */
    private BrailleLineAdapter mAdapter;

    BrailleBookmarkService bookmarkService;

    /**
     * One listener is shared by jump_by, the location, bookmark, fast-forward and rewind buttons.
     * Any exception is logged and not rethrown, so a failed step leaves the screen as it was.
     */
    private View.OnClickListener buttonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                    case R.id.jump_by:
                        jumpBy();
                        break;
                    case R.id.jump_rewind:
                        // The order matters: move the helper, save the new position, then rebuild
                        // the page list from the helper's current page.
                        jumpRewind();
                        updateReadingPosition();
                        updateBrailleListView();
                        break;
                    case R.id.jump_fast_forward:
                        jumpFastForward();
                        updateReadingPosition();
                        updateBrailleListView();
                        break;
                    case R.id.bookmark:
                        bookmark();
                        break;
                    // The location button opens the bookmark list instead of changing the
                    // location.
                    case R.id.braille_play_location:
                        bookmarkList();
                        break;
                    case R.id.search:
                        showSearch();
                        break;
                }
            }
            catch (Exception e) {
                log.error("Error occured during onclick() :" + e.getMessage(), e);
            }
        }
    };

    TextView mTextViewBookTitle;

    @Override
    public void onResume() {
        super.onResume();
        BookshelfService bookshelfService = BookshelfService.getInstance(this);
        // The book may have been removed from the bookshelf while this screen was in the
        // background. If so, a dialog is shown, and its OK button clears the current reading book
        // and finishes this activity.
        if (bookshelfService.getBook(mBookId) == null) {
            String deletedMsg = getString(R.string.book_deleted);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(deletedMsg);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mUserActivityService.resetCurrentReadingBook();
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Returning here skips the list focus restore below, because the screen is about to
            // close.
            return;
        }

        // On every resume, focus returns to the list and the first line is selected and checked. A
        // previous selection within the page is not kept.
        if (listView != null) {
            listView.setFocusable(true);
            listView.setFocusableInTouchMode(true);
            listView.requestFocus();

            listView.setSelected(true);
            listView.setSelection(0);
            listView.setItemChecked(0, true);

        }
    }

    @Override
    public void onDestroy() {
        // Clears the static flags, then stops and shuts down the text-to-speech engine. Any
        // exception from the engine is swallowed so that teardown goes on.
        super.onDestroy();
        isRunning = false;
        currentBook = "";
        try {
            if (mTextToSpeech != null) {
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
            }
        }catch(Exception e) {
            // ignored
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isRunning = true;

        // setBookInfo runs first, because the steps after it read mBookId, mBookType and
        // mBookFormat.
        setBookInfo();

        // Associate the controller with its view.
        try {

            LayoutInflater inflater = getLayoutInflater();
            mContext = this.getApplicationContext();
            String currentTheme = AppUtils.getCurrentTheme(mContext);
            // The current theme picks between the black and normal layouts. The same check is made
            // again below for the list item layout.
            if (currentTheme.equals(AppUtils.THEME_BLACK)) {
                view = inflater.inflate(R.layout.braille_play_black, null);
            } else {
                view = inflater.inflate(R.layout.braille_play, null);
            }

            setContentView(view);

            HelpScreen.CURRENT_SCREEN_ID = "now_reading_braille_help";
            // If a ReadBook Id was sent in, open it up.
            Bundle bundle = this.getIntent().getExtras();

            // Each of the three constructor failures is logged on its own, and all of them leave
            // bookHelper null.
            if (bundle != null) {
                currentBook = mBookId;
                try
                {
                	bookHelper = new BrailleBookHelper(getApplicationContext(), mBookId);
                }
                catch (DTBFileNotFoundException e)
                {
                	log.error("Braille book <" + mBookId + "> not found", e);
                }
                catch (DTBFileReadException e)
                {
                	log.error("Braille book <" + mBookId + "> error while reading", e);
                }
                catch (DTBInvalidBookVolumeException e)
                {
                	log.error("Braille book <" + mBookId + "> volume contained no pages", e);
                }
            }

            //This is the page content
            braille_display = (TextView) findViewById(R.id.braille_display);
	        // Lines are drawn with a braille typeface loaded from the cache by file name.
	        Typeface aph = TypefacesCache.get("APHShadowBraille.ttf", mContext);
	        braille_display.setTypeface(aph);

	        //selection button in action bar
            jump_by = (Button)findViewById(R.id.jump_by);
            // jump_by is wired even without a helper. jumpBy only changes the label, so it needs
            // no book.
            jump_by.setOnClickListener(buttonsListener);
            if (bookHelper != null)
            {
                // Restores the saved position or starts at the beginning of the volume, and sets
                // the jump_by label to match.
                setReadingPosition();
            }

            // start to read the book
            if (bookHelper != null)
            {
                braille_display.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Only key-up events are acted on, so a single press runs its command
                        // once. The key's display label character decides the command.
                        if (event.getAction() == KeyEvent.ACTION_UP)
                        {
                            BrailleActivity.this.performAction(event.getKeyCharacterMap().getDisplayLabel(event.getKeyCode()));
                        }

                        // Returning false leaves the event unconsumed, so the view's default key
                        // handling still runs.
                        return false;
                    }
                });

                //set the volume, page and line for the current position
                playLocationButton = (Button)findViewById(R.id.braille_play_location);
                playLocationButton.setOnClickListener(buttonsListener);

                // Try to set the current location and detect any errors.
                try
                {
                    // Kept in its own try so that a bad position only logs an error and does not
                    // abort the rest of the setup.
                    setCurrentLocationForDisplay();
                }
                catch (Exception e)
                {
                    log.error("book position invalid", e);
                }

                //search button in the action bar
                ((Button)findViewById(R.id.search)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSearch();
                    }
                });

                //context menu items
                menu = (RelativeLayout) findViewById(R.id.menu);
                // The activity itself is the click listener for the context menu layout.
                menu.setOnClickListener(this);

                //bookmark button at the action bar
                ((ImageButton)findViewById(R.id.bookmark)).setOnClickListener(buttonsListener);

                //fast forward and rewind buttons at the action bar
                ((ImageButton)findViewById(R.id.jump_fast_forward)).setOnClickListener(buttonsListener);
                ((ImageButton)findViewById(R.id.jump_rewind)).setOnClickListener(buttonsListener);

                if (currentTheme.equals(AppUtils.THEME_BLACK)) {
                    // getCurrentPageLines can throw DTBPositionException. Here it falls to the
                    // outer catch, which skips the remaining setup.
                    mAdapter = new BrailleLineAdapter(this, R.layout.braille_line_item_black, bookHelper.getCurrentPageLines());
                } else {
                    mAdapter = new BrailleLineAdapter(this, R.layout.braille_line_item, bookHelper.getCurrentPageLines());
                }
                listView = (ListView)findViewById(R.id.list_braille_line_items);
                listView.setAdapter(mAdapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

                listView.setFocusable(true);
                listView.setFocusableInTouchMode(true);
                listView.requestFocus();

                listView.setSelected(true);
                listView.setSelection(0);
                listView.setItemChecked(0, true);

                // Uses the same key-to-command mapping as the braille display, so the commands
                // work whichever of the two views has focus.
                listView.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            BrailleActivity.this.performAction(event.getKeyCharacterMap().getDisplayLabel(event.getKeyCode()));
                        }

                        return false;
                    }
                });
            }

            // Assigned here, after the view setup. The delete dialog in onResume calls it.
            mUserActivityService = UserActivityService.getInstance(mContext);

            bindViews();

            setTitle(R.string.braille_now_reading);
        }catch(Exception ex) {
            log.error("error in initialization braille activity, error:" + ex.getMessage(), ex);
        }
    }

    @Override
    protected void bindViews() {
        // The title is the bookshelf item's file name. If the book is no longer on the shelf, the
        // title is left unset.
        mTextViewBookTitle = (TextView) findViewById(R.id.title);
        BookshelfService bookshelfService = BookshelfService.getInstance(mContext);
        BookshelfItem bookshelfItem = bookshelfService.getBook(mBookId);
        if (bookshelfItem != null) {
            String bookTitle = bookshelfItem.getFileName();
            mTextViewBookTitle.setText(bookTitle);
            mTextViewBookTitle.setContentDescription(bookTitle);
        }

        if (listView != null) {
            listView.setContentDescription("Braille Lines");
            listView.setFocusable(true);
            listView.setFocusableInTouchMode(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Flushes the speech queue, interrupting what is being spoken. speakText queues instead and
     * checks for a missing engine first.
     */
    public void say(String text) {
        speakB (text, TextToSpeech.QUEUE_FLUSH);
    }

    public void bookmark()
    {
        try
        {
            // The helper returns a status code. Created, deleted and cannot-delete each get a
            // spoken message, and any other status speaks an empty string.
            int status = bookHelper.createBrailleBookmark();
            String msg = "";

            if (status == BrailleBookHelper.BRAILLEBOOKMARK_CREATED)
            {
            	msg = getString(R.string.bookmark_created);
            }
            else if (status == BrailleBookHelper.BRAILLEBOOKMARK_DELETED)
            {
            	msg = getString(R.string.bookmark_deleted);
            }
            else if (status == BrailleBookHelper.BRAILLEBOOKMARK_CANT_DELETE)
            {
            	msg = getString(R.string.bookmark_cannot_be_deleted);
            }

            // Queued after any speech already in progress, so the confirmation does not cut off
            // earlier speech.
            speakText(msg);
        }
        catch (Exception e)
        {
            log.error("Unable to bookmark, error:" + e.getMessage(), e);
        }
    }

    //show the list of bookmarks in a new screen
    public void bookmarkList() {
        Intent i = new Intent(mContext, BrailleBookmarkActivity.class);
        // The bookmark list receives this book's id under the key BRAILLE_BOOK_TO_LIST_ID.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("BRAILLE_BOOK_TO_LIST_ID", mBookId);
        // Must be set before launch, because the result callback checks this field before it acts
        // on a chosen bookmark.
        brailleRequestCode = BRAILLE_BOOKMARK_REQUEST_CODE;
        startActivityForResult.launch(i);
    }

    private void jumpFastForward() {
        try
        {
            // The label picks the step. For example, "Pages" calls getNextPageLine. A label that
            // matches none of the three only logs, and the location is still refreshed.
            String jumpByText = jump_by.getText().toString();
            if (jumpByText.equals(CONST_LINES_DESC)) {
                setText(bookHelper.getNextLine());
            }  else if (jumpByText.equals(CONST_PAGES_DESC)) {
                setText(bookHelper.getNextPageLine());
            } else if (jumpByText.equals(CONST_VOLUMES_DESC)) {
                setText(bookHelper.getNextVolumeLine());
            }   else {
                log.debug("*** nothing is matching..");
            }
            // Skipped when a step throws. The callers in the click listener and performAction
            // still save the position and rebuild the list afterwards.
            setCurrentLocationForDisplay();
        }
        catch (DTBPositionException e)
        {
            log.error("book position invalid.", e);
        }
        catch (DTBFileNotFoundException e)
        {
            log.error("next book volume not found.", e);
        }
        catch (DTBFileReadException e)
        {
            log.error("error while reading next book volume.", e);
        }
        catch (DTBInvalidBookVolumeException e)
        {
            log.error("next volume contained no pages.", e);
        }
    }

    private void setCurrentLocationForDisplay()
    {
        // The location text is used both as the button label and as the text read by screen
        // readers. The button is only found in onCreate when a helper exists.
        String location = bookHelper.getCurrentLocationForDisplay();
        playLocationButton.setText(location);
        playLocationButton.setContentDescription(location);
    }

    private void jumpRewind()
    {
        try
        {
            // Mirrors jumpFastForward using the previous-line, previous-page and previous-volume
            // moves. A label that matches nothing moves nothing and only refreshes the location.
            String jumpByText = jump_by.getText().toString();
            if (jumpByText.equals(CONST_LINES_DESC)) {
                setText(bookHelper.getPreviousLine());
            }  else if (jumpByText.equals(CONST_PAGES_DESC)) {
                setText(bookHelper.getPreviousPageLine());
            } else if (jumpByText.equals(CONST_VOLUMES_DESC)) {
                setText(bookHelper.getPreviousVolumeLine());
            }
            setCurrentLocationForDisplay();
        }
        catch (DTBPositionException e)
        {
            log.error("book position invalid.", e);
        }
        catch (DTBFileNotFoundException e)
        {
            log.error("previous book volume not found.", e);
        }
        catch (DTBFileReadException e)
        {
            log.error("error while reading previous book volume.", e);
        }
        catch (DTBInvalidBookVolumeException e)
        {
            log.error("previous volume contained no pages.", e);
        }
    }

    private void setText(String text)
    {
        braille_display.setText(text);
        // Setting the content description as well makes accessibility services read the braille
        // line itself.
        braille_display.setContentDescription(text);
    }

    private void jumpBy()
    {
        // Cycles Lines to Pages to Volumes and back to Lines. For example, "Pages" becomes
        // "Volumes". Any other text, including an empty label, becomes "Lines".
        String jumpByText = jump_by.getText().toString();
        if (jumpByText.equals(CONST_LINES_DESC)) {
            jump_by.setText(CONST_PAGES_DESC);
            jump_by.setContentDescription(CONST_PAGES_DESC);
        }  else if (jumpByText.equals(CONST_PAGES_DESC)) {
            jump_by.setText(CONST_VOLUMES_DESC);
            jump_by.setContentDescription(CONST_VOLUMES_DESC);
        } else {
            jump_by.setText(CONST_LINES_DESC);
            jump_by.setContentDescription(CONST_LINES_DESC);
        }

        jump_by.invalidate();
    }

    //when search button was clicked, display the search dialog
    public void showSearch() {
        // Uses the activity's managed dialogs: onCreateDialog builds the dialog once, and
        // onPrepareDialog runs before every showing.
        showDialog(DIALOG_TEXT_ENTRY);
    }

    //reset values when it was preparing the dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        //get the search text from the dialog
        EditText search_text   = (EditText) dialog.findViewById(R.id.searchBox);
        if(search_text != null) search_text.setText("");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater factory = LayoutInflater.from(this);
        final View searchDialog = factory.inflate(R.layout.search, null);

        //get the search text from the dialog
        final EditText search_text   = (EditText) searchDialog.findViewById(R.id.searchBox);
        final RadioGroup search_group = (RadioGroup) searchDialog.findViewById(R.id.radioGroup_find_go_to) ;

        //update UI when the selected radio button is changed
        search_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                log.debug(">>>> search_group on checked change listener fired.");
                group.invalidate();
            }
        });

        search_group.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                log.debug(">>> search_group on click fired.");
                v.invalidate();
            }
        });

        // Returns true without calling the default handling. Accessibility actions sent to the
        // radio group itself are reported as handled but are not performed.
        search_group.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public boolean performAccessibilityAction(View host, int action, Bundle args) {
                return true;
            }
        });

        return new AlertDialog.Builder(BrailleActivity.this)
                .setTitle(R.string.search_instructions)
                .setView(searchDialog)
                .setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String search_string = search_text.getText().toString();

                        //update UI and display the list of results...
                        try
                        {
                            int radioButtonId = search_group.getCheckedRadioButtonId();
                            RadioButton radioButton = (RadioButton) searchDialog.findViewById(radioButtonId);
                            // The checked radio button's text chooses the mode by its prefix,
                            // "Find" or "Go". Any other label does nothing.
                            String findOrgoto = radioButton.getText().toString();
                            if (findOrgoto.startsWith("Find")) {
                                // Update the text and location.
                                String line = bookHelper.getSearchLine(search_string);

                                // An empty line from getSearchLine means no match, and an alert is
                                // shown instead of moving.
                                if (!line.isEmpty())
                                {
                                    setText(line);
                                    setCurrentLocationForDisplay();
                                    updateBrailleListView();
                                }
                                else
                                {
                                    // Make an alert saying the search failed.
                                    AppUtils.showAlertMessage(BrailleActivity.this, R.string.search_failed);
                                }
                            }else if (findOrgoto.startsWith("Go")) {
                                try
                                {
                                    // The raw text is parsed as a whole. "12" goes to page 12,
                                    // while "abc" or " 12" throw NumberFormatException and show
                                    // the invalid page number alert.
                                    int pageNumber = Integer.parseInt(search_string);

                                    String page = bookHelper.getPageLine(pageNumber);

                                    // An empty result means the page does not exist, and the
                                    // position is left unchanged.
                                    if (!page.isEmpty())
                                    {
                                        setText(page);
                                        setCurrentLocationForDisplay();
                                        updateBrailleListView();
                                    }
                                    else
                                    {
                                        // Make an alert saying the search failed.
                                        AppUtils.showAlertMessage(BrailleActivity.this, R.string.search_failed);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    log.error(" invalid number.", e);

                                    // Make an alert saying the number isn't valid.
                                    AppUtils.showAlertMessage(BrailleActivity.this, R.string.invalid_page_number);
                                }
                            }
                        }
                        catch (DTBPositionException e)
                        {
                            log.error(" search failed to set the braille text.", e);

                            // Make an alert saying the search failed.
                            AppUtils.showAlertMessage(BrailleActivity.this, R.string.search_failed);
                        }

                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    // An empty handler. The AlertDialog button closes the dialog without doing a
                    // search.
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }

    @Override
    public void speakText (String text)
    {
        // When the engine is null the text is dropped silently.
        if (null != mTextToSpeech)
        {
            speakB(text, TextToSpeech.QUEUE_ADD);
        }
    }

    private void speakB(String text, int mode) {
        // API 21 and newer use the speak overload that takes a Bundle and an utterance id, both
        // passed as null here. Older versions use the three-argument form.
        if (Build.VERSION.SDK_INT >= 21) {
            mTextToSpeech.speak(text, mode, null, null);
        } else {
            mTextToSpeech.speak(text, mode, null);
        }
    }

    private void performAction (char label)
    {
        // Matching is case-sensitive per label. For rewind, only the apostrophe and uppercase 'P'
        // match. Fast forward is the comma alone. Letters l, a and v set the unit directly instead
        // of cycling through it as jumpBy does.
        switch (label)
        {
            // Rewind.
            case '\'':
            case 'P':
                jumpRewind();
                updateReadingPosition();
                updateBrailleListView();
                break;
            // Jump by a line.
            case 'l':
            case 'L':
                jump_by.setText(BrailleActivity.CONST_LINES_DESC);
                jump_by.setContentDescription(BrailleActivity.CONST_LINES_DESC);
                break;
            // Jump by a page.
            case 'a':
            case 'A':
                jump_by.setText(BrailleActivity.CONST_PAGES_DESC);
                jump_by.setContentDescription(BrailleActivity.CONST_PAGES_DESC);
                break;
            // jump by a volume.
            case 'v':
            case 'V':
                jump_by.setText(BrailleActivity.CONST_VOLUMES_DESC);
                jump_by.setContentDescription(BrailleActivity.CONST_VOLUMES_DESC);
                break;
            // Fast forward.
            case ',':
                jumpFastForward();
                updateReadingPosition();
                updateBrailleListView();
                break;
            // Search
            case 's':
            case 'S':
                showSearch();
                break;
            // show menu
            case 'm':
            case 'M':
                showMenu(view);
                break;
            // add bookmark
            case 'B':
            case 'b':
                bookmark();
                break;
            // list bookmarks
            case 'C':
            case 'c':
                bookmarkList();
                break;
            default:
                log.debug("Un-recognized command :" + label);
                break;
        }
    }

    /**
     * Handle the deletion of a book.
     *
     * @param bookId the book identifier
     */
	@Override
	protected void handleDelete(String bookId) {
		log.debug("Handle book delete");
	}

    /**
     * Update book's reading position.
     */
    private void updateReadingPosition() {
        try {
            BookReadingService readingService = BookReadingService.getInstance(mContext);

            int volumeNumber = bookHelper.getCurrentVolumeNumber();
            int pageNumber = bookHelper.getCurrentPageNumber();
            int lineNumber = bookHelper.getCurrentLineNumber();

            BookReadingInfo readingPos = new BookReadingInfo();
            readingPos.setBookId(mBookId);
            readingPos.setBookType(mBookType);
            readingPos.setBookFormat(mBookFormat);
            readingPos.setLineNumber(lineNumber);
            readingPos.setPageNumber(pageNumber);
            readingPos.setVolumeNumber(volumeNumber);
            readingPos.setBookType(mBookType);
            readingPos.setBookFormat(mBookFormat);
            // The stored level comes from the jump_by label, so a later visit restores the same
            // step unit.
            readingPos.setNavigationLevel(getJumpByLevelCode());

            readingService.updateBrailleBookReadingPos(readingPos);
        }
        catch (Exception e) {
            // A failure to save is only logged. The move has already happened on screen.
            log.error("Unablet to update the current reading position, error:" + e.getMessage(), e);
        }
    }

    /**
     * Update list view content with the lines of the current page.
     */
    private void updateBrailleListView() {
        try {
            // The theme is read again here so that rebuilt lists use the same item layout that
            // onCreate picked.
            int lineLayout = AppUtils.THEME_BLACK.equals(AppUtils.getCurrentTheme(mContext))
                    ? R.layout.braille_line_item_black : R.layout.braille_line_item;
            mAdapter = new BrailleLineAdapter(this, lineLayout, bookHelper.getCurrentPageLines());
            listView.setAdapter(mAdapter);
        }
        catch (DTBPositionException e) {
            log.error("Unable to updateBrailleListView(), error:" + e.getMessage(), e);
        }
    }

    private void setReadingPosition()
    {
        try
        {
            BookReadingService readingService = BookReadingService.getInstance(mContext);
            // With a stored position, the helper moves there and the label comes from the saved
            // level code. Without one, the display starts at the beginning of the volume and the
            // unit defaults to Pages.
            BookReadingInfo readingPos = readingService.getReadingPos(mBookId, mBookType, mBookFormat, false);
            String jumpBySelectedItem = "";
            if (readingPos != null)
            {
                bookHelper.setBookPosition(readingPos);
                setText(bookHelper.getCurrentLine());
                jumpBySelectedItem = getJumpByLevelDesc(readingPos.getNavigationLevel());
            }
            else
            {
                setText(bookHelper.getBeginningOfBookVolumeLine());
                jumpBySelectedItem = CONST_PAGES_DESC;
            }
            if (jump_by != null)
            {
                jump_by.setText(jumpBySelectedItem);
                jump_by.setContentDescription(jumpBySelectedItem);
            }
        }
        catch (DTBPositionException e)
        {
            // Logged at debug level only. On failure, the display and the jump_by label keep their
            // earlier values.
            log.debug("unable to set the book position.", e);
        }
    }

    /**
     * Maps the jump_by label to the navigation level stored with the reading position. The match
     * ignores case, so "pages" gives 2, while the jump methods compare labels exactly. An empty
     * label and any unmatched label both fall back to CONST_VOLUMES_CODE.
     */
    private int getJumpByLevelCode() {
        String selectedItem = "";
        if (jump_by != null) {
            selectedItem = jump_by.getText().toString();
        }

        if ((selectedItem == null) || selectedItem.equals("")) {
            return CONST_VOLUMES_CODE;
        }

        if (selectedItem.equalsIgnoreCase(CONST_VOLUMES_DESC)) {
            return CONST_VOLUMES_CODE;
        }
        if (selectedItem.equalsIgnoreCase(CONST_PAGES_DESC)) {
            return CONST_PAGES_CODE;
        }
        if (selectedItem.equalsIgnoreCase(CONST_LINES_DESC)) {
            return CONST_LINES_CODE;
        }

        return CONST_VOLUMES_CODE;
    }

    /**
     * The inverse of getJumpByLevelCode, so "Lines" maps to 3 and back to "Lines". An unknown code
     * such as 0 maps to "Volumes", so the restored label is always one of the three.
     */
    private String getJumpByLevelDesc(int levelCode) {
        String selectedItem = CONST_VOLUMES_DESC; // default for unknown codes
        if (levelCode == CONST_VOLUMES_CODE) {
            selectedItem = CONST_VOLUMES_DESC;
        } else if (levelCode == CONST_PAGES_CODE) {
            selectedItem = CONST_PAGES_DESC;
        } else  if (levelCode == CONST_LINES_CODE) {
            selectedItem = CONST_LINES_DESC;
        }
        return selectedItem;
    }

    /**
     * Registered when the field is initialised, before onCreate. The Activity Result API requires
     * registration before the activity starts.
     */
    ActivityResultLauncher<Intent> startActivityForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // Acts only on an OK result and only when the bookmark request code is still
                    // pending.
                    if (result.getResultCode() == Activity.RESULT_OK &&
                            brailleRequestCode == BRAILLE_BOOKMARK_REQUEST_CODE) {
                        // getInt returns 0 when the extra is absent. The lookup then decides
                        // whether a bookmark exists for that id.
                        int brailleBookmarkId = data.getExtras().getInt("BRAILLE_BOOKMARK_ID");
                        BrailleBookmarkService bookmarkService = BrailleBookmarkService.getInstance(mContext);
                        BrailleBookmark brailleBookmark = bookmarkService.getBrailleBookmark(brailleBookmarkId);

                        if (brailleBookmark != null) {
                            try {
                                // The helper moves to the bookmarked line, and the display,
                                // location and page list are then refreshed in the same order as
                                // after a search.
                                String text = bookHelper.getBrailleBookmarkLine(brailleBookmark);
                                setText(text);
                                setCurrentLocationForDisplay();
                                updateBrailleListView();
                            }
                            catch (Exception e) {
                                log.error("unable to play at bookmark.", e);
                            }
                        } else {
                            log.debug("bookmark is not found for the given bookmark id.");
                        }
                    }
                }
            });
}
