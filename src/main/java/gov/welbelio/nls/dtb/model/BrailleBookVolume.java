package gov.welbelio.nls.dtb.model;

import gov.welbelio.nls.dtb.exception.DTBFileNotFoundException;
import gov.welbelio.nls.dtb.exception.DTBFileReadException;
import gov.welbelio.nls.dtb.exception.DTBInvalidBookVolumeException;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;

import io.sentry.instrumentation.file.SentryFileReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * This class represents a volume of a Braille Book.
 * 
 */
public class BrailleBookVolume {

    /**
     * The logger object.
     */
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    /** the member variables **/
    private String bookId;
    /**
     * This is also the file name under the book directory, and it includes the ".en" suffix when
     * contents encryption is on.
     */
    private String volumeName;

    private ArrayList<BraillePage> pages;

    private String fullPath; // the full path to the file for reading

    /**
     * Set by remapChars; isContentValid uses it to choose which character range is legal.
     */
    private boolean isConverted; // true once the characters have been remapped

    /**
     * Both are zero-based internally; the public getters and setters use one-based numbers.
     */
    private int currentPageNumber;
    private int currentLineNumber;

    /**
     * @param bookId
     * @param volumeName
     * @throws DTBFileNotFoundException
     * @throws DTBFileReadException
     * @throws DTBInvalidBookVolumeException
     */
    public BrailleBookVolume(String bookId, String volumeName) throws DTBFileNotFoundException,
            DTBFileReadException, DTBInvalidBookVolumeException {

        this.bookId = bookId;
        this.volumeName = volumeName;

        pages = new ArrayList<BraillePage>(4);
        if (AppUtils.useContentsEncryption()) {
            fullPath = AppUtils.getAppExternalStorageContents() + "/" + bookId + "/" + volumeName;
        } else {
            fullPath = AppUtils.getAppExternalStorageRoot() + "/" + bookId + "/" + volumeName;
        }

        isConverted = false;
        // Reading must come before remapping, since remapChars rewrites the lines read here.
        read(); // reads and parses the file, etc.
        remapChars();

        // A leading form feed, or an empty file, leaves page 0 without lines.
        if (pages.size() > 0 && pages.get(0).getLines().size() == 0) {
            pages.remove(0);
        }
        if (pages.size() == 0) {
            log.error("book volume has no pages!");
            throw new DTBInvalidBookVolumeException("book volume has no pages");
        }

        currentPageNumber = 0; // start with first page
        currentLineNumber = 0; // start with first line
    }

