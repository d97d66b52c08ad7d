/*
 * Finds book folders in the external content folder that the bookshelf does not yet list and turns
 * them into BookshelfItem objects. getBooksNotPresentInBookshelf calls getNonBookshelfFiles, which
 * first extracts one zip and then filters the subfolders. Names already in the id list are
 * skipped, audio folders holding an .opf are renamed to the id read from it, and braille folders
 * holding a .brf are kept. Each remaining folder goes to getBookshelfItemFromFolder, which builds
 * the item from its .opf/.ppf or .brf. AppData.getReset() is checked between stages to stop early,
 * and failures raise alerts on the current activity.
 */
package gov.welbelio.nls.dtb.helper;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.BopfFile;
import gov.welbelio.nls.dtb.parser.BopfFileParser;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.parser.OpfFileParser;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class finds side-loaded books that are not yet in the bookshelf.
 */
public class BooshelfSideLoadHelper {

    private static final Log4jHelper log = Log4jHelper.getLog4JLogger("BooshelfSideLoadHelper");
    private BookshelfItem bookshelfItem;
    private File brfFile;



    /**
     * This method gets the List of BookshelfItem objects that were not present in the bookshelf but are present on the
     * phone storage.* Note: This method should be called with the 'externalContentFolderPath'
     *
     * @param externalContentFolderPath the folder path where books are located
     * @param bookIds                   existing bookids that are already present in bookshelf.
     * @param bookParentId              parent id.
     * @param brailleParentId           parent id for braille files.
     * @param magazineParentId          parent id for magazines.
     * @return list of BookshelfItem objects
     */
    public List<BookshelfItem> getBooksNotPresentInBookshelf(final String externalContentFolderPath, final List<String> bookIds, final int bookParentId, final int brailleParentId, final int magazineParentId) {
        // These are the collected results, and this list, possibly partial, is what comes back if
        // a later step throws.
        final List<BookshelfItem> finalQueryCandidate = new ArrayList<BookshelfItem>();

        // Null, not an empty list, means there is nothing to add: a null path, reset mode, or no
        // candidate folders.
        if (externalContentFolderPath == null) {
            return null;
        }

        try {

            final List<File> filesAndFolders = getNonBookshelfFiles(externalContentFolderPath, bookIds);
            if (AppData.getReset()) {
                //app goes to reset mode, no return.
                return null;
            }

            if (filesAndFolders == null || filesAndFolders.size() == 0) {
                log.debug("There are no folders or zips that are not in bookshelf.");
                return null;
            }
            log.debug("number of folders or zips that are not in bookshelf:" + filesAndFolders.size());

            BookshelfItem bookshelfItem;
            for (File file : filesAndFolders) {

                // Each entry is checked on disk again here. A null from getBookshelfItemFromFolder
                // leaves that folder out without stopping the loop.
                if (file.isDirectory()) {
                    log.debug(file.getName() + " is a directory.");
                    bookshelfItem = getBookshelfItemFromFolder(file, bookParentId, brailleParentId, magazineParentId);
                    if (bookshelfItem != null) {
                        log.debug("(1) adding book " + bookshelfItem.getBookId());
                        finalQueryCandidate.add(bookshelfItem);
                    }
                }
            }
            log.debug("number of bookshelf items are:" + finalQueryCandidate.size());

        } catch (Exception e) {

            // Any exception ends the loop. The bad-opf alert appears only when an activity is
            // current, and items gathered before the failure are still returned.
            if (AppData.getCurrentActivity() != null) {
                final String errorMessageBadZip = AppData.getCurrentActivity().getString(R.string.Failed_to_side_load_book_due_to_bad_opf_file);
                AppUtils.showTheAlert(AppData.getCurrentActivity(), errorMessageBadZip);
            }

            log.error("getUnmatchedFiles() failed as error, error:" + e.getMessage(), e);

        }

        return finalQueryCandidate;
    }


