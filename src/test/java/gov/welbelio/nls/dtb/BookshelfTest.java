/*
 * Drives the bookshelf tab of the main screen through its user interface on a simulated device and
 * checks what the rows, dialogs, files and database show afterwards. Each test signs in,
 * side-loads or downloads books, and then acts only through views, menu items, touch events and
 * broadcasts. The field `main` holds the screen from the latest sign-in, and every view helper
 * reads from it. Screens opened for a result are taken with `nextStarted` and handed back with
 * `returnFrom`, so the caller's queue of started screens must be consumed in order. Checks on
 * storage go straight to the app's database file and its book folders.
 */
package gov.welbelio.nls.dtb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import gov.welbelio.nls.dtb.activity.BookshelfMoveToActivity;
import gov.welbelio.nls.dtb.activity.BookshelfMoveWithinActivity;
import gov.welbelio.nls.dtb.activity.MainActivity;
import gov.welbelio.nls.dtb.activity.RecentlyReadActivity;
import gov.welbelio.nls.dtb.activity.RemovableDevicesActivity;
import gov.welbelio.nls.dtb.model.BookReadingInfo;
import gov.welbelio.nls.dtb.service.BookReadingService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.BookshelfSideLoadTask;
import gov.welbelio.nls.dtb.util.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs E1-E12: the bookshelf tab of the main screen and the screens it opens (a tall screen shows every row). */
@Config(qualifiers = "h1600dp")
public class BookshelfTest extends AppTest {
    /**
     * Set by `shelf` or by a direct sign-in at the start of each test; every helper that finds
     * views, menus or the title uses it, so none can be called before it is set.
     */
    private MainActivity main;

    @Test
    public void e1_rootCategoriesOpenFolderGoUp() {
        // At the root the five categories are listed, each with a count except the user guide, and
        // the sort buttons stay hidden until a folder is opened.
        shelf("DB0001");
        assertEquals(Arrays.asList("Audio Books (1)", "Audio Magazines (0)", "Braille Books (0)", "Braille Magazines (0)", "User Guide"), rows());
        assertEquals("Bookshelf", title());
        assertFalse(main.findViewById(R.id.button_author).isShown());

        // `row` matches by prefix, so "Audio Books" finds the row shown as "Audio Books (1)".
        click(row("Audio Books"));
        assertEquals(Arrays.asList("The Lighthouse Keeper"), rows());
        assertEquals("0 minutes", ((TextView) row("The Lighthouse Keeper").findViewById(R.id.list_item_bookshelf_book_time)).getText().toString());
        assertEquals("Audio Books Folder", title());
        assertTrue(main.findViewById(R.id.button_author).isShown());

        // Going back from a folder returns to the root list rather than leaving the screen, and
        // the root count still reads one book.
        back();
        assertEquals("Bookshelf", title());
        assertEquals("Audio Books (1)", rows().get(0));
    }

    @Test
    public void e2_openAudioAndBrailleBookInPlayer() {
        // One audio book and one braille book are loaded so that both player kinds can be opened
        // from the same shelf.
        shelf("DB0001", "BR0001");
        click(row("Audio Books"));
        click(row("The Lighthouse Keeper"));
        waitFor(() -> shows("Chapter one. The storm."));
        // Opening an audio book moves the pager to page 3, which holds the player; `tab(0)` below
        // is needed to get back to the shelf.
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(shows("The Lighthouse Keeper"));

        tab(0);
        click(row("Braille Books"));
        click(row("Stars Above"));
        waitFor(() -> shows("Volume 1"));
        assertEquals("Stars Above", text(R.id.braille_player_TextView_title));
    }