    public String getBookId() {
        return bookId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public ArrayList<BraillePage> getPages() {
        return pages;
    }

    public void beginningOfBookVolume() {
        currentPageNumber = 0;
        currentLineNumber = 0;
    }

    public void endOfBookVolume() {
        currentPageNumber = pages.size() - 1;
        currentLineNumber = pages.get(currentPageNumber).getLines().size() - 1;
    }

    // returns the contents of the current position or error if out of range
    public String getCurrentLine() throws DTBPositionException {
        if (currentPageNumber < pages.size()) {
            BraillePage page = pages.get(currentPageNumber);
            if (currentLineNumber < page.getLines().size()) {
                return page.getLines().get(currentLineNumber).getLine();
            } else {
                throw new DTBPositionException("no such line at current position");
            }
        } else {
            throw new DTBPositionException("no such page at current position");
        }
    }

    /**
     * getCurrentPageLines()
     *
     * @return the lines of the current page
     * @throws DTBPositionException
     */
    public ArrayList<BrailleLine> getCurrentPageLines() throws DTBPositionException {
        if (currentPageNumber < pages.size()) {
            return pages.get(currentPageNumber).getLines();
        } else {
            throw new DTBPositionException("no such page at current position");
        }
    }

    /**
     * nextLine()
     * 
     * @return TRUE if at end of book otherwise FALSE
     */
    public boolean nextLine() throws DTBPositionException {
        BraillePage page;

        // will throw an exception if no line at current position
        getCurrentLine();

        page = pages.get(currentPageNumber);

        // Returns true at the last line of the last page, without moving.
        if (currentLineNumber + 1 < page.getLines().size()) {
            // there is a next line on current page
            currentLineNumber++;
            return false; // not at end

        } else if (currentPageNumber + 1 < pages.size()) {
            // there is a next page
            currentPageNumber++;
            currentLineNumber = 0;
            return false; // not at end

        }
        /*
         * there is no next page or next line.
         */
        return true;
    }

    /**
     * previousLine()
     * 
     * @return true if at start of book otherwise false
     */
    public boolean previousLine() throws DTBPositionException {
        BraillePage page;

        // will throw an exception if no line at current position
        getCurrentLine();

        // check for previous line
        if (currentLineNumber > 0) {
            currentLineNumber--;
            return false;
        }

        // beginning of the page
        // check for previous page
        else if (currentPageNumber > 0) {
            currentPageNumber--;
            page = pages.get(currentPageNumber);
            currentLineNumber = page.getLines().size() - 1;
            return false; // not at start
        }

        else {
            // if we are here, we are at the start of the book
            return true;
        }
    }

    /**
     * nextPage()
     * 
     * @return true if at last page otherwise false
     */
    public boolean nextPage() throws DTBPositionException {
        // will throw an exception if no line at current position
        getCurrentLine();

        if (currentPageNumber + 1 < pages.size()) {
            // there is a next page on the current book volume
            currentPageNumber++;
            currentLineNumber = 0;
            return false; // not at end

        } else {
            return true;
        }
    }

    /**
     * previousPage()
     * 
     * @return true if at the first page of book volume otherwise false
     */
    public boolean previousPage() throws DTBPositionException {
        // will throw an exception if no line at current position
        getCurrentLine();

        if (currentPageNumber > 0) {
            // there is a previous page on current book volume
            currentPageNumber--;
            // Lands on the first line of the previous page, not its last.
            currentLineNumber = 0;
            return false; // not at beginning
        } else {
            return true;
        }
    }

    /**
     * setPage()
     *
     * @param pageNumber
     * @throws DTBPositionException
     */
    public void setPage(int pageNumber) throws DTBPositionException {
        // we need to know if there is a line at current position first
        getCurrentLine(); // throws a DTBPositionException if there are no lines, etc.

        // pageNumber is one-based, so the valid range is 1 to pages.size(). With 3 pages,
        // setPage(3) selects index 2 and setPage(0) throws.
        if (pageNumber < 1 || pageNumber > pages.size()) {
            throw new DTBPositionException("page out of range"); // throw a DTBPositionException
        }

        /*
         * looks good, set it
         */
        currentPageNumber = pageNumber - 1;
        // The line resets to the first line so it stays valid on the new page, whose line count
        // may be smaller.
        currentLineNumber = 0;
    }

    /**
     * setLine()
     *
     * @param lineNumber
     * @throws DTBPositionException
     */
    public void setLine(int lineNumber) throws DTBPositionException {
        // we need to know if there is a line at current position first
        getCurrentLine(); // throws a DTBPositionException if there are no lines, etc.

        // The range is checked against the current page, so set the page first when changing both.
        if (lineNumber < 1 || lineNumber > (pages.get(currentPageNumber).getLines().size())) {
            throw new DTBPositionException("line out of range"); // throw a DTBPositionException
        }

        /*
         * looks good, set it
         */
        currentLineNumber = lineNumber - 1;
    }

    public int getCurrentPageNumber() throws DTBPositionException {
        getCurrentLine(); // throws a DTBPositionException if there are no lines, etc.

        return currentPageNumber + 1; // offset to non-zero base
    }

    public int getCurrentLineNumber() throws DTBPositionException {
        getCurrentLine(); // throws a DTBPositionException if there are no lines, etc.

        return currentLineNumber + 1; // offset to non-zero base
    }

    /**
     * search(String searchText)
     * Text comparisons are not case sensitive
     *
     * @param searchText
     * @return true if found, otherwise false
     * @throws DTBPositionException
     */
    public boolean search(String searchText) throws DTBPositionException {
        BraillePage page;
        int numberLines;
        String line;
        int saveCurrentPage;
        int saveCurrentLine;

        // will throw an exception if no line at current position
        getCurrentLine();

        // save current position, in case the move fails
        saveCurrentPage = currentPageNumber;
        saveCurrentLine = currentLineNumber;

        // The search begins at the line after the current one. nextLine moves the position, which
        // is why it was saved above. At the last line it returns true without moving, and the
        // forward pass is skipped.
        boolean bAtEnd = nextLine();
        if (!bAtEnd) {
            for (int i = currentPageNumber; i < pages.size(); i++) {
                page = pages.get(i);
                numberLines = page.getLines().size();
                // Only the first page scanned starts part way down, at the line nextLine moved to.
                for (int j = (i == currentPageNumber ? currentLineNumber : 0); j < numberLines; j++) {
                    line = page.getLines().get(j).getLine();
                    log.debug("comparing search term <" + searchText + "> to <" + line
                            + "> at page " + i + ", line " + j);
                    // Matching is a case-insensitive substring test using US-locale lowercasing.
                    // An empty search text matches the first line tried.
                    if (line.toLowerCase(Locale.US).contains(
                                                             searchText.toLowerCase(Locale.US))) {
                        log.debug("match on page " + i + ", line " + j);
                        currentPageNumber = i;
                        currentLineNumber = j;
                        return true;
                    }
                }
            }
        }
        log.debug("wrapping around");
        // ok, it wasn't on this page or later pages
        // try earlier pages including the current one
        for (int i = 0; i <= saveCurrentPage; i++) {
            page = pages.get(i);
            numberLines = page.getLines().size();
            for (int j = 0; j <= (i == saveCurrentPage ? saveCurrentLine : numberLines - 1); j++) {
                line = page.getLines().get(j).getLine();
                log.debug("comparing search term <" + searchText + "> to <" + line
                        + "> at page " + i + ", line " + j);
                if (line.toLowerCase(Locale.US).contains(
                                                         searchText.toLowerCase(Locale.US))) {
                    log.debug("match on page " + i + ", line " + j);
                    currentPageNumber = i;
                    currentLineNumber = j;
                    return true;
                }
            }
        }

        // still no match? but just to be safe, put back page/line number
        currentPageNumber = saveCurrentPage;
        currentLineNumber = saveCurrentLine;
        return false;
    }

    /**
     * read()
     * the method reads and parses the specified book volume.
     * 
     * @throws DTBFileNotFoundException
     * @throws DTBFileReadException
     */
    private void read() throws DTBFileNotFoundException, DTBFileReadException {
        BraillePage page;

        BufferedReader reader;
        String line;

        // Page 0 exists before any input is read, so an empty file leaves it with no lines.
        page = new BraillePage(); // start of page 0
        pages.add(page);
        ArrayList<BrailleLine> lines = page.getLines();

        try {
            if (AppUtils.useContentsEncryption()) {
                byte[] b = AppUtils.DecryptBytes(fullPath);
                // new String(byte[]) decodes with the platform default charset.
                String decrypted = new String(b);

                StringReader sr = new StringReader(decrypted);
                reader = new BufferedReader(sr);
            } else {
                reader = new BufferedReader(new SentryFileReader(fullPath));
            }
            try {
                while (true) {
                    // readLine strips line terminators, so carriage returns and line feeds never
                    // reach the stored lines. Form feeds stay in and are split out here.
                    if ((line = reader.readLine()) == null) {
                        // end of file
                        break;
                    } else {
                        // does this line contain form feeds?
                        String[] items = line.split("\f", -1);
                        // With a limit of -1 split keeps trailing empty strings, so a line ending
                        // in a form feed starts a new page, which holds one empty line.
                        if (items.length == 0) {
                            // all we found was one or more form feeds!
                            page = new BraillePage();
                            pages.add(page);
                            lines = page.getLines();
                            lines.add(new BrailleLine(""));
                            continue;
                        }
                        if (items.length == 1) {
                            // there were no form feeds! whew!
                            lines.add(new BrailleLine(line));
                            continue;
                        }
                        // For example, "ab\fcd\fef" splits into "ab", "cd" and "ef": "ab" ends the
                        // current page, and "cd" and "ef" each start a new page. A leading form
                        // feed gives an empty first item, which is dropped.
                        if (items[0].length() > 0) {
                            lines.add(new BrailleLine(items[0])); // add text prior to the
                            // first form feed
                        }
                        for (int i = 1; i < items.length; i++) {
                            // add the lines for each remaining page
                            page = new BraillePage();
                            pages.add(page);
                            lines = page.getLines();
                            lines.add(new BrailleLine(items[i]));
                        }
                    }
                }
            } catch (IOException ioex) {
                log.error("read(): exception while reading file", ioex);
                throw new DTBFileReadException("exception while reading file: "
                        + ioex.getMessage());
            } finally {
                try {
                    // Runs after both normal and failed reads. A close error is ignored so it
                    // cannot replace the read result or the original exception.
                    reader.close();
                } catch (IOException e) {
                    ; // ignore this
                }
            }
        } catch (FileNotFoundException fex) {
            log.error("read(): file <" + fullPath + "> not found");
            throw new DTBFileNotFoundException("file <" + fullPath + "> not found");
        }
    }

    /**
     * remapChars(): shifts characters 0x40-0x5E up by 0x20
     */
    private void remapChars() {
        StringBuffer sb;
        int ichar;

        for (BraillePage page : pages) {
            for (BrailleLine line : page.getLines()) {
                sb = new StringBuffer(line.getLine());
                for (int i = 0; i < sb.length(); i++) {
                    ichar = sb.charAt(i);
                    // Codes 64 to 94 become 96 to 126. For example, 'A' (65) becomes 'a' (97) and
                    // '@' (64) becomes '`' (96). Code 95 ('_') is left unchanged.
                    if (ichar >= 64 && ichar < 95) {
                        ichar = ichar + 32;
                        sb.setCharAt(i, (char) ichar);
                    }
                }
                line.setLine(sb.toString());
            }
        }
        isConverted = true;
    }

    private boolean isContentValid() {
        boolean bAllIsWell = true;
        int pageNbr = 1;

        for (BraillePage page : pages) {
            ArrayList<BrailleLine> lines = page.getLines();
            // A page over 25 lines is only logged and makes the result false; nothing is changed.
            if (lines.size() > 25) {
                log.error("isContentValid(): warning, page " + pageNbr + " has " + lines.size()
                        + " lines (>25)");
                bAllIsWell = false;
            }
            int lineNbr = 1;
            for (BrailleLine line : lines) {
                String text = line.getLine();
                for (int j = 0; j < text.length(); j++) {
                    int ichar = text.charAt(j);
                    // After remapping, codes 64 to 94 no longer occur, so the legal printable
                    // ranges are 32 to 63 and 95 to 127. Before remapping the legal range is 32 to
                    // 95.
                    if (isConverted) {
                        if (ichar == '\r' // legal new line character -- carriage return
                                || ichar == '\n' // legal new line character -- line feed
                                || ichar == '\f' // legal new page character -- form feed
                                || ichar >= ' ' && ichar < '@' // standard braille characters
                                || ichar >= '_' && ichar <= '\u007f') { // standard braille characters
                            continue;
                        }
                    } else {
                        if (ichar == '\r' // legal new line character -- carriage return
                                || ichar == '\n' // legal new line character -- line feed
                                || ichar == '\f' // legal new page character -- form feed
                                || ichar >= ' ' && ichar <= '_') { // standard braille characters
                            continue;
                        }
                    }
                    // if we are here, found a bad character
                    bAllIsWell = false;
                    String hex = Integer.toHexString(ichar);
                    log.debug("isContentValid(): warning found unexpected char 0x" + hex
                            + " on line " + lineNbr + " of page " + pageNbr);
                }
                lineNbr++;
            }
            pageNbr++;
        }
        return bAllIsWell;
    }

    /**
     * debugVolume()
     */
    private void debugVolume() {
        int pageNbr = 1;

        log.debug("BrailleBookVolume() has " + pages.size() + " page(s)");

        for (BraillePage page : pages) {
            log.debug("*** page " + pageNbr);
            log.debug(" lines: " + page.getLines().size());
            for (BrailleLine line : page.getLines()) {
                log.debug("<" + line.getLine() + ">");
            }
            pageNbr++;
        }
    }

} // end of BrailleBookVolume class
