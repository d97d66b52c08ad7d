/*
 * Holds one braille book as a list of volume files and keeps a zero-based index to the volume
 * being read, loading each BrailleBookVolume only when it is first needed. The constructor
 * collects the volume file names, from the spine of a parsed BOPF file or else from a scan of the
 * book's storage directory. It then pads a parallel list with nulls and loads only the first
 * volume. Every line, page and search call is forwarded to the current volume, so those moves
 * never cross into another volume. Callers change volume with nextVolume, previousVolume, the
 * set-position methods or the end-of-book method, each of which loads a missing volume into its
 * slot and keeps it there.
 */
package gov.welbelio.nls.dtb.model;

import gov.welbelio.nls.dtb.exception.DTBFileNotFoundException;
import gov.welbelio.nls.dtb.exception.DTBFileReadException;
import gov.welbelio.nls.dtb.exception.DTBInvalidBookVolumeException;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.parser.BopfFileParser;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class represents a Braille Book. A book may consist of more than one
 * book volume.
 * 
 */
public class BrailleBook {

    /**
     * The logger object.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    /** the member variables **/
    private String bookId;
    /**
     * Volume file names in reading order; the name at index i belongs to the volume at index i of
     * bookVolumes, so both lists must keep the same length and order.
     */
    private ArrayList<String> bookVolumeNames;
    /**
     * A null entry means that volume has not been read yet; once loaded, a volume stays here, so
     * its own page and line position survive switching away and back.
     */
    private ArrayList<BrailleBookVolume> bookVolumes;

    /**
     * Stays within 0 to size-1, because the constructor refuses a book with no volume names.
     */
    private int currentBookVolume; // index to one of the above volumes, starts at zero

    /** CONSTRUCTORS **/

    /**
     * BrailleBook()
     * 
     * @param bookId
     * @throws DTBFileNotFoundException
     * @throws DTBFileReadException
     * @throws DTBInvalidBookVolumeException
     */
    public BrailleBook(String bookId) throws DTBFileNotFoundException, DTBFileReadException,
            DTBInvalidBookVolumeException {

        int i;

        this.bookId = bookId;
        bookVolumeNames = new ArrayList<String>(2);
        bookVolumes = new ArrayList<BrailleBookVolume>(2);

        // May leave the list empty when neither the spine nor the directory scan finds a braille
        // file, which is why the size check follows.
        getVolumeNames(); // fill up the names array
        if (bookVolumeNames.size() == 0) {
            log.debug("no book volumes found");
            throw new DTBFileNotFoundException("no book volumes found");
        }
        // ArrayList.set only accepts an existing index, so the list is padded with nulls to let
        // volumes be loaded later into their own slots.
        for (i = 0; i < bookVolumeNames.size(); i++) {
            bookVolumes.add(null); // fill up the array with nulls
        }

        currentBookVolume = 0; // start with first volume
        // Only volume 0 is read now; its constructor can throw, for example
        // DTBInvalidBookVolumeException when the file holds no page with lines.
        bookVolumes.set(0, new BrailleBookVolume(bookId, bookVolumeNames.get(currentBookVolume))); // initialize
        // the first
        // volume
    }

    /** MISC METHODS **/

    public String getBookId() {
        return bookId;
    }

    public ArrayList<BraillePage> getPages() {
        // Returns the current volume's own page list, not a copy.
        return bookVolumes.get(currentBookVolume).getPages();
    }

    /** POSITIONING METHODS **/

    public void beginningOfBookVolume() {
        // Only moves within the current volume; it does not change which volume is current.
        bookVolumes.get(currentBookVolume).beginningOfBookVolume();
    }

    public void endOfBookVolume() {
        bookVolumes.get(currentBookVolume).endOfBookVolume();
    }

    // returns the contents of the current position or error if out of range
    public String getCurrentLine() throws DTBPositionException {
        // Any position error comes from the current volume.
        return bookVolumes.get(currentBookVolume).getCurrentLine();
    }