    @Test
    public void e3_detailsPanelAnnotationMoreActions() {
        shelf("DB0001");
        click(row("Audio Books"));
        // The info button inside the row opens the details panel in place of the list; the row's
        // own click would open the player instead.
        row("The Lighthouse Keeper").findViewById(R.id.btn_info).performClick();
        idle();
        assertEquals("Details", title());
        assertTrue(visible(R.id.bookshelf_info));
        assertEquals("The Lighthouse Keeper", text(R.id.bookshelf_info_tv_title_id));
        assertEquals("Ada Brook", text(R.id.bookshelf_info_tv_book_author_id));
        assertEquals("Narrator: eSpeak NG", text(R.id.bookshelf_info_tv_book_narrator_id));
        assertEquals("Book number: DB0001", text(R.id.bookshelf_info_book_id));

        // The summary button swaps the details panel for the annotation web view, and the info
        // button swaps it back; the text is checked in the data last loaded into the web view.
        main.findViewById(R.id.bookshelf_info_ib_book_summary_id).performClick();
        idle();
        assertTrue(visible(R.id.bookshelf_annotations));
        WebView annotation = main.findViewById(R.id.bookshelf_annotations_wv_annotation);
        assertTrue(shadowOf(annotation).getLastLoadData().data.contains("A keeper tends a lonely light through one stormy night."));
        main.findViewById(R.id.bookshelf_annotations_ib_book_info).performClick();
        idle();
        assertTrue(visible(R.id.bookshelf_info));

        // Only the visible items of menu group 10 count as more actions, so this list is exactly
        // the two the details panel offers.
        assertEquals(Arrays.asList("Read", "All books by Ada Brook"), moreActions());
        main.onOptionsItemSelected(moreAction("All books by Ada Brook"));
        waitFor(() -> shows("The Silent Orchard"));
        assertEquals("All books by Ada Brook (2)", title());

        // Going back from the author list returns to the details panel, whose listen button then
        // opens the player on page 3, as a row click does.
        back();
        assertEquals("Details", title());
        main.findViewById(R.id.bookshelf_info_ib_listen_now_id).performClick();
        waitFor(() -> shows("Chapter one. The storm."));
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void e4_sortByTitleAuthorLatestWithDateSections() {
        shelf("DB0001", "DB0002", "DB0003");
        // Download times are set to today, yesterday and a day long past, so that each one falls
        // into a different date section when sorting by latest.
        LocalDate today = LocalDate.now();
        setDownloadTime("DB0001", today + " 00:00:00");
        setDownloadTime("DB0003", today.minusDays(1) + " 00:00:00");
        setDownloadTime("DB0002", "2020-01-02 00:00:00");
        click(row("Audio Books"));

        // By title the order is plain alphabetical, "Canciones" before both "The" titles; by
        // author the two books by the same author come first.
        main.findViewById(R.id.button_title).performClick();
        idle();
        assertEquals(Arrays.asList("Canciones del mar", "The Lighthouse Keeper", "The Silent Orchard"), rows());
        main.findViewById(R.id.button_author).performClick();
        idle();
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard", "Canciones del mar"), rows());
        main.findViewById(R.id.button_latest).performClick();
        idle();
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard", "Canciones del mar"), rows());
        // The first row has no visible header and reads as ""; the next two rows carry the
        // "Yesterday" and "One week or before" headers.
        assertEquals(Arrays.asList("", "Yesterday", "One week or before"), sections());
        // The chosen sort is kept in the "openApp" preferences as the database column name, so it
        // outlasts the screen.
        assertEquals("file_download_time", app.getSharedPreferences("openApp", 0).getString("currentSortItem", ""));
    }

    @Test
    public void e5_searchInFolder() {
        shelf("DB0001", "DB0002", "DB0003");
        click(row("Audio Books"));
        assertTrue(visible(R.id.bookshelf_search));
        EditText search = main.findViewById(R.id.bookshelf_searchview);
        // The lower-case query "ada" matches both books by their author, so the search compares
        // case-insensitively across more than the title.
        search.setText("ada");
        idle();
        assertEquals(Arrays.asList("The Lighthouse Keeper", "The Silent Orchard"), rows());
        search.setText("canciones");
        idle();
        assertEquals(Arrays.asList("Canciones del mar"), rows());
        // Clearing the field brings back all three books rather than leaving the last filtered
        // list.
        search.setText("");
        idle();
        assertEquals(3, rows().size());
    }

    @Test
    public void e6_createAndRenameFolder() {
        shelf("DB0001");
        click(row("Audio Books"));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.menu_createfolder).isVisible());
        // Creating a folder opens a dialog with a text field; the new folder appears in the list
        // with a count of 0.
        shadowOf(main).clickMenuItem(R.id.menu_createfolder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        input(dialog).setText("Favourites");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(rows().contains("Favourites (0)"));

        // Renaming takes two dialogs: the first lists the folders to choose from, with the new
        // folder as item 0, and the second asks for the new name.
        shadowOf(main).clickMenuItem(R.id.menu_rename);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Favourites", dialog.getListView().getAdapter().getItem(0).toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        input(dialog).setText("Best loved");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(rows().contains("Best loved (0)"));
        assertFalse(rows().contains("Favourites (0)"));
    }

