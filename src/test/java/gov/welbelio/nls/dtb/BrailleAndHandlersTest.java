/*
 * Robolectric tests drive the braille player inside the main screen, the separate braille page
 * view, the library web page screen, the connectivity and player-stop receivers and the error log,
 * using clicks, typed command keys and broadcasts as a user or the system would. Each test first
 * sets the screen field, through openBrailleBook, openPageView or a direct activity build. The
 * helpers at the end then read labels and list rows from that activity and click or type into it.
 * The click and key helpers each end with idle, which runs the main looper for 1.5 seconds so
 * posted work settles before the next assertion. Screens started by another are built from the
 * started intent, and their results are handed back with receiveResult.
 */
package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.tabs.TabLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;

import gov.welbelio.nls.dtb.activity.BrailleActivity;
import gov.welbelio.nls.dtb.activity.BrailleBookmarkActivity;
import gov.welbelio.nls.dtb.activity.BrowseBardActivity;
import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.activity.SplashActivity;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.BrailleBookmarkService;
import gov.welbelio.nls.dtb.service.TTSService;
import gov.welbelio.nls.dtb.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs G1-G6 (braille reading) and H1-H3 (the web page screen, the receivers, the event log). */
public class BrailleAndHandlersTest extends AppTest {
    /**
     * The activity that text, click, key, lines, row and place read from; each test sets it before
     * using them, and the first test replaces it with the activity reached after the restart.
     */
    private Activity screen;

    @Test
    public void g1_openBrailleBookAndReopenTheLastOne() {
        openBrailleBook();
        assertEquals("Stars Above", text(R.id.braille_player_TextView_title));
        assertEquals("  ,stars ,above", row());
        assertEquals("Volume 1 Page 1 Line 1", place());
        // In the default Page mode Next moves to the next page of volume 1, so the line label goes
        // back to 1.
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 1 Page 2 Line 1", place());

        // The app starts again: the player tab shows the same book at the same place.
        Activity shown = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (Activity next; (next = followStarted()) != null; ) shown = next;
        screen = shown;
        // The player list and its adapter are filled after the screen appears, so the test waits
        // for both before reading the title and position.
        waitFor(() -> screen.findViewById(R.id.braille_player_ListView_braille) != null && lines().getAdapter() != null);
        idle();
        assertEquals(MainActivity.class, shown.getClass());
        assertEquals("Stars Above", text(R.id.braille_player_TextView_title));
        assertEquals("Volume 1 Page 2 Line 1", place());
        // The row is the chapter heading that starts volume 1 page 2, which shows that the
        // position itself was restored and not only the labels.
        assertEquals("  ,chapter #a", row());
    }

    @Test
    public void g1_volumeWithFormFeedsBeforeTheFirstAndAfterALastLineOpensPaged() {
        // The edit puts a form feed before the first line and moves each form feed that followed a
        // CRLF to just before it, e.g. "a\r\n\fb" becomes "a\f\r\nb"; the paging must still match
        // the unedited book.
        openBrailleBook(volume1 -> "\f" + volume1.replace("\r\n\f", "\f\r\n"));
        assertEquals("  ,stars ,above", row());
        assertEquals("Volume 1 Page 1 Line 1", place());
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 1 Page 2 Line 1", place());
    }