    public boolean nextLine() throws DTBPositionException {
        // Returns true at the last line of the current volume, not of the book; the caller must
        // call nextVolume to go on.
        return bookVolumes.get(currentBookVolume).nextLine();
    }

    public boolean previousLine() throws DTBPositionException {
        return bookVolumes.get(currentBookVolume).previousLine();
    }

    /**
     * Returns true when already on the current volume's last page.
     */
    public boolean nextPage() throws DTBPositionException {
        return bookVolumes.get(currentBookVolume).nextPage();
    }

    public ArrayList<BrailleLine> getCurrentPageLines() throws DTBPositionException {
        return bookVolumes.get(currentBookVolume).getCurrentPageLines();
    }

    public boolean previousPage() throws DTBPositionException {
        return bookVolumes.get(currentBookVolume).previousPage();
    }

    /**
     * setPage()
     *
     * @param pageNumber
     * @throws DTBPositionException
     */
    public void setPage(int pageNumber) throws DTBPositionException {
        // pageNumber is one-based; the volume accepts 1 to its page count and resets the line to
        // the first one.
        bookVolumes.get(currentBookVolume).setPage(pageNumber);
    }

    /**
     * setLine()
     *
     * @param lineNumber
     * @throws DTBPositionException
     */
    public void setLine(int lineNumber) throws DTBPositionException {
        // lineNumber is one-based and checked against the lines of the current page only.
        bookVolumes.get(currentBookVolume).setLine(lineNumber);
    }

    public int getCurrentPageNumber() throws DTBPositionException {
        // One-based, the form setPage accepts.
        return bookVolumes.get(currentBookVolume).getCurrentPageNumber();
    }

    public int getCurrentLineNumber() throws DTBPositionException {
        return bookVolumes.get(currentBookVolume).getCurrentLineNumber();

    }

    /**
     * nextVolume()
     * 
     * @return TRUE if this is last volume otherwise FALSE
     */
    public boolean nextVolume() throws DTBFileNotFoundException, DTBFileReadException,
            DTBInvalidBookVolumeException {

        // With 3 volumes and the index at 2, the test is 3 < 3, which is false, so nothing moves
        // and true is returned.
        if (currentBookVolume + 1 < bookVolumes.size()) {
            if (bookVolumes.get(currentBookVolume + 1) == null) {
                log.debug("loading book volume " + bookVolumeNames.get(currentBookVolume + 1));
                // The index is raised only after the constructor returns, so a failed load leaves
                // the current volume unchanged.
                bookVolumes.set(currentBookVolume + 1, new BrailleBookVolume(bookId, bookVolumeNames
                        .get(currentBookVolume + 1)));
                currentBookVolume++;
            } else {
                log.debug("getting book volume " + bookVolumeNames.get(currentBookVolume + 1)
                        + " from cache");
                currentBookVolume++;
            }
            // False means the move happened. A newly loaded volume starts at its first line, while
            // a cached one resumes where it was left.
            return false;
        }
        /*
         * there is no next volume.
         */
        return true;
    }

    public boolean previousVolume() throws DTBFileNotFoundException, DTBFileReadException,
            DTBInvalidBookVolumeException {
        // Mirrors nextVolume: at index 0 nothing moves and true is returned.
        if (currentBookVolume > 0) {
            if (bookVolumes.get(currentBookVolume - 1) == null) {
                log.debug("loading book volume " + bookVolumeNames.get(currentBookVolume - 1));
                bookVolumes.set(currentBookVolume - 1, new BrailleBookVolume(bookId, bookVolumeNames
                        .get(currentBookVolume - 1)));
                currentBookVolume--;
            } else {
                log.debug("getting book volume " + bookVolumeNames.get(currentBookVolume - 1)
                        + " from cache");
                currentBookVolume--;
            }
            return false;
        }
        /*
         * there is no previous volume.
         */
        return true;
    }