    @Test
    public void e7_deleteByMultiSelectAndBySwipe() {
        shelf("DB0001", "DB0002", "BR0001");
        File storage = new File(AppUtils.getAppExternalStorageRoot());
        click(row("Audio Books"));
        click(row("The Lighthouse Keeper"));
        // Opening the book first creates its reading-info row, so the deletion below can be shown
        // to remove that row as well.
        waitFor(() -> count("SELECT * FROM book_reading_info WHERE book_id = 'DB0001'") > 0);
        tab(0);
        click(row("Audio Books"));

        // Delete from the menu enters multi-select mode with the bottom OK bar; a row click then
        // selects the row instead of opening it, and OK asks for confirmation.
        shadowOf(main).clickMenuItem(R.id.menu_delete);
        assertTrue(visible(R.id.bottomBtnLL));
        click(row("The Lighthouse Keeper"));
        main.findViewById(R.id.ok).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Canciones del mar"), rows());
        assertFalse(new File(storage, "DB0001").exists());
        assertEquals(0, count("SELECT * FROM bookshelf WHERE book_id = 'DB0001'"));
        assertEquals(0, count("SELECT * FROM book_reading_info WHERE book_id = 'DB0001'"));

        back();
        click(row("Braille Books"));
        // A swipe to the right reveals the row's own delete button, which must be shown before it
        // is clicked.
        swipe(row("Stars Above"));
        View delete = row("Stars Above").findViewById(R.id.btn_delete);
        assertTrue(delete.isShown());
        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(new ArrayList<String>(), rows());
        assertFalse(new File(storage, "BR0001").exists());
        assertEquals(0, count("SELECT * FROM bookshelf WHERE book_id = 'BR0001'"));
        // The other audio book's folder stays, so each delete removes only the chosen book's
        // folder.
        assertTrue(new File(storage, "DB0002").exists());
    }