    /**
     * Decides whether an audio folder can be listed under its current name, and returns true only
     * when the folder name already equals the book id, ignoring case. Otherwise the folder is
     * renamed to the id; on success the new File goes into renamedFiles and false is returned, so
     * the listFiles filter drops the old path while getNonBookshelfFiles adds the renamed one.
     * Example: folder abc whose opf id is DB123 becomes externalContentFolderPath/DB123 and is
     * returned through renamedFiles.
     */
    private boolean handleNonBookshelfAudioFolder(final String externalContentFolderPath, final File folder, final String bookId, final List<String> bids, final List<File> renamedFiles) {

        boolean toBeAddedToBookshelf = false;
        String finalBookId = bookId;
        // A null or empty id falls back to the folder name, which then matches and is accepted as
        // it is.
        if (finalBookId == null || finalBookId.length() == 0) {
            log.debug("opf file did not have valid book id, so taking folder name.");
            finalBookId = folder.getName();
        }

        if (!finalBookId.equalsIgnoreCase(folder.getName())) {

            log.debug("folder needs to be renamed, current folderId:" + folder.getName() + ", desired folder id :" + finalBookId);
            final File renamedFolder = new File(externalContentFolderPath + File.separator + finalBookId);
            final boolean status = folder.renameTo(renamedFolder);
            log.debug("rename was successful ? " + status);

            // A failed rename drops the folder entirely, because it is neither accepted nor added
            // to renamedFiles.
            if (!status) {
                log.debug("unable to rename, so " + folder.getName() + " cannot be renamed to " + finalBookId + ", so ignoring.");
            } else {
                renamedFiles.add(renamedFolder);
            }

        } else {
            toBeAddedToBookshelf = true;  //add this to bookshelf
        }
        log.debug("toBeAddedToBookshelf:" + toBeAddedToBookshelf);
        return toBeAddedToBookshelf;
    }


    /**
     * This is the filter decision for one subfolder and is called from inside listFiles. The test
     * against bids is an exact, case-sensitive match on the folder name. A folder where
     * AppUtils.findFile locates an .opf is treated as audio and passed on for renaming. Otherwise,
     * a .brf marks braille and is accepted under its current name, and a folder with neither is
     * rejected.
     */
    private boolean handleNonBookshelfFolder(final File pathname, final String externalContentFolderPath, final List<String> bids, final List<File> renamedFiles) {

        boolean toBeAddedToBookshelf = false;
        final String fileName = pathname.getName();

        if (bids.contains(fileName)) {

            log.debug("file name " + fileName + " already exists in bookshelf, ignore it");
            toBeAddedToBookshelf = false;
        } else {

            File opfFile = AppUtils.findFile(pathname, ".opf");
            if (opfFile != null) {
                log.debug("this is an audio book/magazine directory.");

                final String currentBookId = AppUtils.getBookId(opfFile);

                toBeAddedToBookshelf = handleNonBookshelfAudioFolder(externalContentFolderPath, pathname, currentBookId, bids, renamedFiles);

            } else {

                //likely a Braille directory
                final File brfFile = AppUtils.findFile(pathname, ".brf");
                if (brfFile != null) {
                    log.debug("directory - fileName:" + fileName + " is  braille");
                    toBeAddedToBookshelf = true;
                } else {
                    log.debug("directory - fileName:" + fileName + " is not braille, ignore.");
                    toBeAddedToBookshelf = false;
                }
            }
        }

        return toBeAddedToBookshelf;
    }