    /**
     * search(String searchText)
     *
     * @param searchText
     * @return true if found, otherwise false (and browse position is unchanged)
     * @throws DTBPositionException
     */
    public boolean search(String searchText) throws DTBPositionException {
        // The search covers only the current volume; it starts after the current line and wraps to
        // the volume's start.
        return bookVolumes.get(currentBookVolume).search(searchText);
    }

    /**
     * setBrailleBookmarkPosition(BrailleBookmark bookmark)
     *
     * @param bookmark
     * @throws DTBFileNotFoundException
     * @throws DTBFileReadException
     * @throws DTBInvalidBookVolumeException
     * @throws DTBPositionException
     */
    public void setBrailleBookmarkPosition(BrailleBookmark bookmark)
            throws DTBFileNotFoundException, DTBFileReadException, DTBInvalidBookVolumeException,
            DTBPositionException {
        int volumeNumber;
        int pageNumber, lineNumber;
        int saveVolumeNumber, savePageNumber;

        // The bookmark numbers are zero-based; one is added to page and line below.
        volumeNumber = bookmark.getVolumeNumber();
        pageNumber = bookmark.getPageNumber();
        lineNumber = bookmark.getLineNumber();

        /*
         * save current position in case we have to back out
         */
        saveVolumeNumber = currentBookVolume;
        // Saved one-based so that it can be passed straight back to setPage; this call can throw
        // before any state has changed.
        savePageNumber = getCurrentPageNumber();

        /*
         * make sure a bookvolume is there
         */
        if (volumeNumber < 0 || volumeNumber >= bookVolumes.size()) {
            throw new DTBPositionException("no book volume");
        }

        // If loading throws here, currentBookVolume has not yet changed.
        if (bookVolumes.get(volumeNumber) == null) {
            log.debug("loading book volume " + bookVolumeNames.get(volumeNumber));
            bookVolumes.set(volumeNumber, new BrailleBookVolume(bookId, bookVolumeNames
                    .get(volumeNumber)));
        } else {
            log.debug("getting book volume " + bookVolumeNames.get(volumeNumber)
                    + " from cache");
        }
        currentBookVolume = volumeNumber;

        /*
         * internal numbers start at zero
         */
        try {
            // Bookmark page 4 becomes setPage(5), which selects internal page index 4 and its
            // first line.
            setPage(pageNumber + 1);
        } catch (DTBPositionException dcpex) {
            /*
             * something went wrong, back out
             */
            currentBookVolume = saveVolumeNumber;
            // no need to restore page number
            throw dcpex;
        }
        try {
            // A failure here comes after the page in the target volume has already been changed.
            setLine(lineNumber + 1);
        } catch (DTBPositionException dcpex) {
            /*
             * something went wrong, back out
             */
            currentBookVolume = saveVolumeNumber;
            // Restores the page in the original volume; because setPage resets the line, the
            // position ends on that page's first line.
            setPage(savePageNumber);
            // no need to restore line number
            throw dcpex;
        }
    }