    @Test
    public void g1_openBookStaysShownWhenTheContrastChanges() {
        openBrailleBook();
        click(R.id.braille_player_ImageButton_next);
        // Both the stored preference and the local broadcast carry the new contrast, with reason
        // and contrast extras, as a settings change would.
        PreferenceConnector.writeString(app, "contrast_value", "Yellow & Black");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("setting-update-broadcasted-message")
                .putExtra("reason", "contrast").putExtra("contrast", "Yellow & Black"));
        idle();
        // The adapter must survive the contrast change, and the page reached before it must still
        // be shown.
        assertNotNull(lines().getAdapter());
        assertEquals("Volume 1 Page 2 Line 1", place());
        assertEquals("  ,chapter #a", row());
    }

    @Test
    public void g2_jumpModesWithNextAndPreviousAndNextNonBlankLine() {
        openBrailleBook();
        // Page is the jump mode the player starts in.
        assertEquals("Page", text(R.id.braille_player_Button_select));
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 1 Page 2 Line 1", place());
        // From volume 1's last page, Next in Page mode crosses into volume 2 rather than stopping.
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 2 Page 1 Line 1", place());
        click(R.id.braille_player_ImageButton_prev);
        assertEquals("Volume 1 Page 2 Line 1", place());

        // Each tap on the select button moves to the next jump mode, in the order Page, Volume,
        // Bookmark, Line and back to Page.
        click(R.id.braille_player_Button_select);
        assertEquals("Volume", text(R.id.braille_player_Button_select));
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 2 Page 1 Line 1", place());
        click(R.id.braille_player_ImageButton_prev);
        // Previous by volume lands on the first line of volume 1, not on the page that Next
        // started from.
        assertEquals("Volume 1 Page 1 Line 1", place());

        // The book's beginning and end bookmarks make Bookmark a mode; Search is skipped with no search text.
        click(R.id.braille_player_Button_select);
        assertEquals("Bookmark", text(R.id.braille_player_Button_select));
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 2 Page 2 Line 4", place());
        click(R.id.braille_player_ImageButton_prev);
        assertEquals("Volume 1 Page 1 Line 1", place());

        click(R.id.braille_player_Button_select);
        assertEquals("Line", text(R.id.braille_player_Button_select));
        // In Line mode the 'n' and 'p' keys move by one line, like Next and Previous.
        key("n");
        assertEquals("by ,noor ,hale", row());
        key("p");
        assertEquals("  ,stars ,above", row());
        click(R.id.braille_player_Button_select);
        assertEquals("Page", text(R.id.braille_player_Button_select));

        // Volume 2 page 2 has a blank second line: 't' passes over it, Next in Line mode does not.
        key("n");
        key("n");
        key("n");
        assertEquals("  ,chapter #b", row());
        // Three 'm' keys step the mode from Page through Volume and Bookmark to Line, in the same
        // order as the select button.
        key("m");
        key("m");
        key("m");
        assertEquals("Line", text(R.id.braille_player_Button_select));
        // 't' goes to the next non-blank line and skips the empty second line, so 'p' afterwards
        // lands on that blank line.
        key("t");
        assertEquals(",light from a star can travel", row());
        key("p");
        assertEquals("", row());
    }

    @Test
    public void pageModeNextFromAOnePageVolumeStopsAtTheNextVolume() {
        // Removing every form feed leaves volume 1 as a single page, so Next by page has no later
        // page there and must move to volume 2's first page.
        openBrailleBook(volume1 -> volume1.replace("\f", ""));
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 2 Page 1 Line 1", place());
    }

    @Test
    public void g3_bookmarkToggleAndNavigationScreen() {
        openBrailleBook();
        // Three 'm' keys switch to Line mode so that 'n' moves one line down.
        key("m");
        key("m");
        key("m");
        key("n");
        assertEquals("Volume 1 Page 1 Line 2", place());
        View mark = screen.findViewById(R.id.braille_player_TextView_bookmark);
        BrailleBookmarkService bookmarks = BrailleBookmarkService.getInstance(app);
        // The bookmark button toggles: the first tap stores a bookmark and shows the marker, and
        // the second removes both.
        click(R.id.braille_player_ImageButton_bookmark);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertNotNull(bookmarks.getBrailleBookmark("BR0001", 0, 0, 1));
        click(R.id.braille_player_ImageButton_bookmark);
        assertEquals(View.INVISIBLE, mark.getVisibility());
        assertNull(bookmarks.getBrailleBookmark("BR0001", 0, 0, 1));
        // 'b' is the keyboard form of the same toggle; the marker view is looked up again after
        // it.
        key("b");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.braille_player_TextView_bookmark).getVisibility());

        // Navigate opens the page list of the current volume; its volume tab goes to volume 2.
        click(R.id.braille_player_Button_navigation);
        // The navigation screen is the activity the player started; its list rows are read as
        // their items' strings.
        Activity navigation = nextStarted();
        assertEquals(Arrays.asList("Volume 1, Page 1", "Volume 1, Page 2"), rows(navigation.findViewById(R.id.list_book)));
        navigation.findViewById(R.id.button_volume).performClick();
        assertEquals(Arrays.asList("Volume 1 of 2", "Volume 2 of 2"), rows(navigation.findViewById(R.id.list_book)));
        // Row 1 of the volume list is volume 2; choose hands the result back, so the player jumps
        // to that volume's first line.
        choose(navigation, 1);
        assertEquals("Volume 2 Page 1 Line 1", place());

        // 'k' opens the bookmark list: the book's beginning, the user's bookmark and the book's end.
        key("k");
        navigation = nextStarted();
        List<String> marks = rows(navigation.findViewById(R.id.list_book));
        assertEquals(3, marks.size());
        assertEquals("Volume 1, Page 1, Line 2\nby ,noor ,hale", marks.get(1));
        // Choosing the user's bookmark returns the player to the line it marks.
        choose(navigation, 1);
        assertEquals("Volume 1 Page 1 Line 2", place());
        assertEquals("by ,noor ,hale", row());
    }

    @Test
    public void g4_searchAndCancel() {
        openBrailleBook();
        EditText search = screen.findViewById(R.id.braille_player_EditText_search);
        // Focus alone shows the cancel button, while Go stays disabled until there is search text.
        search.requestFocus();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.braille_player_Button_search_cancel).getVisibility());
        assertFalse(screen.findViewById(R.id.braille_player_Button_search_go).isEnabled());
        // Typing search text makes Search the current jump mode.
        search.setText("stars");
        assertEquals("Search", text(R.id.braille_player_Button_select));
        // Go looks forward from the current line, so the match on volume 1's first line is passed
        // and the next one is at volume 2 page 1.
        click(R.id.braille_player_Button_search_go);
        assertEquals("Volume 2 Page 1 Line 1", place());
        // Next finds no later match and stays put; Previous finds the match on volume 1's first
        // line.
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 2 Page 1 Line 1", place());
        click(R.id.braille_player_ImageButton_prev);
        assertEquals("Volume 1 Page 1 Line 1", place());
        click(R.id.braille_player_ImageButton_next);
        assertEquals("Volume 2 Page 1 Line 1", place());

        // Cancel goes back to the line the search began on.
        click(R.id.braille_player_Button_search_cancel);
        assertEquals("Volume 1 Page 1 Line 1", place());
        // Cancelling also hides both search buttons.
        assertEquals(View.GONE, screen.findViewById(R.id.braille_player_Button_search_go).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.braille_player_Button_search_cancel).getVisibility());
    }

    @Test
    public void g5_announcePositionReflowAndAutoscrollWithItsSpeed() {
        // Braille settings the user set: autoscroll on, shortest time per line and character, display length 12.
        PreferenceConnector.writeString(app, "autoscroll_value", "On");
        PreferenceConnector.writeInteger(app, "time_per_line_value", 0);
        PreferenceConnector.writeInteger(app, "time_per_char_value", 10);
        PreferenceConnector.writeInteger(app, "display_length_value", 12);
        openBrailleBook();

        AccessibilityManager a11y = (AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The announcement is read from the focus events sent while accessibility is on; its text
        // ends with Bookmark because the first line carries the book's beginning bookmark.
        shadowOf(a11y).setEnabled(true);
        key("w");
        AccessibilityEvent said = shadowOf(a11y).getSentAccessibilityEvents().stream()
                .filter(e -> e.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED).findFirst().get();
        assertEquals("Volume 1 Page 1 Line 1 Bookmark", said.getContentDescription());
        shadowOf(a11y).setEnabled(false);

        // Reflow re-wraps each page to the display length.
        key("d");
        // With reflow on, volume 1's rows are re-wrapped to at most 12 characters, so the list
        // grows past the 12 rows it has unwrapped and the stored reflow preference becomes On.
        waitFor(() -> lines().getAdapter().getCount() > 12);
        idle();
        assertEquals("On", PreferenceConnector.readString(app, "reflow_value", "Off"));
        // The first line "  ,stars ,above" is 15 characters long, over the display length of 12,
        // so it splits at the space and its first row is "  ,stars".
        assertEquals("  ,stars", row());
        assertTrue(rows(lines()).stream().allMatch(line -> line.length() <= 12));

        assertEquals("Scroll", text(R.id.braille_player_ImageButton_scroll));
        assertEquals("Time/Character\n10 ms", text(R.id.braille_player_Button_time_per_chara));
        // Autoscroll with zero time per line and 10 ms per character moves on by itself, and the
        // button reads Stop while it runs.
        click(R.id.braille_player_ImageButton_scroll);
        assertEquals("Stop", text(R.id.braille_player_ImageButton_scroll));
        waitFor(() -> place().equals("Volume 1 Page 1 Line 2"));
        click(R.id.braille_player_ImageButton_scroll);
        assertEquals("Scroll", text(R.id.braille_player_ImageButton_scroll));
        // The increase button raises the time per character from 10 ms to 15 ms.
        click(R.id.braille_player_ImageButton_increase);
        assertEquals("Time/Character\n15 ms", text(R.id.braille_player_Button_time_per_chara));
        // After the three keys the time is 10 ms again, and the reading position saved for the
        // book holds that same value.
        key("-");
        key("+");
        key("+");
        assertEquals("Time/Character\n10 ms", text(R.id.braille_player_Button_time_per_chara));
        assertEquals(10, BookReadingService.getInstance(app).getReadingPos("BR0001", "book", "braille", false).getTimePerChar());

        // Turning reflow off again brings back the 12 unwrapped rows and the Off preference.
        key("d");
        waitFor(() -> lines().getAdapter().getCount() == 12);
        assertEquals("Off", PreferenceConnector.readString(app, "reflow_value", "On"));
    }

    @Test
    public void g6_pageViewWithFindGoToPageAndBookmarkList() {
        openPageView();
        assertEquals("Stars Above", text(R.id.title));
        assertEquals("  ,stars ,above", text(R.id.braille_display));
        // The page view's location label ends with a space, unlike the player's joined labels.
        assertEquals("Volume 1 Page 1 Line 1 ", text(R.id.braille_play_location));
        assertEquals(Arrays.asList("  ,stars ,above", "by ,noor ,hale", ",volume #a of #b"), pageLines());

        // jump_by cycles the jump unit: Pages, then Volumes, then Lines.
        assertEquals("Pages", text(R.id.jump_by));
        click(R.id.jump_fast_forward);
        assertEquals("Volume 1 Page 2 Line 1 ", text(R.id.braille_play_location));
        assertEquals(Arrays.asList("  ,chapter #a", ",the night sky is full of suns4", ",some are close1 and most are far4"), pageLines());
        click(R.id.jump_by);
        assertEquals("Volumes", text(R.id.jump_by));
        click(R.id.jump_fast_forward);
        // Only the volume is checked after jumping forward by volume.
        assertTrue(text(R.id.braille_play_location).startsWith("Volume 2 "));
        // Rewind by volume returns to volume 1 page 2, where the forward jump started, not to the
        // volume's first page.
        click(R.id.jump_rewind);
        assertEquals("Volume 1 Page 2 Line 1 ", text(R.id.braille_play_location));

        // Find searches the current volume; Go goes to a page of it.
        search("night", R.id.search_find);
        assertEquals(",the night sky is full of suns4", text(R.id.braille_display));
        assertEquals("Volume 1 Page 2 Line 2 ", text(R.id.braille_play_location));
        // Go to page 1 moves to that page's first line.
        search("1", R.id.search_go_to);
        assertEquals("Volume 1 Page 1 Line 1 ", text(R.id.braille_play_location));
        // The word is on a line of volume 2, and Find stays within volume 1, so it fails with an
        // alert.
        search("light", R.id.search_find);
        assertEquals("Search failed", alert());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A bookmark on the second line, then the bookmark list goes back to it from elsewhere.
        click(R.id.jump_by);
        assertEquals("Lines", text(R.id.jump_by));
        click(R.id.jump_fast_forward);
        click(R.id.bookmark);
        assertNotNull(BrailleBookmarkService.getInstance(app).getBrailleBookmark("BR0001", 0, 0, 1));
        click(R.id.jump_fast_forward);
        assertEquals("Volume 1 Page 1 Line 3 ", text(R.id.braille_play_location));
        // Tapping the location label opens the bookmark list; it is built with a controller so the
        // test can later run its pause, stop and destroy.
        click(R.id.braille_play_location);
        ActivityController<BrailleBookmarkActivity> listScreen = Robolectric.buildActivity(BrailleBookmarkActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        Activity list = listScreen.get();
        ListView marks = list.findViewById(R.id.braille_bookmark_list);
        assertEquals(3, marks.getAdapter().getCount());
        View second = marks.getAdapter().getView(1, null, marks);
        assertEquals("Volume 1, Page 1, Line 2", ((TextView) second.findViewById(R.id.list_item_braille_bookmark_title)).getText().toString());
        // The adapter's speech engine is read by reflection before the click so its shutdown can
        // be checked after the list screen is destroyed.
        TextToSpeech listSpeech = ReflectionHelpers.getField(marks.getAdapter(), "mTextToSpeech");
        second.performClick();
        assertTrue(list.isFinishing());
        listScreen.pause().stop().destroy();
        assertTrue(shadowOf(listSpeech).isShutdown()); // the list's speech engine goes with its screen
        // The list's result code and intent are passed to the page view as the result of the
        // activity it started.
        shadowOf(screen).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals("by ,noor ,hale", text(R.id.braille_display));
        assertEquals("Volume 1 Page 1 Line 2 ", text(R.id.braille_play_location));
    }

    @Test
    public void pageViewBookmarkOnAnotherPageShowsThatPagesLines() {
        openPageView();
        click(R.id.jump_fast_forward);
        click(R.id.bookmark);
        click(R.id.jump_rewind);
        assertEquals("Volume 1 Page 1 Line 1 ", text(R.id.braille_play_location));
        click(R.id.braille_play_location);
        Activity list = nextStarted();
        ListView marks = list.findViewById(R.id.braille_bookmark_list);
        // Rows are matched by their drawn title, so the click reaches the other page's bookmark
        // whatever its index.
        for (int i = 0; i < marks.getAdapter().getCount(); i++) {
            View mark = marks.getAdapter().getView(i, null, marks);
            if (((TextView) mark.findViewById(R.id.list_item_braille_bookmark_title)).getText().toString().equals("Volume 1, Page 2, Line 1")) mark.performClick();
        }
        assertTrue(list.isFinishing());
        shadowOf(screen).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals("Volume 1 Page 2 Line 1 ", text(R.id.braille_play_location));
        // Going to a bookmark on another page must load that page's lines as well as move the
        // location.
        assertEquals(Arrays.asList("  ,chapter #a", ",the night sky is full of suns4", ",some are close1 and most are far4"), pageLines());
    }

    @Test
    public void h1_libraryWebPageScreen() {
        // The web screen opens signed in, and the web view's shadow reports the form it posted
        // with the stored name and password.
        signIn("alice", "Reads4Fun");
        screen = Robolectric.buildActivity(BrowseBardActivity.class).setup().get();
        WebView web = screen.findViewById(R.id.bardWebView);
        ShadowPostingWebView page = Shadow.extract(web);
        // The posted body is URL-encoded pairs: loginid, password and a submit value of Login.
        assertEquals("loginid=alice&password=Reads4Fun&submit=Login", page.getPostedForm());
        assertTrue(page.getPage().contains("titles in the catalogue"));
        assertEquals(View.VISIBLE, web.getVisibility());
        // Once the page has loaded, the progress bar is gone and the web view is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(app.getString(R.string.nls_browse_bard), text(R.id.bardUrl));
        assertTrue("the menu offers Refresh", shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isVisible());

        // Links on the library's host stay in the screen; others open in the browser.
        assertFalse(page.getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:18080/browse/more"));
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/news"));
        // The outside link goes to another app as an ACTION_VIEW intent carrying the same address.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
    }

    @Test
    public void h2_connectivityReceiverRestartsDownloadsAndPlayerStopReceiverStartsSpeech() {
        MainActivity main = signIn("alice", "Reads4Fun");
        screen = main;
        // The download starts while online, and the shelf has the book's entry before the network
        // is cut.
        startDownload(main, "BR0001");
        waitFor(() -> BookshelfService.getInstance(app).getBook("BR0001") != null);
        setOnline(false);
        // Each pass runs the download service again until its no-network alert shows; the book
        // stays unavailable.
        waitFor(() -> {
            runDownloadService();
            return ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.msg_no_network_no_download)
                    .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        });
        assertFalse(BookshelfService.getInstance(app).getBook("BR0001").isBookAvailable());
        // every start of the service has looked at the network while it was away (one still looking would
        // find it back and download the book before the receiver's turn)
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith(BookdownloadService.class.getName() + "$")));

        // The network returns: the receiver checks the library site, queues the stored downloads again
        // (their rows say so) and starts the download service.
        List<String> queued = new ArrayList<>();
        // Progress broadcasts whose percent text is Queued for download are collected by book id;
        // these show the receiver's requeue.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("Queued for download".equals(intent.getStringExtra("percent"))) queued.add(intent.getStringExtra("bookid"));
            }
        }, new IntentFilter("download-progress-update-broadcasted-message"));
        // The network is back before the connectivity broadcast is sent, so the receiver finds it
        // online.
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> queued.contains("BR0001"));
        // The service is run again until the requeued download finishes, and the book's first
        // volume is then on disk.
        waitFor(() -> {
            runDownloadService();
            return BookshelfService.getInstance(app).getBook("BR0001").isBookAvailable();
        });
        assertTrue(new File(AppUtils.getAppExternalStorageRoot(), "BR0001/vol1.brf").exists());

        // The player's stop broadcast starts the speech service, which says its prompt.
        app.sendBroadcast(new Intent("gov.welbelio.nls.dtb.playerStopped"));
        idle();
        // The receiver starts the speech service, and the service is then built from that started
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TTSService.class.getName(), started.getComponent().getClassName());
        // US English is made available before the service is created, so the engine can report the
        // language as supported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TTSService speech = Robolectric.buildService(TTSService.class, started).create().startCommand(0, 1).get();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Completing the engine's initialisation with SUCCESS makes the service speak its prompt.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(app.getString(R.string.tap_to_play_bookmark), shadowOf(tts).getLastSpokenText());
        // When the utterance is done the service stops itself.
        shadowOf(tts).getUtteranceProgressListener().onDone(null);
        assertTrue(shadowOf(speech).isStoppedBySelf());
    }

    @Test
    public void h3_eventLogWrittenUnderTheStorageFolder() throws IOException {
        // A new process starts with the logging library unconfigured (it is process-wide, like the app's services).
        ((LoggerContext) LogManager.getContext(false)).reconfigure();
        openPageView();
        // A Find for a word found only outside volume 1 fails, and the failure is logged.
        search("light", R.id.search_find);

        // The app logs errors only (set at the start): the failed search is there, debug lines are not.
        String log = new String(Files.readAllBytes(new File(AppUtils.getAppExternalStorageRoot(), "logs/nls-dtb.log").toPath()));
        assertTrue(log.contains("ERROR [THREAD ID=") && log.contains("[BrailleActivity]") && log.contains("search failed to set the braille text"));
        assertFalse(log.contains(" DEBUG "));
    }

    @Test
    public void bookmarksOfTheBookBeginningAndEndStayWhileTheUsersGo() {
        openPageView();
        BrailleBookmarkService bookmarks = BrailleBookmarkService.getInstance(app);
        // The book's first line already carries the beginning bookmark, so the tap there leaves it
        // a system bookmark rather than adding a user one.
        click(R.id.bookmark);
        assertEquals("system", bookmarks.getBrailleBookmark("BR0001", 0, 0, 0).getTypeOfBookmark());
        click(R.id.jump_fast_forward);
        click(R.id.bookmark);
        assertEquals("user", bookmarks.getBrailleBookmark("BR0001", 0, 1, 0).getTypeOfBookmark());

        click(R.id.braille_play_location);
        Activity list = nextStarted();
        ListView marks = list.findViewById(R.id.braille_bookmark_list);
        // Row 2 is the book's end bookmark, which a long press refuses to delete.
        marks.getAdapter().getView(2, null, marks).performLongClick();
        assertEquals("Bookmark cannot be deleted", alert());
        // Row 1 is the user's bookmark; confirming the dialog deletes it and the list drops to 2
        // rows.
        marks.getAdapter().getView(1, null, marks).performLongClick();
        assertEquals("Are you sure you want to delete bookmark?", alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(bookmarks.getBrailleBookmark("BR0001", 0, 1, 0));
        assertEquals(2, marks.getAdapter().getCount());
    }

    @Test
    public void pageViewGoToRefusesWhatIsNoPageOfTheVolume() {
        openPageView();
        // Go to with text that is not a number is refused with its own alert.
        search("two", R.id.search_go_to);
        assertEquals("Invalid page number", alert());
        // Page 9 is not a page of the volume, so the search fails and the location stays on the
        // first line.
        search("9", R.id.search_go_to);
        assertEquals("Search failed", alert());
        assertEquals("Volume 1 Page 1 Line 1 ", text(R.id.braille_play_location));
    }

    // ------------------------------------------------------------------ the user's way

    /** The lines of the page the page view lists. */
    private List<String> pageLines() {
        ListView list = screen.findViewById(R.id.list_braille_line_items);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is drawn through the adapter's getView and its braille text view read, so
            // the result is what the list would show.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.braille_line_display)).getText().toString());
        }
        return rows;
    }

    /** Uses the page view's search dialog: the text, Find or Go, then Search. */
    private void search(String text, int kind) {
        click(R.id.search);
        // The search dialog is the latest dialog shown; the kind argument is the id of the radio
        // button to check, Find or Go to.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.searchBox)).setText(text);
        ((RadioButton) dialog.findViewById(kind)).setChecked(true);
        // The positive button runs the search, and idle lets its result or alert appear.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks a row of the navigation screen and hands its answer back to the player. */
    private void choose(Activity navigation, int position) {
        ListView list = navigation.findViewById(R.id.list_book);
        // The item click makes the navigation screen set its result and finish; receiveResult then
        // passes that code and intent to the player as the activity result.
        shadowOf(list).performItemClick(position);
        assertTrue(navigation.isFinishing());
        shadowOf(screen).receiveResult(navigation.getIntent(), shadowOf(navigation).getResultCode(), shadowOf(navigation).getResultIntent());
        idle();
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // Unlike pageLines, rows takes each adapter item's string form rather than the drawn view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /** Signs in, side-loads the stand-in braille book and opens the page view on it. */
    private void openPageView() {
        signIn("alice", "Reads4Fun");
        sideLoadBook("BR0001");
        // The extras give the book id, type and format that the page view opens.
        Intent open = new Intent(app, BrailleActivity.class).putExtra("BOOK_TO_PLAY_ID", "BR0001")
                .putExtra("BOOK_TO_PLAY_TYPE", "book").putExtra("BOOK_TO_PLAY_FORMAT", "braille");
        screen = Robolectric.buildActivity(BrailleActivity.class, open).setup().get();
    }

    private static String alert() {
        // Reads the latest alert dialog's message as plain text for the comparisons.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void openBrailleBook() {
        // A null edit leaves volume 1 as side-loaded.
        openBrailleBook(null);
    }

    /** Signs in, side-loads the stand-in braille book (its volume 1 edited, if asked) and opens it from the bookshelf's braille folder. */
    private void openBrailleBook(UnaryOperator<String> editVolume1) {
        MainActivity main = signIn("alice", "Reads4Fun");
        screen = main;
        sideLoadBook("BR0001");
        // The edit rewrites volume 1 on disk before the shelf is opened, so the player reads the
        // edited text; an I/O failure fails the test.
        if (editVolume1 != null) {
            File volume1 = new File(AppUtils.getAppExternalStorageRoot(), "BR0001/vol1.brf");
            try {
                Files.writeString(volume1.toPath(), editVolume1.apply(Files.readString(volume1.toPath())));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
        idle();
        clickRow("Braille Books");
        clickRow("Stars Above");
        // The player's list is looked up on the main screen itself, as the player is shown inside
        // it.
        waitFor(() -> main.findViewById(R.id.braille_player_ListView_braille) != null && lines().getAdapter() != null);
        idle();
    }

    private void clickRow(String name) {
        ListView shelf = screen.findViewById(R.id.list_bookshelf);
        // Only the rows the list has laid out are searched, and a title matches when it starts
        // with the name; with no match the test fails.
        for (int i = 0; i < shelf.getChildCount(); i++) {
            TextView title = shelf.getChildAt(i).findViewById(R.id.list_item_bookshelf_book_name);
            if (title.getText().toString().startsWith(name)) {
                shelf.getChildAt(i).findViewById(R.id.actual_layout).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no shelf row " + name);
    }

    private Activity followStarted() {
        // Idle first, so a start that the current screen posted has happened before asking for the
        // next started activity.
        idle();
        return nextStarted();
    }

    private ListView lines() {
        // Looked up on each call, since the screen can change during a test.
        return screen.findViewById(R.id.braille_player_ListView_braille);
    }

    /** The braille line the player shows. */
    private String row() {
        ListView lines = lines();
        // The first visible row is the line the player shows; the adapter's items are plain
        // strings.
        return (String) lines.getAdapter().getItem(lines.getFirstVisiblePosition());
    }

    /** The volume, page and line labels. */
    private String place() {
        return text(R.id.braille_player_TextView_volume) + " " + text(R.id.braille_player_TextView_page) + " " + text(R.id.braille_player_TextView_line);
    }

    private String text(int id) {
        // Buttons are TextViews too, so this also reads button labels such as the jump mode.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Types one command key into the player's hidden command field. */
    private void key(String c) {
        ((EditText) screen.findViewById(R.id.braille_player_EditText_shortcut)).append(c);
        // The typed character is handled as a command once the looper runs.
        idle();
    }

    private static void idle() {
        // Moves the paused main looper's clock 1.5 seconds forward, running every task due in that
        // time, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }
}
