/*
 * Drives the Get Books tab of MainActivity under Robolectric the way a user would. It taps menu
 * rows, tool-bar items, list rows and dialog buttons, then reads back the action bar title, the
 * list contents, the menu items and the dialog text. Every test signs in first and moves between
 * levels with pick and back. Replies arrive asynchronously, so results are awaited with waitFor
 * instead of being read after a single idle pass of the main looper. Download tests first set the
 * storage and network shadows, then use runDownloads to keep starting the download service until
 * the book is on the shelf.
 */
package gov.welbelio.nls.dtb;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.adapter.ShowBooksAdapter;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.helper.RESTSubscription;
import gov.welbelio.nls.dtb.model.BardBook;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.RESTWorker;
import gov.welbelio.nls.dtb.util.AppUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs D1-D10: the Get Books tab, its lists, search, book info and downloads, against the library-service stand-in. */
public class GetBooksTest extends AppTest {

    @Test
    public void d1_getBooksMenuAndSubListsPerShowMe() {
        // signIn hands back the activity that every helper below reads from; each helper is handed
        // it and keeps no state of its own between calls.
        MainActivity main = signIn("alice", "Reads4Fun");
        assertEquals("Get Books", title(main));
        // menu reads the rows from the adapter, not from the views on screen, so rows scrolled out
        // of sight still count and the order is the adapter's.
        assertEquals(Arrays.asList("Search", "Wish list", "Recently added", "Most popular books", "Browse magazines",
                "Previous downloads", "Music search"), menu(main));
        // Recently added offers four sub-lists here, while Most popular below offers only the two
        // book kinds and no magazines.
        pick(main, "Recently added");
        assertEquals(Arrays.asList("Audio Books", "Audio Magazines", "Braille Books", "Braille Magazines"), menu(main));
        // One back step leaves the sub-list for the top menu, which the title check after the next
        // back confirms.
        back(main);
        pick(main, "Most popular books");
        assertEquals(Arrays.asList("Audio Books", "Braille Books"), menu(main));
        back(main);
        assertEquals("Get Books", title(main));

        // The preference is written directly rather than through a settings screen; the next pick
        // reads it, so the sub-list narrows to the audio kinds.
        PreferenceConnector.writeString(main, "show_me_value", "Audio only");
        pick(main, "Recently added");
        assertEquals(Arrays.asList("Audio Books", "Audio Magazines"), menu(main));
        back(main);
        pick(main, "Most popular books");
        // With only one kind allowed, Most popular skips its sub-list and opens the book list at
        // once, so the test waits for books instead of reading the menu.
        waitForBooks(main);
        assertTrue(title(main), title(main).startsWith("Most popular audio books"));
        back(main);

        PreferenceConnector.writeString(main, "show_me_value", "Braille only");
        pick(main, "Recently added");
        assertEquals(Arrays.asList("Braille Books", "Braille Magazines"), menu(main));
        back(main);
        // Browse magazines likewise goes straight to a list under Braille only, and that list
        // holds a single magazine title.
        pick(main, "Browse magazines");
        waitForBooks(main);
        assertEquals(List.of("Braille Digest (braille)"), rows(main));
    }

    @Test
    public void d2_recentAndPopularListsPagingSortAndFilter() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Recently added");
        pick(main, "Audio Books");
        waitForBooks(main);
        // The number in the title matches the three rows listed on the next line.
        assertEquals("Recent audio books (3)", title(main));
        assertEquals(Arrays.asList("The Silent Orchard", "The Lighthouse Keeper", "Canciones del mar"), rows(main));
        // rows reads the adapter's bookItems list, so the new order can be checked without
        // scrolling or waiting for a redraw.
        main.findViewById(R.id.toggle_title).performClick();
        assertEquals(Arrays.asList("Canciones del mar", "The Lighthouse Keeper", "The Silent Orchard"), rows(main));
        main.findViewById(R.id.toggle_author).performClick();
        // books gives the BardBook objects behind the rows, so the author sort can be checked on
        // the author field rather than on text in the row.
        assertEquals("Lucia Marin", books(main).get(2).getAuthor());
        ((EditText) main.findViewById(R.id.show_books_searchview)).setText("orchard");
        // The filter matches part of a title without regard to case: "orchard" keeps only "The
        // Silent Orchard".
        assertEquals(List.of("The Silent Orchard"), rows(main));
        ((EditText) main.findViewById(R.id.show_books_searchview)).setText("");
        // Clearing the filter brings back all three books.
        assertEquals(3, rows(main).size());
        back(main);
        back(main);