    /**
     * setBrailleReadingPosition(BookReadingInfo bookReadingInfo)
     *
     * @param bookReadingInfo
     * @throws DTBFileNotFoundException
     * @throws DTBFileReadException
     * @throws DTBInvalidBookVolumeException
     * @throws DTBPositionException
     */
    public void setBrailleReadingPosition(BookReadingInfo bookReadingInfo)
            throws DTBFileNotFoundException, DTBFileReadException, DTBInvalidBookVolumeException,
            DTBPositionException {
        // Follows the same steps as setBrailleBookmarkPosition, but logs failures.
        log.debug("Setting the braille reading position.");
        int volumeNumber;
        int pageNumber;
        int lineNumber;
        int saveVolumeNumber;
        int savePageNumber;

        // These values are zero-based, as with bookmarks.
        volumeNumber = bookReadingInfo.getVolumeNumber();
        pageNumber = bookReadingInfo.getPageNumber();
        lineNumber = bookReadingInfo.getLineNumber();

        /*
         * save current position in case we have to back out
         */
        saveVolumeNumber = currentBookVolume;
        // One-based, matching setPage; it throws before anything moves if there is no line at the
        // current position.
        savePageNumber = getCurrentPageNumber();

        /*
         * make sure a bookvolume is there
         */
        if (volumeNumber < 0 || volumeNumber >= bookVolumes.size()) {
            throw new DTBPositionException("no book volume");
        }

        if (bookVolumes.get(volumeNumber) == null) {
            log.debug("loading book volume " + bookVolumeNames.get(volumeNumber));
            bookVolumes.set(volumeNumber, new BrailleBookVolume(bookId, bookVolumeNames
                    .get(volumeNumber)));
        } else {
            log.debug("getting book volume " + bookVolumeNames.get(volumeNumber)
                    + " from cache");
        }
        currentBookVolume = volumeNumber;

        /*
         * internal numbers start at zero
         */
        try {
            // Zero-based page n becomes setPage(n + 1).
            setPage(pageNumber + 1);
        } catch (DTBPositionException dcpex) {
            /*
             * something went wrong, back out
             */
            log.error("Unable to set the page position, error:" + dcpex.getMessage(), dcpex);
            currentBookVolume = saveVolumeNumber;
            // no need to restore page number
            throw dcpex;
        }
        try {
            // Zero-based line n becomes setLine(n + 1), checked against the page just selected.
            setLine(lineNumber + 1);
        } catch (DTBPositionException dcpex) {
            /*
             * something went wrong, back out
             */
            log.error("Unable to set the line position, error:" + dcpex.getMessage(), dcpex);
            currentBookVolume = saveVolumeNumber;
            // Restores the original volume's page at its first line, since setPage resets the
            // line.
            setPage(savePageNumber);
            // no need to restore line number
            throw dcpex;
        }
        log.debug("successfully set the braille book reading position.");

    }

    /**
     * setBrailleReadingPositionEndOfBook()
     * Moves to the last line of the last volume.
     * 
     * @throws DTBFileNotFoundException
     * @throws DTBFileReadException
     * @throws DTBInvalidBookVolumeException
     */
    public void setBrailleReadingPositionEndOfBook() throws DTBFileNotFoundException,
            DTBFileReadException, DTBInvalidBookVolumeException {

        // Never negative, because the constructor guarantees at least one volume name.
        int lastBookVolume = bookVolumes.size() - 1;
        if (bookVolumes.get(lastBookVolume) == null) {
            log.debug("loading book volume " + bookVolumeNames.get(lastBookVolume));
            bookVolumes.set(lastBookVolume, new BrailleBookVolume(bookId, bookVolumeNames
                    .get(lastBookVolume)));
        } else {
            log.debug("getting book volume " + bookVolumeNames.get(lastBookVolume)
                    + " from cache");
        }
        currentBookVolume = lastBookVolume;
        // Runs on the volume just made current, moving to the last line of its last page.
        endOfBookVolume();

    }

    /**
     * getCurrentVolumeNumber()
     * 
     * @return the current volume number, zero-based
     */
    public int getCurrentVolumeNumber() {
        return currentBookVolume;
    }