    @Test
    public void e8_moveBooksAndFolders() {
        shelf("DB0001", "DB0002");
        click(row("Audio Books"));
        createFolder("Favourites");

        // Move-to mode works like delete mode: select the rows, press OK, and a folder picker
        // opens for a result.
        shadowOf(main).clickMenuItem(R.id.menu_moveto);
        click(row("The Lighthouse Keeper"));
        main.findViewById(R.id.ok).performClick();
        idle();
        BookshelfMoveWithinActivity move = nextStarted();
        View audioBooks = view(move, "Audio Books");
        ((View) audioBooks.getParent()).findViewById(R.id.bookshelf_move_to_indicator).performClick();
        assertTrue(view(move, "Favourites").isShown());
        ((View) view(move, "Favourites").getParent().getParent()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnFrom(move);
        // Once the result is handed back, the moved book leaves the folder's list and the folder's
        // count goes from 0 to 1.
        assertEquals(Arrays.asList("Canciones del mar", "Favourites (1)"), rows());
        click(row("Favourites"));
        assertEquals(Arrays.asList("The Lighthouse Keeper"), rows());
        back();

        // A whole folder moves through its swipe button; moving it into Audio Magazines raises
        // that category's root count to 1.
        swipe(row("Favourites"));
        row("Favourites").findViewById(R.id.btn_move).performClick();
        idle();
        move = nextStarted();
        ((View) view(move, "Audio Magazines").getParent().getParent()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnFrom(move);
        assertEquals(Arrays.asList("Canciones del mar"), rows());
        back();
        assertEquals("Audio Magazines (1)", rows().get(1));
    }

    @Test
    public void e9_sideLoadFolderAndZipFromStorage() throws IOException {
        // Books left in the "nls-dtb" folder of the first external files dir are picked up at
        // sign-in: one as a plain folder and one as a zip.
        File root = new File(app.getExternalFilesDirs(null)[0], "nls-dtb");
        File folder = new File(root, "DB0002");
        folder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "talking-times.zip")))) {
            // The zip's entries are the book's files at the top level with no folder inside; the
            // shelf still files it under its own id.
            for (File f : new File("stubs/bard/data/books/DM0001").listFiles()) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        for (File f : new File("stubs/bard/data/books/DB0002").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
        }

        main = signIn("alice", "Reads4Fun");
        // Side-loading runs at sign-in and ends with a toast; the test waits for that toast before
        // reading the shelf.
        waitFor(() -> "Side-loading of books completed.".equals(ShadowToast.getTextOfLatestToast()));
        tab(0);
        assertEquals(Arrays.asList("Audio Books (1)", "Audio Magazines (1)", "Braille Books (0)", "Braille Magazines (0)", "User Guide"), rows());
        click(row("Audio Magazines"));
        assertEquals(Arrays.asList("Talking Times, January 2025"), rows());
        // The zip is unpacked into a folder named after the book id, holding the package file.
        assertTrue(new File(root, "DM0001/DM0001.opf").exists());
        back();
        click(row("Audio Books"));
        assertEquals(Arrays.asList("Canciones del mar"), rows());
    }

    @Test
    public void e9_bookKeptUnderItsOldIdKeepsItsBrailleReadingPlaceWhenRenamed() {
        main = signIn("alice", "Reads4Fun");
        sideLoadBook("BR0001");
        // The prefixed id is applied to both the folder and the bookshelf row, so the two stay in
        // agreement before the refresh.
        waitFor(() -> !BookshelfSideLoadTask.isRunning);
        // The book as an older version kept it: under its prefixed id, read up to page 3, line 5.
        File root = new File(AppUtils.getAppExternalStorageRoot());
        assertTrue(new File(root, "BR0001").renameTo(new File(root, "US-NLS-BR0001")));
        try (SQLiteDatabase db = db()) {
            db.execSQL("UPDATE bookshelf SET book_id = 'US-NLS-BR0001' WHERE book_id = 'BR0001'");
        }
        BookReadingInfo place = new BookReadingInfo();
        place.setBookId("US-NLS-BR0001");
        place.setBookType("book");
        place.setBookFormat("braille");
        place.setVolumeNumber(1);
        place.setPageNumber(3);
        place.setLineNumber(5);
        BookReadingService.getInstance(app).updateBrailleBookReadingPos(place);

        BookshelfService.getInstance(app).refreshBookshelf();
        assertTrue(new File(root, "BR0001").exists());
        BookReadingInfo moved = BookReadingService.getInstance(app).getReadingPos("BR0001", "book", "braille", false);
        assertEquals(3, moved.getPageNumber());
        assertEquals(5, moved.getLineNumber());
    }

    @Test
    public void e10_availabilityAndDownloadProgressInRows() {
        main = signIn("alice", "Reads4Fun");
        // A download that is queued shows in the row with a status line above the title until it
        // completes.
        startDownload(main, "DB0001");
        idle();
        tab(0);
        click(row("Audio Books"));
        assertEquals(Arrays.asList("Queued for download\nThe Lighthouse Keeper"), rows());
        List<String> shown = new ArrayList<>();
        ((TextView) row("Queued").findViewById(R.id.list_item_bookshelf_book_name)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // Each poll moves the download service on one step and then checks whether the row has
        // settled on the bare title.
        waitFor(() -> {
            runDownloadService();
            return "The Lighthouse Keeper".equals(rows().get(0));
        });
        assertTrue(shown.contains("0% Downloaded\nThe Lighthouse Keeper"));
        assertTrue(shown.contains("Downloaded\nThe Lighthouse Keeper"));

        File book = new File(AppUtils.getAppExternalStorageRoot(), "DB0001");
        // The folder is moved two levels up, out of the storage root, so the next side-load finds
        // the book missing and marks it not available.
        assertTrue(book.renameTo(new File(book.getParentFile().getParentFile(), "DB0001")));
        sideLoadUntil(() -> !BookshelfService.getInstance(app).getBook("DB0001").isBookAvailable());
        back();
        click(row("Audio Books"));
        // A book that is not available stays listed with a "(Not available)" suffix, and tapping
        // it shows a dialog instead of opening the player.
        assertEquals(Arrays.asList("The Lighthouse Keeper (Not available)"), rows());
        click(row("The Lighthouse Keeper"));
        assertEquals(app.getString(R.string.book_is_not_available), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void e11_recentlyReadNewestFirstAndOpen() throws InterruptedException {
        shelf("DB0001", "BR0001", "DB0002");
        click(row("Audio Books"));
        click(row("The Lighthouse Keeper"));
        waitFor(() -> shows("Chapter one. The storm."));
        // Without this pause both books could be stamped with the same second, and the
        // newest-first order below would not be settled.
        Thread.sleep(1100); // the reading times the app stores count whole seconds
        tab(0);
        click(row("Braille Books"));
        click(row("Stars Above"));
        waitFor(() -> shows("Volume 1"));

        shadowOf(main).clickMenuItem(R.id.recentlyReadButton);
        idle();
        RecentlyReadActivity recent = nextStarted();
        ListView books = recent.findViewById(R.id.list_book);
        // Both opened books are listed, newest first: the braille book opened last heads the list.
        assertEquals(2, books.getCount());
        assertEquals("Stars Above", ((TextView) books.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("The Lighthouse Keeper", ((TextView) books.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // Clicking position 1 opens the audio book; its player is shown only after the recently
        // read screen's result reaches the main screen.
        books.performItemClick(books.getChildAt(1), 1, 0);
        returnFrom(recent);
        waitFor(() -> shows("Chapter one. The storm."));
        assertTrue(shows("The Lighthouse Keeper"));
    }

    @Test
    public void e12_importFromRemovableDevice() throws IOException {
        // An empty shelf is used so that the imported book is the only one in Audio Books.
        shelf();
        // the internal storage has 2 GiB free (the host's StatFs reports none)
        ShadowStatFs.registerStats(AppUtils.getAppExternalStorageRoot(), 1 << 20, 1 << 19, 1 << 19);
        // A removable, mounted volume is simulated, and a book folder is placed in its "Books"
        // folder.
        ShadowEnvironment.addExternalDir("usb1");
        File volume = Environment.buildExternalStorageAppFilesDirs(app.getPackageName())[0];
        ShadowEnvironment.setExternalStorageState(volume, Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageRemovable(volume, true);
        File book = new File(volume, "Books/DB0002");
        book.mkdirs();
        for (File f : new File("stubs/bard/data/books/DB0002").listFiles()) {
            Files.copy(f.toPath(), new File(book, f.getName()).toPath());
        }
        // The system tells the manifest's receiver; the host's manifest receivers ignore the data
        // scheme, so the delivery is done here.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume));
        // Each receiver the manifest declares for the mount intent is called directly; the app
        // answers by starting the removable devices screen.
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(mounted)) receiver.onReceive(app, mounted);
        idle();

        RemovableDevicesActivity devices = nextStarted();
        // The tree labels carry their depth: "0." for the volume's top folder, "1." one level
        // down, "2." for the book folder.
        tap(devices, "0. files");
        tap(devices, "1. Books");
        assertTrue(view(devices, "2. DB0002").isShown());
        tap(devices, "2. DB0002");
        // Tapping the book folder opens a picker for the destination category, and that picker is
        // started for a result by the devices screen, not by `main`.
        BookshelfMoveToActivity moveTo = nextStarted();
        tap(moveTo, "Audio Books");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picker's result goes to the devices screen first, then the devices screen's result
        // to `main`; `returnFrom` with no caller covers only the second step.
        returnFrom(devices, moveTo);
        // The import ends with a dialog naming the book, and its files are copied into the app's
        // own storage under the book id.
        waitFor(() -> "Added Canciones del mar to the Bookshelf.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(new File(AppUtils.getAppExternalStorageRoot(), "DB0002/DB0002.opf").exists());

        click(row("Audio Books"));
        assertEquals(Arrays.asList("Canciones del mar"), rows());
        click(row("Canciones del mar"));
        waitFor(() -> shows("Canciones del mar") && ((ViewPager2) main.findViewById(R.id.pager)).getCurrentItem() == 3);
    }

    @Test
    public void e12_usbPermissionRefusedIsToldAndNotAskedForAgain() {
        shelf();
        // The devices screen is started directly and its start is cleared from the queue, so the
        // check below sees only what the refusal itself starts.
        Robolectric.buildActivity(RemovableDevicesActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        // A bare device with only its name field set is enough for the permission broadcast to be
        // handled.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        // The broadcast goes only to this app's package and reports the permission as refused.
        app.sendBroadcast(new Intent("gov.welbelio.nls.dtb.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        assertEquals("Permission denied for USB accessory ", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertNull(shadowOf(app).getNextStartedActivity()); // a relaunch would ask again at once
    }

    @Test
    public void sideLoad_bookWhoseFilesComeBackUnderAnotherNameIsListedOnce() throws IOException {
        shelf("DB0001");
        File root = new File(AppUtils.getAppExternalStorageRoot());
        File book = new File(root, "DB0001");
        // Moving the folder out of the storage root makes the next side-load mark the book as not
        // available.
        assertTrue(book.renameTo(new File(root.getParentFile(), "DB0001")));
        sideLoadUntil(() -> !BookshelfService.getInstance(app).getBook("DB0001").isBookAvailable());

        // The user copies the book back in a folder of another name, with a new book beside it.
        assertTrue(new File(root.getParentFile(), "DB0001").renameTo(new File(root, "lighthouse")));
        // A second book is side-loaded beside the renamed folder, so the scan meets both a known
        // book and a new one in one run.
        sideLoadBook("DB0002");
        // The book found under the other folder name becomes available again, and its folder is
        // renamed back to its id.
        sideLoadUntil(() -> BookshelfService.getInstance(app).getBook("DB0001").isBookAvailable());
        // Exactly one bookshelf row remains for the returned book, so finding its files again
        // neither adds a row nor duplicates the listing.
        assertEquals(1, count("SELECT * FROM bookshelf WHERE book_id = 'DB0001'"));
        assertTrue(new File(root, "DB0001/DB0001.opf").exists());
        tab(0);
        click(row("Audio Books"));
        assertEquals(Arrays.asList("Canciones del mar", "The Lighthouse Keeper"), rows());
    }

    @Test
    public void folders_emptyNameRefusedNoMoveIntoItselfDeleteTakesNestedBooks() {
        shelf("DB0001", "DB0002");
        File storage = new File(AppUtils.getAppExternalStorageRoot());
        click(row("Audio Books"));
        // A name of spaces only is refused with a toast and no folder is added, so the two book
        // rows stay the only rows.
        createFolder("  ");
        assertEquals(app.getString(R.string.Folder_name_should_not_be_empty___), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows().size());
        createFolder("Series");
        click(row("Series"));
        createFolder("Part one");
        back();

        swipe(row("Series"));
        row("Series").findViewById(R.id.btn_move).performClick();
        idle();
        // Moving the "Series" folder into itself is refused with a dialog, and the picker stays
        // open.
        BookshelfMoveWithinActivity move = nextStarted();
        ((View) view(move, "Audio Books").getParent()).findViewById(R.id.bookshelf_move_to_indicator).performClick();
        tap(move, "Series");
        assertEquals(app.getString(R.string.invalid_selection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(move.isFinishing());
        // The picker is closed by hand, and the pending start-for-result entry is taken off
        // `main`'s queue so that the next `nextStarted` gets the new picker.
        move.finish();
        shadowOf(main).getNextStartedActivityForResult();

        swipe(row("The Lighthouse Keeper"));
        row("The Lighthouse Keeper").findViewById(R.id.btn_move).performClick();
        idle();
        move = nextStarted();
        ((View) view(move, "Audio Books").getParent()).findViewById(R.id.bookshelf_move_to_indicator).performClick();
        ((View) view(move, "Series").getParent()).findViewById(R.id.bookshelf_move_to_indicator).performClick();
        tap(move, "Part one");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnFrom(move);
        // The book is now nested two levels down, so the folder list shows "Canciones del mar" and
        // "Series (1)" only.
        assertEquals(Arrays.asList("Canciones del mar", "Series (1)"), rows());

        swipe(row("Series"));
        // Deleting the outer folder removes both folders, the nested book's row and its folder on
        // storage, while the screen stays in Audio Books.
        row("Series").findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Canciones del mar"), rows());
        assertEquals(0, count("SELECT * FROM bookshelf WHERE book_id = 'DB0001' OR file_name IN ('Series', 'Part one')"));
        assertFalse(new File(storage, "DB0001").exists());
        assertEquals("Audio Books Folder", title());
    }

    /** Signs in, side-loads the books and shows the bookshelf tab. */
    private void shelf(String... ids) {
        // Books are side-loaded one by one before the shelf tab is shown; with no ids the shelf
        // starts empty but signed in.
        main = signIn("alice", "Reads4Fun");
        for (String id : ids) sideLoadBook(id);
        tab(0);
    }

    /**
     * Uses the same dialog as a manual folder creation; an empty or blank name leaves only the
     * toast behind.
     */
    private void createFolder(String name) {
        shadowOf(main).clickMenuItem(R.id.menu_createfolder);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        input(dialog).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Hands the result the screen finished with to the main screen, as the system does. */
    private void returnFrom(Activity screen) {
        returnFrom(main, screen);
    }

    /**
     * The screen must already be finishing, and the caller's next start-for-result entry must
     * belong to that screen, because the entry is taken in queue order and its intent is paired
     * with the screen's result code and data.
     */
    private void returnFrom(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets the caller act on the result, for example by reloading the list or opening the
        // player.
        idle();
    }

    /** Taps the tree row (of the removable media or folder pickers) that shows the text. */
    private void tap(Activity screen, String text) {
        ((View) view(screen, text).getParent().getParent()).performClick();
        idle();
    }

    /** The shown text view of the screen with the text. */
    private static View view(Activity screen, String text) {
        // Searches depth-first from the window's root view and returns the first text view whose
        // whole text matches exactly; failing with the text names the label that was missing.
        View found = withText(screen.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("no " + text);
        return found;
    }

    private static View withText(View view, String text) {
        // Only a full, exact match counts here; a prefix is not enough, unlike `row`.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tab(int position) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(position).view.performClick();
        idle();
    }

    private void idle() {
        // Runs the main looper with the clock moved on 600 ms, so posted work and short delays
        // finish; anything scheduled further ahead stays pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private String title() {
        // Reads the action bar title, which each test uses to tell which panel or folder is
        // showing.
        return main.getSupportActionBar().getTitle().toString();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        // Checks only this view's own flag, so a view can count as visible while an ancestor hides
        // it; `shows` checks the whole chain.
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** True when a shown view of the main screen has the text. */
    private boolean shows(String text) {
        return shows(main.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // A view that is not shown cuts off its whole subtree, because `isShown` also fails for
        // every child of a hidden parent.
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The text field a dialog asks for. */
    private static EditText input(AlertDialog dialog) {
        // Returns the first EditText found in the dialog's views, or null if the dialog has no
        // text field.
        return find(dialog.getWindow().getDecorView(), EditText.class);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Checks the view itself before its children, so the outermost match in depth-first order
        // is returned.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private ListView list() {
        // The bookshelf list on the main screen; both the root categories and the folder contents
        // are shown in it.
        return main.findViewById(R.id.list_bookshelf);
    }

    /** The names the list rows show, top to bottom. */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Only child views that the list has laid out are read, which is why the class asks for a
        // tall screen: rows below the fold would be missed.
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) list().getChildAt(i).findViewById(R.id.list_item_bookshelf_book_name)).getText().toString());
        }
        return names;
    }

    /** The date section headers the rows show ("" where none). */
    private List<String> sections() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View header = list().getChildAt(i).findViewById(R.id.section_title);
            // A row whose header is hidden gives "", so the list lines up with `rows()` one entry
            // per row.
            names.add(header.getVisibility() == View.VISIBLE ? ((TextView) header).getText().toString() : "");
        }
        return names;
    }

    /** The row whose name starts with the text. */
    private View row(String name) {
        // Matches by prefix, top to bottom, so a count or status line in the name does not stop a
        // match, and the first row that starts with the text wins.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_item_bookshelf_book_name)).getText().toString().startsWith(name)) return row;
        }
        throw new AssertionError("no row " + name + " in " + rows());
    }

    private void click(View row) {
        // The click handler sits on the row's inner layout, not on the row view the list holds.
        row.findViewById(R.id.actual_layout).performClick();
        idle();
    }

    /** Swipes the row to the right, as a finger does. */
    private void swipe(View row) {
        ListView list = list();
        // Touches run along the middle of the row, at half its height below its top.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The move events fall at x = 60, 110, 160, 210, 260, 310 and 360, with event times t+60
        // to t+360, so time and position both rise steadily from the down at x = 10.
        for (int x = 60; x <= 400; x += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The lift comes at x = 400 and t+500, after the last move.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 400, y, 0));
        idle();
    }

    private void back() {
        // Goes through the activity's own key handling, so going up a folder or leaving a panel is
        // handled as the hardware key would be.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The detail screen's more actions in the options menu. */
    private List<String> moreActions() {
        List<String> titles = new ArrayList<>();
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Group 10 holds the more actions; hidden items in that group are left out, so the
            // list shows only what the user can see.
            if (menu.getItem(i).getGroupId() == 10 && menu.getItem(i).isVisible()) titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private MenuItem moreAction(String title) {
        Menu menu = shadowOf(main).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Searches every item regardless of group or visibility and returns the first with an
            // equal title.
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        throw new AssertionError(title);
    }

    private SQLiteDatabase db() {
        // Opens the app's database file directly for reading and writing; each caller closes it
        // with try-with-resources.
        return SQLiteDatabase.openDatabase(app.getDatabasePath("nls-dtb.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private int count(String query) {
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(query, null)) {
            // Gives the number of rows the query returns; 0 means no match.
            return c.getCount();
        }
    }

    /** Sets when the book came to the shelf, as if it had come then. */
    private void setDownloadTime(String bookId, String time) {
        try (SQLiteDatabase db = db()) {
            // The value is bound as a parameter; e4 passes it as "yyyy-MM-dd 00:00:00", built from
            // a LocalDate.
            db.execSQL("UPDATE bookshelf SET file_download_time = ? WHERE book_id = ?", new Object[]{time, bookId});
        }
    }
}