    /**
     * Extracts zip files found directly in folder before the scan lists subfolders.
     */
    private void unzipAllBookZips(final File folder) {

        final File[] filesWithZip = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // The match ignores case, so Book.ZIP is accepted too.
                if (pathname.getName().toLowerCase().endsWith(".zip")) {
                    return true;
                }
                return false;
            }
        });

        if (filesWithZip != null && filesWithZip.length > 0) {

            log.debug("There are some zip files, just extract them, size:" + filesWithZip.length);

            // counter starts at 1 and is lowered only to a length of at most 1. Inside this branch
            // the length is at least 1, so exactly one zip, the first listed, is extracted per
            // call. Example: three zips give counter 1, and only filesWithZip[0] is processed.
            // File.listFiles gives no order guarantee.
            int counter = 1;
            //for now, limit to 1 zip
            if(filesWithZip.length <= 1){
                counter = filesWithZip.length;
            }

            for (int i = 0; i < counter; i++) {
                if (AppData.getReset()) {
                    //app goes to reset mode, no processing.
                    return;
                }

                boolean status = false;
                if (AppUtils.useContentsEncryption()) {
                    // Only the zip's name is passed, with a base directory chosen by the
                    // encryption setting. The scanned folder itself is not handed to unzipFile.
                    status = AppUtils.unzipFile(AppUtils.getAppExternalStorageSideload(), filesWithZip[i].getName());
                } else {
                    status = AppUtils.unzipFile(AppUtils.getAppExternalStorageRoot(), filesWithZip[i].getName());
                }

                // A failed extraction shows an alert with fixed text rather than a string
                // resource, and it does not stop the scan.
                if (!status && AppData.getCurrentActivity() != null) {
                    AppUtils.showTheAlert(AppData.getCurrentActivity(), "Failed to side-load book due to bad zip file");
                }
                log.debug("zip file " + filesWithZip[i].getName() + " unzip status:" + status);
            }
        } else {
            log.debug("There are no zip files.");
        }
    }

    /**
     * Extraction runs before listing, so folders it creates under this path can be picked up in
     * the same scan. The listFiles filter has side effects: handleNonBookshelfFolder may rename
     * folders and append to renamedFiles while the folder is being listed. Renamed folders come
     * first in the result, then folders accepted under their original names, and all entries are
     * directories.
     */
    private List<File> getNonBookshelfFiles(final String externalContentFolderPath, final List<String> bids) {

        final File folder = new File(externalContentFolderPath);
        log.debug("getNonBookshelfFiles() is called.");
        unzipAllBookZips(folder);
        // Reset can be set during extraction; returning null here makes the caller return null as
        // well.
        if (AppData.getReset()) {
            //app goes to reset mode, no processing.
            return null;
        }
        final List<File> renamedFiles = new ArrayList<File>();
        final List<File> finalFiles = new ArrayList<File>();
        final File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    return handleNonBookshelfFolder(pathname, externalContentFolderPath, bids, renamedFiles);
                }
                return false;
            }
        });

        log.debug("number of renamed files before adding:" + renamedFiles.size());
        //renamed files are added first, before the other folders.
        if (renamedFiles.size() > 0) {
            finalFiles.addAll(renamedFiles);
        }
        if (files != null && files.length > 0) {
            for (File file : files) {
                finalFiles.add(file);
            }
        }

        log.debug("filnal non bookshelf files:" + finalFiles.size());
        return finalFiles;
    }


    /**
     * Picks one marker file directly inside the folder, ignoring subfolders, and builds an item
     * whose book id is the folder name, which after renaming matches the opf id. A folder with no
     * .opf, .ppf or .brf gives an alert and null. Any exception gives a different alert and null.
     */
    private BookshelfItem getBookshelfItemFromFolder(final File folder, final int bookParentId, final int brailleParentId, final int magazineParentId) {

        BookshelfItem bookshelfItem = null;
        try {
            File intFiles[] = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {

                    if (!pathname.isDirectory()) {
                        String tempFileName = pathname.getName();
                        if (tempFileName.toLowerCase().endsWith(".opf")
                                || tempFileName.toLowerCase().endsWith(".ppf")
                                || tempFileName.toLowerCase().endsWith(".brf")) {
                            log.debug("verifying file name to check if it is a audio/braille folder, fileName:" + tempFileName);
                            return true;
                        }
                    }
                    return false;
                }
            });

            if (intFiles != null && intFiles.length > 0) {
                log.debug("found an.opf or .brf file, size:" + intFiles.length);
                File file = intFiles[0];

                // With exactly two markers and an .opf first, the second one wins. For example,
                // [book.opf, book.ppf] uses book.ppf, and [book.opf, vol1.brf] makes the item
                // braille. With one marker, or three or more, the first listed is used.
                if (intFiles.length == 2 && file.getName().toLowerCase().endsWith(".opf")) {
                    file = intFiles[1];
                }
                log.debug("file is :" + file.getName());

                final String fileName = file.getName();
                final String bookId = folder.getName();

                log.debug(" folder name is bookid - bookId:" + bookId);

                // .opf and .ppf are both parsed as OPF audio data. For .brf, a braille item is
                // built without reading the file itself.
                if (fileName.toLowerCase().endsWith(".opf") || fileName.toLowerCase().endsWith(".ppf")) {
                    log.debug("file " + fileName + " is audio type");
                    bookshelfItem = createBookshelfItemFromOpf(file, bookId, bookParentId, magazineParentId);
                } else if (fileName.toLowerCase().endsWith(".brf")) {
                    log.debug("file " + fileName + " is braille type");
                    bookshelfItem = createBookshelfItemFromBrailleFile(bookId, brailleParentId);
                }

            } else {

                if (AppData.getCurrentActivity() != null) {
                    AppUtils.showTheAlert(AppData.getCurrentActivity(), "Failed to side-load book due to bad opf file or brf file");
                }

                log.debug("folder " + folder.getName() + ", is not a book folder.");
            }

        } catch (Exception e) {

            if (AppData.getCurrentActivity() != null) {
                AppUtils.showTheAlert(AppData.getCurrentActivity(), "Failed to side-load book due to bad opf file");
            }

            log.error("verifyFolderIsBook() failed as error, error:" + e.getMessage(), e);
        }
        return bookshelfItem;
    }


    /**
     * This method creates a BookshelfItem object from an opf file.
     *
     * @param opfFile          The File Object representing the .opf file
     * @param bookId           The book Id
     * @param parentId         The parent id
     * @param magazineParentId The parent id for magazines
     * @return an object of class BookshelfItem.
     */
    private BookshelfItem createBookshelfItemFromOpf(final File opfFile, final String bookId, final int parentId, final int magazineParentId) {
        // If the parser returns null, this non-null item comes back with no fields set. Only an
        // exception makes the result null.
        BookshelfItem bookshelfItem = new BookshelfItem();
        try {

            OpfFileParser opfFileParser = new OpfFileParser();
            OpfFile opfFileData;

            // SentryFileInputStream wraps the plain stream for Sentry's file I/O instrumentation,
            // and try-with-resources closes it before the parsed data is used.
            try (final FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(opfFile), opfFile)) {
                opfFileData = opfFileParser.parse(fis);
            }
            if (opfFileData != null) {

                bookshelfItem.setFileName(opfFileData.getTitle());
                bookshelfItem.setFileAuthor(opfFileData.getAuthor());
                bookshelfItem.setFormatReadingTime(opfFileData.getFormatReadingTime());
                bookshelfItem.setBookId(bookId);
                bookshelfItem.setFileType("File");

                // With contents encryption the recorded location is the contents directory;
                // otherwise it is the storage root.
                if (AppUtils.useContentsEncryption()) {
                    bookshelfItem.setBookLocation(AppUtils.getAppExternalStorageContents());
                } else {
                    bookshelfItem.setBookLocation(AppUtils.getAppExternalStorageRoot());
                }

                bookshelfItem.setBookAvailableFlag("Y");
                bookshelfItem.setBookFormat("audio");

                //Special case to handle magazines
                final String magazineIdentifier = opfFileData.getIdentifier();

                // The OPF identifier, not the folder name, decides magazine or book, and with it
                // which parent id the item is filed under.
                if (AppUtils.isAudioMagazine(magazineIdentifier)) {
                    bookshelfItem.setBookType("magazine");
                    bookshelfItem.setFileParentId(magazineParentId);
                } else {
                    bookshelfItem.setBookType("book");
                    bookshelfItem.setFileParentId(parentId);
                }
                log.debug("*** new book id:" + bookId + ", booktype:" + bookshelfItem.getBookType());

            }
        } catch (Exception e) {

            if (AppData.getCurrentActivity() != null) {
                AppUtils.showTheAlert(AppData.getCurrentActivity(), "Failed to side-load book due to bad opf file");
            }

            log.error("unable to create bookshelf item, error:" + e.getMessage(), e);
            bookshelfItem = null;
        }
        return bookshelfItem;
    }

    /**
     * This method creates a BookshelfItem object for a Braille book folder.
     *
     * @param name     The book id, which is also the folder name
     * @param parentId    The parent id
     * @return an object of class BookshelfItem.
     */
    private BookshelfItem createBookshelfItemFromBrailleFile(final String name, final int parentId) {
        // The folder name serves as both the id and a provisional title, which a .bopf can later
        // replace.
        BookshelfItem bookshelfItem = new BookshelfItem();
        try {
            //since there will not be any cataloging data available for braille versions.
            bookshelfItem.setFileName(name);

            bookshelfItem.setBookId(name);
            bookshelfItem.setFileParentId(parentId);
            bookshelfItem.setFileType("File");

            if (AppUtils.useContentsEncryption()) {
                bookshelfItem.setBookLocation(AppUtils.getAppExternalStorageContents());
            } else {
                bookshelfItem.setBookLocation(AppUtils.getAppExternalStorageRoot());
            }

            bookshelfItem.setBookAvailableFlag("Y");
            bookshelfItem.setBookFormat("braille");
            bookshelfItem.setBookType("book");

            // If AppUtils finds a .bopf for this name, it supplies the title, the author and a
            // volume count equal to the number of spine items; for example, five spine items give
            // 5. If the parser returns null, the defaults above remain and brailleVolumes stays
            // unset.
            final File bopfFile = AppUtils.findFile(name, ".bopf");
            if (bopfFile != null) {
                BopfFileParser bopfFileParser = new BopfFileParser();
                BopfFile bopfFileData = bopfFileParser.parse(AppUtils.getBopfFile(name));
                if (bopfFileData != null) {
                    bookshelfItem.setFileName(bopfFileData.getTitle());
                    bookshelfItem.setFileAuthor(bopfFileData.getAuthor());
                    bookshelfItem.setBrailleVolumes(String.valueOf(bopfFileData.getSpineItems().size()));
                }
            } else {
                //Count the .brf files, one per volume.
                String appFolderPath = null;
                // Without a .bopf, volumes are counted as regular files ending in .brf, ignoring
                // case. The count looks under the sideload directory when encryption is on and
                // under the storage root otherwise; three such files give 3.
                if (AppUtils.useContentsEncryption()) {
                    appFolderPath = AppUtils.getAppExternalStorageSideload() + "/" + name;
                } else {
                    appFolderPath = AppUtils.getAppExternalStorageRoot() + "/" + name;
                }
                File appFolder = new File(appFolderPath);
                // listFiles returns null when the folder is missing or unreadable. The loop then
                // throws, and the catch below returns null instead of an item.
                File[] fileList = appFolder.listFiles();
                int numberOfBrfFiles = 0;
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isFile()
                            && fileList[i].getName().toLowerCase().endsWith(".brf")) {
                        numberOfBrfFiles += 1;
                    }
                }
                //Set the number of files.
                bookshelfItem.setBrailleVolumes(String.valueOf(numberOfBrfFiles));
            }
        } catch (Exception e) {
            // Failures on this braille path are only logged, with no alert to the user.
            log.error("unable to create bookshelf item, error:" + e.getMessage(), e);
            bookshelfItem = null;
        }
        return bookshelfItem;
    }

}