        pick(main, "Recently added");
        pick(main, "Braille Magazines");
        waitForBooks(main);
        // The count in the title follows what has been loaded so far: 25 here, 30 once the next
        // page arrives below.
        assertEquals("Recent braille magazines (25)", title(main));
        assertEquals("Braille Digest, issue 30", rows(main).get(0));
        ListView list = main.findViewById(R.id.list_show_books);
        assertEquals(26, list.getAdapter().getCount());        // 25 issues and the "load more" row
        // Selecting position 25, the load-more row, makes the list fetch the next page; 25 plus 5
        // gives 30 rows, and the last is issue 1, so the issues run from newest to oldest.
        list.setSelection(25);
        waitFor(() -> rows(main).size() == 30);
        assertEquals("Braille Digest, issue 1", rows(main).get(29));
        assertEquals("Recent braille magazines (30)", title(main));
        back(main);
        back(main);

        pick(main, "Most popular books");
        pick(main, "Audio Books");
        waitForBooks(main);
        // The popular list puts a different book first than the recent list did, so the two lists
        // come back in different orders.
        assertEquals("The Lighthouse Keeper", rows(main).get(0));
        assertEquals(3, rows(main).size());
    }

    @Test
    public void d3_wishListShownAndSelectedDeleted() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Wish list");
        waitForBooks(main);
        assertEquals(Arrays.asList("Canciones del mar", "Stars Above"), rows(main));
        // The delete item switches the wish list into a checking mode, and the bottom bar with the
        // OK button becomes visible.
        options(main, R.id.menu_delete);
        assertEquals(View.VISIBLE, tab(main).findViewById(R.id.bottomBtnLL).getVisibility());
        ListView list = main.findViewById(R.id.list_show_books);
        list.getChildAt(0).performClick();                     // check both books
        list.getChildAt(1).performClick();
        // OK asks for confirmation first; the deletes are sent only after Yes in the dialog.
        tab(main).findViewById(R.id.ok).performClick();
        clickDialog("Yes");
        // All three must hold together: no rows left, the service calls finished and RESTWorker's
        // result map emptied, so no reply is left unread when the title is checked.
        waitFor(() -> rows(main).isEmpty() && serviceCallsDone() && RESTWorker.resultHashMap.isEmpty());
        assertEquals("Wish list (0)", title(main));
        // dialogMessage gives "" when no dialog is showing, so this asserts that the deletes
        // raised no dialog at all.
        assertEquals("each reply is read under its own key", "", dialogMessage());
    }

    @Test
    public void d4_previousDownloads() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Previous downloads");
        waitForBooks(main);
        assertTrue(title(main), title(main).startsWith("Previous downloads"));
        // contains, not equals, because the list may hold other earlier downloads as well.
        assertTrue(rows(main).contains("The Lighthouse Keeper"));
    }

    @Test
    public void d5_magazineTitlesThenIssues() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Browse magazines");
        pick(main, "Audio Magazines");
        waitForBooks(main);
        assertEquals(List.of("Talking Times"), rows(main));
        ((ListView) main.findViewById(R.id.list_show_books)).getChildAt(0).performClick();
        // The title may or may not carry a count in parentheses, so either form is accepted.
        waitFor(() -> "Talking Times".equals(title(main)) || title(main).startsWith("Talking Times ("));
        // Rows are awaited separately because the title can change before the issues have loaded.
        waitFor(() -> rows(main).size() == 2);
        assertEquals(Arrays.asList("Talking Times, February 2025", "Talking Times, January 2025"), rows(main));
    }

    @Test
    public void d6_subscribeAndUnsubscribeMagazineAndSeries() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Browse magazines");
        pick(main, "Audio Magazines");
        waitForBooks(main);
        ((ListView) tab(main).findViewById(R.id.list_show_books)).getChildAt(0).performClick();
        // The magazine is already subscribed, so only the delete item shows; add and delete are
        // never both visible in these checks.
        waitFor(() -> rows(main).size() == 2 && menuItem(main, R.id.deleteButton).isVisible());
        assertFalse(menuItem(main, R.id.addButton).isVisible());
        options(main, R.id.deleteButton);
        assertEquals("You are no longer subscribed to Talking Times.", dialogText());
        clickDialog("OK");
        waitFor(() -> menuItem(main, R.id.addButton).isVisible());
        // RESTSubscription's shared instance holds the subscription list, so the unsubscribe is
        // checked there and not only in the menu.
        assertFalse(RESTSubscription.getInstance().searchMagazineFromSubscriptionList("TLK", "Talking Times"));
        options(main, R.id.addButton);
        assertEquals("You are now subscribed to Talking Times.", dialogText());
        clickDialog("OK");
        waitFor(() -> menuItem(main, R.id.deleteButton).isVisible());
        assertTrue(RESTSubscription.getInstance().searchMagazineFromSubscriptionList("TLK", "Talking Times"));

        home(main);
        // Series subscriptions are reached through the more actions of a book's info screen, not
        // through a magazine list.
        openInfo(main, "Recently added", "Audio Books", "The Lighthouse Keeper");
        moreAction(main, "Subscribe to the Beacon series");
        assertEquals("You are now subscribed to the Beacon series.", dialogText());
        clickDialog("OK");
        // The menu is rebuilt after the reply, so the test waits for the opposite action's title
        // before going on.
        waitFor(() -> moreActions(main).contains("Unsubscribe from the Beacon series"));
        assertTrue(RESTSubscription.getInstance().searchBookSeriesFromSubscriptionList("Beacon"));
        moreAction(main, "Unsubscribe from the Beacon series");
        assertEquals("You are no longer subscribed to the Beacon series.", dialogText());
        clickDialog("OK");
        waitFor(() -> moreActions(main).contains("Subscribe to the Beacon series"));
        assertFalse(RESTSubscription.getInstance().searchBookSeriesFromSubscriptionList("Beacon"));
    }

    @Test
    public void d7_searchByFieldFormatLanguageMusicRetryAsKeywordAndSort() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Search");
        assertEquals("Search", title(main));
        search(main, "Ada Brook");                                  // keyword, audio, first language (English)
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard"), rows(main));
        // Sorting by latest reverses the two results, and sorting by title then restores the first
        // order.
        tab(main).findViewById(R.id.gb_search_list_sort_latest).performClick();
        assertEquals(Arrays.asList("The Silent Orchard", "The Lighthouse Keeper"), rows(main));
        tab(main).findViewById(R.id.gb_search_list_sort_title).performClick();
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard"), rows(main));
        back(main);
        // Choosing the title field before the search limits the match to titles: "keeper" finds
        // one book.
        tab(main).findViewById(R.id.gb_search_title).performClick();
        search(main, "keeper");
        assertEquals(List.of("The Lighthouse Keeper"), rows(main));
        back(main);
        // The annotation field searches the book descriptions, so "bell" finds a book whose title
        // does not contain it.
        tab(main).findViewById(R.id.gb_search_annotation).performClick();
        search(main, "bell");
        assertEquals(List.of("The Silent Orchard"), rows(main));
        back(main);
        tab(main).findViewById(R.id.gb_search_author).performClick();
        tab(main).findViewById(R.id.gb_search_language_1).performClick();   // Spanish
        search(main, "Lucia Marin");
        assertEquals(List.of("Canciones del mar"), rows(main));
        back(main);
        tab(main).findViewById(R.id.gb_search_title).performClick();
        tab(main).findViewById(R.id.gb_search_language_0).performClick();   // English
        tab(main).findViewById(R.id.gb_search_format_braille).performClick();
        // typeSearch, not search, because this search finds nothing and a dialog appears instead
        // of a list.
        typeSearch(main, "Science");                                 // a subject, not a title
        // A search on a field other than keyword that finds nothing offers a retry by keyword, and
        // OK runs it.
        assertTrue(dialogText(), dialogText().startsWith("No books found. Retry the search by keyword?"));
        clickDialog("OK");
        waitForBooks(main);
        assertEquals(List.of("Stars Above"), rows(main));
        // Three back steps are needed here, one more than after the earlier searches, before the
        // top menu offers Music search.
        back(main);
        back(main);
        back(main);

        // Music search is a separate menu row with its own title and search form.
        pick(main, "Music search");
        assertEquals("Music search", title(main));
        search(main, "Canciones del mar");
        assertEquals(List.of("Canciones del mar"), rows(main));
    }

    @Test
    public void d8_bookInfoWishListAndMoreActions() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // openInfo walks the menu and sub-list, then taps the info button of the named book's row.
        openInfo(main, "Recently added", "Audio Books", "The Lighthouse Keeper");
        View info = tab(main);
        assertEquals("The Lighthouse Keeper", text(info, R.id.book_info_tv_title_id));
        assertEquals("Author: Ada Brook", text(info, R.id.book_info_tv_book_author_id));
        // contains is used because the narrator line carries more text than the voice name.
        assertTrue(text(info, R.id.book_info_tv_book_narrator_id).contains("eSpeak NG"));
        assertEquals("Add to wish list", text(info, R.id.book_info_tv_wish_list));
        // The wish-list button flips between add and delete; its label changes only after the
        // server replies, hence the waitFor.
        info.findViewById(R.id.book_info_ib_wish_list).performClick();
        waitFor(() -> "Delete from wish list".equals(text(info, R.id.book_info_tv_wish_list)));
        // The same wish-list action is also offered among the more actions of the options menu.
        assertTrue(moreActions(main).contains("Delete from wish list"));
        info.findViewById(R.id.book_info_ib_wish_list).performClick();
        waitFor(() -> "Add to wish list".equals(text(info, R.id.book_info_tv_wish_list)));

        // Each more action opens a book list on top of the info screen, and back returns to that
        // screen.
        moreAction(main, "All books by Ada Brook");
        waitForBooks(main);
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard"), rows(main));
        back(main);
        moreAction(main, "All books in Fiction");
        waitForBooks(main);
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard"), rows(main));
        back(main);
        moreAction(main, "All books in the Beacon series");
        waitForBooks(main);
        // Only the count is checked for the series list.
        assertEquals(2, rows(main).size());
    }

    @Test
    public void d9_downloadToChosenFolderDirectDownloadAndGoButtonPauseResume() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // Without registered stats the storage reports no room, so downloads would not start.
        roomOnStorage();
        BookshelfService shelf = BookshelfService.getInstance(app);
        BookshelfItem astronomy = new BookshelfItem();
        astronomy.setFileName("Astronomy");
        astronomy.setFileType(BookshelfItem.ITEM_TYPE_FOLDER);
        // The new folder's parent is Braille Books, found by name under root id 0, so it appears
        // as a child of that folder.
        astronomy.setFileParentId(shelf.getFileId(0, "Braille Books"));
        shelf.addFile(astronomy);
        pick(main, "Recently added");
        pick(main, "Braille Books");
        waitForBooks(main);
        // The go button on a book that is not yet downloaded opens the download-to-folder chooser.
        row(main, "Stars Above").findViewById(R.id.btn_go).performClick();
        waitFor(() -> tab(main).findViewById(R.id.bookshelf_download_to_list) != null);
        assertEquals("Download to folder", title(main));
        View braille = ((ListView) tab(main).findViewById(R.id.bookshelf_download_to_list)).getChildAt(0);
        assertEquals("Braille Books", text(braille, R.id.bookshelf_download_to_item_name));
        // The indicator expands the folder so that its children are laid out inside the container.
        braille.findViewById(R.id.bookshelf_download_to_indicator).performClick();
        View child = ((ViewGroup) braille.findViewById(R.id.bookshelf_download_to_children_container)).getChildAt(0);
        assertEquals("Astronomy", text(child, R.id.bookshelf_download_to_item_name));
        // Tapping the child folder chooses it and starts the download into it.
        child.performClick();
        runDownloads(() -> available("BR0001"));
        // The nested lookup gives the id of Astronomy inside Braille Books; the book's parent must
        // be that id.
        assertEquals(shelf.getFileId(shelf.getFileId(0, "Braille Books"), "Astronomy"), shelf.getBook("BR0001").getFileParentId());
        waitForBooks(main);
        // The row's title line is prefixed with the download state once the list is shown again.
        assertTrue(text(row(main, "Stars Above"), R.id.title).startsWith("Downloaded"));

        // a long press downloads at once into the last folder (of the root folders) and the slow line gives time
        // to pause and resume with the go button
        View slow = row(main, "Night Sky Atlas");
        // A press is simulated with raw touch events at event time 0; the main looper is advanced
        // 450 ms with the finger still down so the long-press callback runs before the release.
        slow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        // A queue entry for the book shows that the long press has already started the download.
        waitFor(() -> BookdownloadService.getQueue("BR0002") != null);
        // The release carries event time 450 to match the time the looper was advanced.
        slow.dispatchTouchEvent(MotionEvent.obtain(0, 450, MotionEvent.ACTION_UP, 1, 1, 0));
        // The service is run until the row shows a percentage; (?s) lets .* match across line
        // breaks in the title text.
        runDownloads(() -> text(row(main, "Night Sky Atlas"), R.id.title).matches("(?s)\\d+% Downloaded.*"));
        // A go tap on a row that is downloading pauses the transfer.
        row(main, "Night Sky Atlas").findViewById(R.id.btn_go).performClick();
        // The queue status is checked first, then the row text, because the row is redrawn later.
        waitFor(() -> BookdownloadService.getQueue("BR0002").getStatus() == BookdownloadService.DownloadQueue.STATUS_PAUSE);
        waitFor(() -> text(row(main, "Night Sky Atlas"), R.id.title).startsWith("Download paused"));
        // A second go tap resumes the download.
        row(main, "Night Sky Atlas").findViewById(R.id.btn_go).performClick();
        // The queue entry may already be gone if the download finished, so a missing entry also
        // counts as resumed.
        waitFor(() -> BookdownloadService.getQueue("BR0002") == null || BookdownloadService.getQueue("BR0002").getStatus() != BookdownloadService.DownloadQueue.STATUS_PAUSE);
        runDownloads(() -> available("BR0002"));
        // With no folder chosen, the book lands directly in Braille Books under the root.
        assertEquals(shelf.getFileId(0, "Braille Books"), shelf.getBook("BR0002").getFileParentId());
    }

    @Test
    public void downloadToFolderListComesBackAfterARefusedDownload() {
        MainActivity main = signIn("alice", "Reads4Fun");
        roomOnStorage();
        pick(main, "Recently added");
        pick(main, "Audio Books");
        waitForBooks(main);
        row(main, "The Lighthouse Keeper").findViewById(R.id.btn_go).performClick();
        waitFor(() -> tab(main).findViewById(R.id.bookshelf_download_to_list) != null);
        ListView folders = (ListView) tab(main).findViewById(R.id.bookshelf_download_to_list);
        // A Bluetooth-only transport is reported as no network connection, as the dialog text
        // below shows.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        // Choosing a folder is where the network check refuses the download.
        folders.getChildAt(0).performClick();
        assertEquals("No network connection. The book cannot be downloaded.", dialogText());
        clickDialog("OK");
        // After the dialog is dismissed the folder list is shown again, so the user can choose
        // another folder.
        waitFor(() -> folders.getVisibility() == View.VISIBLE);
    }

    @Test
    public void d10_backgroundDownloadResumeUnzipKeyFileAvailableNotificationAndRefusal() {
        MainActivity main = signIn("alice", "Reads4Fun");
        // The protected book's key file is fetched along with the book, as the checks below show.
        downloadBook(main, "DB0003");                              // protected: its key file (AO) is fetched too
        File book = new File(AppUtils.getAppExternalStorageRoot(), "DB0003");
        // The package is unpacked into a folder named after the book id.
        assertTrue(new File(book, "DB0003.opf").exists() && new File(book, "ch1.mp3").exists());
        // The key file must have content, not merely exist.
        assertTrue(new File(book, "DB0003.ao").length() > 0);
        // The partial download file and the DAO record are both gone once the book is complete.
        assertFalse(new File(AppUtils.getAppExternalStorageRoot(), "DB0003.dnl").exists());
        assertNull(new BookdownloadDao(app).getBookdownload("DB0003"));
        ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The completion notification is posted under id 1; String.valueOf turns missing text into
        // "null" instead of throwing.
        waitFor(() -> "Download complete".equals(String.valueOf(shadowOf(notes.getNotification(1)).getContentText())));
        // The list row of the downloaded book now shows it as downloaded.
        assertTrue(text(row(main, "The Silent Orchard"), R.id.title).startsWith("Downloaded"));

        // every transfer from byte 0 drops after 500 bytes: only a ranged request for the rest can finish the book
        startDownload(main, "BR0003");
        runDownloads(() -> available("BR0003"));
        // The second volume being present shows that the ranged request fetched the rest of the
        // file.
        assertTrue(new File(AppUtils.getAppExternalStorageRoot(), "BR0003/vol2.brf").exists());

        // the service refuses a withdrawn title: the reason is shown
        startDownload(main, "BR0004");
        // The service is run until the refusal dialog appears, and the dialog names the withdrawn
        // book's id.
        runDownloads(() -> dialogMessage().contains("withdrawn"));
        assertTrue(dialogMessage(), dialogMessage().contains("BR0004"));
        // The refused book never reaches the shelf.
        assertFalse(available("BR0004"));
    }

    @Test
    public void goButtonNeedsANetworkAndMobileDataAllowedOnAMobileNetwork() {
        MainActivity main = signIn("alice", "Reads4Fun");
        roomOnStorage();
        pick(main, "Recently added");
        pick(main, "Audio Books");
        waitForBooks(main);
        // With the "network" preference still unset, a cellular connection refuses the download
        // with its own message.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        row(main, "The Lighthouse Keeper").findViewById(R.id.btn_go).performClick();
        assertEquals("You are on a mobile network. Downloads over the mobile network are turned off in the settings.", dialogText());
        clickDialog("OK");
        // A Bluetooth-only connection gives the no-network message instead.
        network(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        row(main, "The Lighthouse Keeper").findViewById(R.id.btn_go).performClick();
        assertEquals("No network connection. The book cannot be downloaded.", dialogText());
        clickDialog("OK");
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // commit writes the preference at once, so the next go tap sees mobile downloads allowed
        // and opens the folder list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("network", true).commit();
        row(main, "The Lighthouse Keeper").findViewById(R.id.btn_go).performClick();
        waitFor(() -> tab(main).findViewById(R.id.bookshelf_download_to_list) != null);
    }

    @Test
    public void keywordSearchFindingNothingAndWishListDeleteWithNothingChecked() {
        MainActivity main = signIn("alice", "Reads4Fun");
        pick(main, "Search");
        // Search opens with keyword as its field, so finding nothing gives only the plain message
        // and no retry offer.
        typeSearch(main, "zeppelin");                          // by keyword already: no retry offered
        assertEquals("No books found.", dialogText());
        clickDialog("OK");
        home(main);
        pick(main, "Wish list");
        waitForBooks(main);
        options(main, R.id.menu_delete);
        // OK with no rows checked shows a toast, hides the bottom bar and leaves both books in the
        // list.
        tab(main).findViewById(R.id.ok).performClick();
        assertEquals("Please choose at least a file to delete", ShadowToast.getTextOfLatestToast().toString());
        assertEquals(View.GONE, tab(main).findViewById(R.id.bottomBtnLL).getVisibility());
        assertEquals(2, rows(main).size());
    }

    // ---------------------------------------------------------------- a user's hands and eyes

    /** The device's only network now has this transport. */
    private void network(int transport) {
        // Each call replaces the active network's capabilities with a new set holding this one
        // transport only.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        // The ConnectivityManager shadow returns these capabilities for the active network, which
        // is what the app's network checks read.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** The storage has room (the host's StatFs reports nothing otherwise). */
    private static void roomOnStorage() {
        // Registers 1<<20 (1,048,576) blocks in total and 1<<19 (524,288) free and available, so
        // half the storage reads as free.
        ShadowStatFs.registerStats(AppUtils.getAppExternalStorageRoot(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Runs the download service each time the app starts it (the host does not) until the condition holds. */
    private void runDownloads(BooleanSupplier until) {
        // The condition is tested before each run, so the service is not started again once it
        // holds; returning false makes waitFor try again.
        waitFor(() -> {
            if (until.getAsBoolean()) return true;
            runDownloadService();
            return false;
        });
    }

    private boolean available(String id) {
        BookshelfItem book = BookshelfService.getInstance(app).getBook(id);
        // A book counts as available only if it is on the shelf, marked available and has no
        // download record left in the DAO.
        return book != null && book.isBookAvailable() && new BookdownloadDao(app).getBookdownload(id) == null;
    }

    /** Taps the Get Books tab, which brings back its menu. */
    private static void home(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).view.performClick();
        // Idling lets the tab switch and the menu reset run before the caller reads the screen.
        idle();
    }

    /** Opens the book info screen of a book in a list reached through the menu and a sub-list. */
    private static void openInfo(MainActivity main, String menuRow, String subRow, String book) {
        pick(main, menuRow);
        pick(main, subRow);
        waitForBooks(main);
        row(main, book).findViewById(R.id.btn_info).performClick();
        // The screen is ready once the title view of book info is in the tab.
        waitFor(() -> tab(main).findViewById(R.id.book_info_tv_title_id) != null);
    }

    /** The shown row of a book in the book list (scrolled to). */
    private static View row(MainActivity main, String book) {
        ListView list = tab(main).findViewById(R.id.list_show_books);
        // The position comes from the adapter's book list, so a book scrolled out of sight is
        // still found.
        int position = rows(main).indexOf(book);
        assertTrue("no book " + book, position >= 0);
        // Selecting the position scrolls the row into view so that it has a child view.
        list.setSelection(position);
        idle();
        // A ListView keeps children only for visible rows, so the child index is the position
        // minus the first visible one: position 12 with row 10 at the top gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View root, int id) {
        // String.valueOf returns "null" for null text instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** Types the search text on the search form and presses Go. */
    private static void typeSearch(MainActivity main, String text) {
        ((EditText) tab(main).findViewById(R.id.gb_search_edittext)).setText(text);
        // Go starts the search on whatever field, format and language the form currently has
        // chosen.
        tab(main).findViewById(R.id.gb_search_button_go).performClick();
        idle();
    }

    /** Searches and waits for the results. */
    private static void search(MainActivity main, String text) {
        typeSearch(main, text);
        // search assumes results; a search that finds nothing would leave waitForBooks waiting.
        waitForBooks(main);
    }

    private static MenuItem menuItem(MainActivity main, int id) {
        // findItem returns null for an id that is not in the menu, so callers would then fail on
        // isVisible.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The titles of the "more actions" in the options menu. */
    private static List<String> moreActions(MainActivity main) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        // Only items in group 20 are collected, in menu order, as the more actions.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 20) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    /** Chooses a "more action" of the options menu by its title. */
    private static void moreAction(MainActivity main, String title) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                // The item is dispatched as if chosen from the options panel, which works even
                // when the item has no view on screen.
                main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                idle();
                return;
            }
        }
        // The failure message lists the actions that were there, to show what the menu offered
        // instead.
        fail("no action " + title + " in " + moreActions(main));
    }

    /** The message of the dialog shown now (waits for one). */
    private static String dialogText() {
        // This waits for a non-empty message, so a dialog without one keeps it waiting.
        waitFor(() -> !dialogMessage().isEmpty());
        return dialogMessage();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and only while it is showing; android.R.id.message
        // is the message view of an AlertDialog.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView().findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }

    private static void idle() {
        // idle runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Get Books tab's part of the screen. */
    private static View tab(MainActivity main) {
        // Lookups through the tab view find only views inside the Get Books part of the screen.
        return main.findViewById(R.id.get_books_fragment);
    }

    private static String title(MainActivity main) {
        // The title comes from the support action bar, which the app updates as the user moves
        // between lists.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    /** The rows of the Get Books menu or sub-list. */
    private static List<String> menu(MainActivity main) {
        ListAdapter adapter = ((ListView) main.findViewById(R.id.list_get_books)).getAdapter();
        List<String> rows = new ArrayList<>();
        // Each row is turned into text with String.valueOf, so this works with whatever item type
        // the adapter holds.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(String.valueOf(adapter.getItem(i)));
        return rows;
    }

    /** Taps a row of the Get Books menu or sub-list. */
    private static void pick(MainActivity main, String row) {
        ListView list = main.findViewById(R.id.list_get_books);
        int position = menu(main).indexOf(row);
        // The failure message carries the current menu and title to show where the user ended up.
        assertTrue("no row " + row + " in " + menu(main) + " title " + title(main), position >= 0);
        // The position is passed as both the position and the row id, with the child at that index
        // as the clicked view.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void waitForBooks(MainActivity main) {
        waitFor(() -> {
            ListView list = main.findViewById(R.id.list_show_books);
            // Ready means the list exists, has an adapter with at least one row, and is visible;
            // an empty list never counts as ready.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
                    && list.getVisibility() == View.VISIBLE;
        });
    }

    private static List<BardBook> books(MainActivity main) {
        // bookItems is the adapter's list of books behind the rows, read directly instead of
        // through getItem.
        return ((ShowBooksAdapter) ((ListView) main.findViewById(R.id.list_show_books)).getAdapter()).bookItems;
    }

    /** The titles of the book list, in the order shown. */
    private static List<String> rows(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // Only titles are collected, in the adapter's order.
        for (BardBook book : books(main)) titles.add(book.getTitle());
        return titles;
    }

    /** The back key as the activity receives it (the host's key dispatch does not reach the activity here). */
    private static void back(MainActivity main) {
        // The activity's onKeyDown is tried first; if it does not handle the key, onBackPressed
        // does the step instead.
        if (!main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))) main.onBackPressed();
        idle();
    }

    /** Chooses an item of the options menu in the tool bar. */
    private static void options(MainActivity main, int id) {
        Toolbar bar = main.findViewById(R.id.toolbar);
        // The item must be visible before it is chosen, so a hidden option fails the test here and
        // is never run.
        assertTrue(bar.getMenu().findItem(id).isVisible());
        // performIdentifierAction runs the item with no flags, as a tap on it would.
        bar.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Presses the button of the shown dialog. */
    private static void clickDialog(String button) {
        // Waits until the latest dialog is showing before looking for its buttons.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Positive, negative and neutral buttons are checked in that order, and the first whose
        // text matches is pressed.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // Both framework and AppCompat alert dialogs are handled, since each has its own
            // getButton.
            TextView b = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                    : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
            if (b != null && button.equals(String.valueOf(b.getText()))) {
                b.performClick();
                idle();
                return;
            }
        }
        // Reached only when no button of the dialog has the given text.
        fail("no button " + button);
    }
}