    /**
     * getVolumeNames()
     */
    private void getVolumeNames() {
        BopfFile bopfFile;

        try {
            // Any exception from finding or parsing the BOPF file is swallowed below, and the
            // directory scan is used instead.
            bopfFile = new BopfFileParser().parse(AppUtils.getBopfFile(bookId));
            if (bopfFile != null) {
                java.util.List<String> names = bopfFile.getSpineItems();
                Iterator<String> iterator = names.iterator();
                boolean foundOne = false;
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    String fullPath;
                    File file;
                    // With content encryption the files on disk carry an extra ".en" suffix, and
                    // the stored name keeps it so that BrailleBookVolume builds the same path.
                    if (AppUtils.useContentsEncryption()) {
                        fullPath = AppUtils.getAppExternalStorageContents() + "/" + bookId + "/"
                                + name + ".en";
                        file = new File(fullPath);
                        if (file.exists() == true) {
                            // Spine items that exist but do not end in ".brf" (in any case) are
                            // skipped without ending the loop.
                            if (name.toLowerCase().endsWith(".brf")) {
                                log.debug("found book volume: " + name);
                                bookVolumeNames.add(name + ".en");
                                foundOne = true;
                            }
                        } else {
                            // One missing file abandons the whole spine list, even the names
                            // already added; they are cleared before the scan.
                            foundOne = false; // could not find, fall back to the directory scan
                            break;
                        }
                    } else {
                        fullPath = AppUtils.getAppExternalStorageRoot() + "/" + bookId + "/" + name;
                        file = new File(fullPath);
                        if (file.exists() == true) {
                            if (name.toLowerCase().endsWith(".brf")) {
                                log.debug("found book volume: " + name);
                                bookVolumeNames.add(name);
                                foundOne = true;
                            }
                        } else {
                            foundOne = false; // could not find, fall back to the directory scan
                            break;
                        }
                    }
                }
                // True only if at least one ".brf" item was added and no item was missing; an
                // empty spine or a spine without braille files falls through to the scan.
                if (foundOne) {
                    return;
                }
            }

        } catch (Exception e) {
            ;
        }

        /*
         * if opf file not found or no volumes then do it the old way...
         */
        int i;

        // Drops names left over from an abandoned spine pass.
        bookVolumeNames.clear();
        String path;
        if (AppUtils.useContentsEncryption()) {
            path = AppUtils.getAppExternalStorageContents() + "/" + bookId;
        } else {
            path = AppUtils.getAppExternalStorageRoot() + "/" + bookId;
        }

        File dir = new File(path);
        // listFiles returns null when the path is not a readable directory; the list then stays
        // empty and the constructor throws.
        File[] contents = dir.listFiles();

        if (contents == null) {
            return;
        }

        // Only regular files whose names end in ".brf.en" (encrypted) or ".brf", in any case, are
        // taken; subdirectories are ignored.
        for (i = 0; i < contents.length; i++) {
            if (contents[i].isFile()) {
                if (AppUtils.useContentsEncryption()) {
                    if (contents[i].getName().toLowerCase().endsWith(".brf.en")) {
                        log.debug("found book volume: " + contents[i].getName());
                        bookVolumeNames.add(contents[i].getName());
                    }
                } else {
                    if (contents[i].getName().toLowerCase().endsWith(".brf")) {
                        log.debug("found book volume: " + contents[i].getName());
                        bookVolumeNames.add(contents[i].getName());
                    }
                }
            } else if (contents[i].isDirectory()) {
                log.debug("skipping directory: " + contents[i].getName());
            }
        }

        // The order is plain string order, so "book10.brf" sorts before "book2.brf"; names taken
        // from the spine keep spine order instead.
        Collections.sort(bookVolumeNames);
    }

    /**
     * getBrailleBookVolumes()
     *
     * @return all volumes for this book.
     */
    public ArrayList<BrailleBookVolume> getBrailleBookVolumes() {
        // Loads every volume not yet read; a volume that fails to load stays null in the returned
        // list, and its stack trace is printed.
        for (int i = 0; i < bookVolumeNames.size(); i++) {
            if (bookVolumes.get(i) == null) {
                try {
                    bookVolumes.set(i, new BrailleBookVolume(bookId, bookVolumeNames.get(i)));
                } catch (DTBFileNotFoundException e) {
                    e.printStackTrace();
                } catch (DTBFileReadException e) {
                    e.printStackTrace();
                } catch (DTBInvalidBookVolumeException e) {
                    e.printStackTrace();
                }
            }
        }

        // Returns the internal list itself, so changes to it affect this book.
        return bookVolumes;
    }

}
