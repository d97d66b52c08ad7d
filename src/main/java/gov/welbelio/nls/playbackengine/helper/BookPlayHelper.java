/*
 * Loads one digital talking book from a folder and answers navigation queries for it. It parses
 * the OPF package, the AO and PPF files when the book is protected, the SMIL timing files and the
 * NCX navigation. The constructor must run these steps in order. The OPF comes first because it
 * says whether the book is protected and names the AO file. The AO text key and the PPF come next,
 * and SMIL then NCX use them. Queries turn a reading position (audio file name plus millisecond
 * offset) into a SMIL id, and then into a nav point, page, phrase or bookmark, through the shared
 * smilFile and ncxFile fields. When AppUtils.useContentsEncryption() holds, each file is decrypted
 * before parsing, and the temporary ".de" copies of SMIL and NCX files are deleted afterwards.
 */
package gov.welbelio.nls.playbackengine.helper;

import android.content.Context;

import gov.welbelio.nls.playbackengine.PlaybackEngine;
import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.exception.DTBErrorCode;
import gov.welbelio.nls.playbackengine.exception.DTBRuntimeException;
import gov.welbelio.nls.playbackengine.model.AOFile;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavElement;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.NavPage;
import gov.welbelio.nls.playbackengine.model.NavPoint;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.model.PpfFile;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.model.SmilFile;
import gov.welbelio.nls.playbackengine.parser.AOFileParser;
import gov.welbelio.nls.playbackengine.parser.NcxFileParser;
import gov.welbelio.nls.playbackengine.parser.OpfFileParser;
import gov.welbelio.nls.playbackengine.parser.PpfFileParser;
import gov.welbelio.nls.playbackengine.parser.SmilFileParser;
import gov.welbelio.nls.playbackengine.service.BookmarkService;
import gov.welbelio.nls.playbackengine.util.AppUtils;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One instance serves a single book: the book id and facade flag fixed in the constructor go into
 * every bookmark it creates and every bookmark query it makes.
 */
public class BookPlayHelper {

	/**
	 * Joins the book folder path with file names taken from the OPF or PPF.
	 */
	static final String FILE_SEPARATOR = File.separator;

	private static final String TAG = "BkPlHelper";
	private static final boolean DBG = false;
	Context mContext;
	/**
	 * Set only for a protected book whose AO file parsed with a non-blank key name; it then
	 * supplies spine items, the NCX name and the total time in place of opfFile.
	 */
	PpfFile ppfFile;
	OpfFile opfFile;
	NcxFile ncxFile;
	SmilFile smilFile;
	/**
	 * Holds the text AES key, used when parsing SMIL and NCX in protected books, and the audio AES
	 * key exposed by getAudioAESKey.
	 */
	AOFile aoFile;
	/**
	 * Stays null unless the constructor is given includeBookMarks true; next and previous bookmark
	 * lookups call it directly.
	 */
	BookmarkHelper mBookmarkHelper;
	String mBookId;
	/**
	 * Copied from the OPF facade flag after the protection block has run, then stamped on each
	 * bookmark and passed to each bookmark query.
	 */
	boolean mIsFacadeBook;

	/**
	 * Read from the app's assets by getUtteranceFile, not from the book folder.
	 */
	static final String UTTERANCE_FILE_NAME = "nav-class-utterance.xml";

	public BookPlayHelper(Context context, String bookId, String bookPath, PrivateKey privateKey, String moduleName,
						  Boolean includeBookMarks, Boolean loadFacade) {
		// Fields start cleared, and each parse step below fills one of them.
		ppfFile = null;
		opfFile = null;
		ncxFile = null;
		smilFile = null;
		aoFile = null;
		mBookmarkHelper = null;
		mBookId = null;
		mIsFacadeBook = false;

		mContext = context;
		try {
			// Must run first: isBookProtected, the AO file name, and (for unprotected books) the
			// spine items and NCX name all come from the parsed OPF.
			parseOpfFile(bookPath);
			// For a protected book with a full load requested, the AO file is decrypted with the
			// private key and module name, and the PPF is parsed only if that succeeds. Example:
			// loadFacade false and a blank AO key name gives failed = true, so the OPF switches to
			// facade mode and ppfFile stays null.
			if (opfFile.isBookProtected()) {
				boolean failed = false;
				// loadFacade and includeBookMarks are boxed Booleans. A null one throws
				// NullPointerException on unboxing, which the catch below turns into the generic
				// RuntimeException.
				if (!loadFacade) {
					if (parseAOFile(bookPath, privateKey, moduleName)) {
						parsePpfFile(bookPath);
					} else {
						failed = true;
					}
				}
				if (loadFacade || failed) {
					opfFile.setIsFacadeBookMode(true);
				}
			}

			// With no bookId given, the OPF identifier is used with a leading "US-NLS-" stripped,
			// e.g. "US-NLS-DB12345" becomes "DB12345"; other identifiers are kept as they are.
			if (bookId == null) {
				mBookId = opfFile.getIdentifier();
				if (mBookId.startsWith("US-NLS-")) {
					mBookId = mBookId.substring("US-NLS-".length());
				}
			} else {
				mBookId = bookId; // If assigned, use provided bookId for bookId
			}
			// Read only after the protection block, so facade mode switched on above is what gets
			// recorded.
			mIsFacadeBook = opfFile.getIsFacadeBookMode();
			// SMIL is parsed before NCX, and both use the AO text key when the book is protected.
			parseSmilFiles(bookPath);
			parseNcxFile(bookPath);

			// Returning here skips the nested SMIL map hand-off, the bookmark helper and the start
			// and end system bookmarks.
			if (!includeBookMarks) {
				return;
			}
			// The NCX receives the SMIL nesting map before any bookmark is created, because
			// bookmark titles are looked up through ncxFile.
			ncxFile.setNestedSmilParentMap(smilFile.getNestedSmilParentMap());
			mBookmarkHelper = new BookmarkHelper(mBookId, mIsFacadeBook, mContext);
			createStartAndEndingBookmarks();
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error occurred while initializing book:" + mBookId, e);
			throw new RuntimeException("Unable to initialize the book");
		}
	}


	/**
	 * Get the entire list of audio files in the book
	 *
	 * @return ArrayList of audio files in the book
	 */

	public ArrayList<AudioFile> getAllAudioFiles() {
		// Flattens the per-SMIL-id audio lists into one list, in the value order of the map that
		// SmilFile returns. Gives an empty list when SMIL parsing never produced a smilFile.
		ArrayList<AudioFile> audioFiles = new ArrayList<>();
		if (smilFile != null) {
			Collection<List<AudioFile>> lists = smilFile.getSmilFileNameWithIdBasedAudioFiles().values();
			for (List<AudioFile> list : lists) {
				audioFiles.addAll(list);
			}
		}

		return audioFiles;
	}

	public NcxFile getNavigableBook() {
		return ncxFile;
	}

	/**
	 * The order of the result is fixed: bookmark, then page (only if the NCX has pages), then
	 * phrase, then the NCX's own level labels. Example: a book with pages and two heading labels
	 * yields five levels.
	 */
	public List<NavLevel> getJumpByLevels(ReadingPos readingPos) {
		List<NavLevel> result = new ArrayList<>();
		NavLevel bookMarkLevel = new NavLevel();
		bookMarkLevel.setLevelType(LevelTypeEnum.BOOKMARK);
		bookMarkLevel.setLevelName(LevelTypeEnum.BOOKMARK.getCode());
		result.add(bookMarkLevel);

		if (ncxFile != null && ncxFile.checkIfNavPagesExist()) {
			NavLevel page = new NavLevel();
			page.setLevelType(LevelTypeEnum.PAGE);
			page.setLevelName(LevelTypeEnum.PAGE.getCode());
			result.add(page);
		}

		NavLevel phraseLevel = new NavLevel();
		phraseLevel.setLevelType(LevelTypeEnum.PHRASE);
		phraseLevel.setLevelName(LevelTypeEnum.PHRASE.getCode());
		result.add(phraseLevel);
		if (ncxFile != null && ncxFile.getNavLevelLabels() != null) {
			result.addAll(ncxFile.getNavLevelLabels());
		}
		return result;
	}

	/**
	 * Dispatches on the level's code string. Book level and bookmark level both give the nav point
	 * found by walking back through SMIL ids. Page gives the nearest page at or before the
	 * position, and phrase builds a complete holder. Any other level type leaves everything null,
	 * so createNavHolder returns null.
	 */
	public NavHolder getCurrentReadingNavElement(NavLevel navLevel, ReadingPos readingPos) {
		NavPoint currentNavPoint = null;
		NavPage currentNavPage = null;
		NavHolder currentSmilNavHolder = null;

		if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.BOOKLEVEL.getCode())) {
			currentNavPoint = getReadingLevelNavPoint(readingPos);
		} else if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.BOOKMARK.getCode())) {
			currentNavPoint = getReadingLevelNavPoint(readingPos);
		} else if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.PAGE.getCode())) {
			currentNavPage = getReadingLevelNavPage(readingPos);
		} else if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.PHRASE.getCode())) {
			currentSmilNavHolder = getReadingLevelSmilBasedNavHolder(readingPos);
		}
		// The phrase holder already carries its audio and nav element; the other levels are
		// wrapped here together with their SMIL audio files.
		if (currentSmilNavHolder != null) {
			// We do nothing with this result as it is set within method
		} else {
			currentSmilNavHolder = createNavHolder(currentNavPoint, currentNavPage);
		}
		return currentSmilNavHolder;
	}

	/**
	 * Same dispatch as getCurrentReadingNavElement, except that book level resolves the nav point
	 * to the requested depth instead of the depth where reading happens.
	 */
	public NavHolder getCurrentReadingNavElementAtTheRequestedLevel(NavLevel navLevel, ReadingPos readingPos) {
		NavPoint currentNavPoint = null;
		NavPage currentNavPage = null;
		NavHolder currentSmilNavHolder = null;
		if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.BOOKLEVEL.getCode())) {
			currentNavPoint = getCurrentReadingNavPointAtTheRequestedLevel(navLevel, readingPos);
		} else if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.BOOKMARK.getCode())) {
			currentNavPoint = getReadingLevelNavPoint(readingPos);
		} else if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.PAGE.getCode())) {
			currentNavPage = getReadingLevelNavPage(readingPos);
		} else if (navLevel.getLevelType().getCode().equals(LevelTypeEnum.PHRASE.getCode())) {
			currentSmilNavHolder = getReadingLevelSmilBasedNavHolder(readingPos);
		}
		if (currentSmilNavHolder != null) {
			// We do nothing with this result as it is set within method
		} else {
			currentSmilNavHolder = createNavHolder(currentNavPoint, currentNavPage);
		}
		return currentSmilNavHolder;
	}

	/**
	 * Records the current position as a user bookmark. Its nav title is the text of the nearest
	 * preceding nav point, or a single space when none is found. Returns whatever id
	 * BookmarkService.create gives back.
	 */
	public String createBookmark(ReadingPos readingPos, boolean writeToFile, boolean writeToRemote) {
		BookmarkService bookmarkService = BookmarkService.getInstance(mContext);
		// The SMIL id ties the bookmark to a phrase, so it can later be mapped back to nav
		// structures.
		String smilFileNameWithId = smilFile.getSmilFileNameWithId(readingPos);
		Bookmark bookmark = new Bookmark();
		bookmark.setAudioFileName(readingPos.getFilename());
		bookmark.setBookID(mBookId);
		bookmark.setFacadeBook(mIsFacadeBook);
		bookmark.setPositionMS(readingPos.getPositionMS());
		bookmark.setSmilFileNameWithId(smilFileNameWithId);
		bookmark.setAbsolutePositionMS(readingPos.getAbsolutePositionMS());
		NavPoint navPoint = getReadingLevelNavPoint(readingPos);
		if (navPoint != null) {
			bookmark.setNavTitle(navPoint.getNavText());
		} else {
			bookmark.setNavTitle(" ");
		}
		String id = bookmarkService.create(bookmark, writeToFile, writeToRemote);
		return id;
	}

	/**
	 * Adds a system bookmark at the start offset of the book's first audio clip. Nothing is
	 * created when the SMIL data has no first clip.
	 */
	private void createFirstBookmark(AudioFile audioFile) {
		if (audioFile == null) {
			return;
		}
		BookmarkService bookmarkService = BookmarkService.getInstance(mContext);
		Bookmark bookmark = new Bookmark();
		bookmark.setAudioFileName(audioFile.getFilename());
		bookmark.setBookID(mBookId);
		bookmark.setFacadeBook(mIsFacadeBook);
		bookmark.setPositionMS(audioFile.getStartMS());
		bookmark.setSmilFileNameWithId(audioFile.getSmilRefId());
		bookmark.setAbsolutePositionMS(audioFile.getAbsolutePos());

		NavPoint navPoint = getReadingLevelNavPoint(new ReadingPos(audioFile));
		if (navPoint != null) {
			bookmark.setNavTitle(navPoint.getNavText());
		} else {
			bookmark.setNavTitle(" ");
		}
		bookmarkService.createSystemBookmark(bookmark);
	}

	/**
	 * Adds a system bookmark at the end offset of the last clip. Its absolute position is the
	 * whole book's total time, from the PPF when protected and from the OPF otherwise.
	 */
	private void createLastBookmark(AudioFile audioFile) {

		if (audioFile == null) {
			return;
		}
		BookmarkService bookmarkService = BookmarkService.getInstance(mContext);
		Bookmark bookmark = new Bookmark();
		bookmark.setAudioFileName(audioFile.getFilename());
		bookmark.setBookID(mBookId);
		bookmark.setFacadeBook(mIsFacadeBook);
		bookmark.setPositionMS(audioFile.getEndMS());

		bookmark.setSmilFileNameWithId(audioFile.getSmilRefId());

		if (opfFile.isBookProtected()) {
			bookmark.setAbsolutePositionMS(ppfFile.getTotalTimeInMS());
		} else {
			bookmark.setAbsolutePositionMS(opfFile.getTotalTimeInMS());
		}
		// The nav title comes from the ReadingPos built from this audio file.
		NavPoint navPoint = getReadingLevelNavPoint(new ReadingPos(audioFile));
		if (navPoint != null) {
			bookmark.setNavTitle(navPoint.getNavText());
		} else {
			bookmark.setNavTitle(" ");
		}
		bookmarkService.createSystemBookmark(bookmark);
	}

	public List<Bookmark> getBookmarks() {
		BookmarkService bookmarkService = BookmarkService.getInstance(mContext);
		return bookmarkService.getBookmarks(mBookId, mIsFacadeBook);
	}

	/**
	 * Gets the next nav point within the Nav level requested
	 * If the nav level is set to book level, then it will use depth level of the
	 * element. If set to bookmark, then it will use user generated bookmark
	 * information to get next bookmark. If set to phrase level, then it will use
	 * the smil data to get the sibling phrase. If set to Page, then it will use
	 * the page information to get the sibling page element.
	 */
	public NavHolder getNextNavElement(NavLevel navLevel, ReadingPos readingPos) {
		// Exceptions are logged and null is returned, so a caller sees a failure the same way as
		// reaching the end at that level. The level is compared by enum identity here, while the
		// getCurrent methods compare code strings.
		NavHolder result = null;

		try {
			if (navLevel.getLevelType().equals(LevelTypeEnum.BOOKLEVEL)) {
				result = getNextNavPoint(navLevel, readingPos);
			} else if (navLevel.getLevelType().equals(LevelTypeEnum.BOOKMARK)) {
				result = getNextBookmark(readingPos);
			} else if (navLevel.getLevelType().equals(LevelTypeEnum.PHRASE)) {
				result = getNextSmilElement(readingPos);
			} else if (navLevel.getLevelType().equals(LevelTypeEnum.PAGE)) {
				result = getNextNavPage(readingPos);
			}
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error occurred while getting the next Nav Element, error:" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * A null readingPos throws before the try block. Every other failure is logged and yields
	 * null.
	 */
	public NavHolder getPrevNavElement(NavLevel navLevel, ReadingPos readingPos) {

		if (readingPos == null) {
			throw new RuntimeException("Reading Pos cannot be null!!");
		}
		NavHolder result = null;
		try {
			if (navLevel.getLevelType().equals(LevelTypeEnum.BOOKLEVEL)) {
				result = getPrevNavPoint(navLevel, readingPos);
			} else if (navLevel.getLevelType().equals(LevelTypeEnum.BOOKMARK)) {
				result = getPreviousBookmark(readingPos);
			} else if (navLevel.getLevelType().equals(LevelTypeEnum.PHRASE)) {
				result = getPrevSmilElement(readingPos);
			} else if (navLevel.getLevelType().equals(LevelTypeEnum.PAGE)) {
				result = getPrevNavPage(readingPos);
			}
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error occurred while getting the prev Nav Element, error:" + e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Wraps the next bookmark as a playable holder. Its single AudioFile starts and ends at the
	 * bookmark offset (e.g. 90500 gives start 90500 and end 90500) and carries the bookmark's
	 * absolute position. Its nav element is the nav point nearest that offset.
	 */
	private NavHolder getNextBookmark(ReadingPos readingPos) {
		Bookmark nextBookmark = mBookmarkHelper.getNextBookmark(readingPos);
		if (nextBookmark == null) {
			return null;
		}
		NavHolder result = new NavHolder();
		result.setSmilFileNameWithId(nextBookmark.getSmilFileNameWithId());
		result.setBookmark(nextBookmark);
		List<AudioFile> audioFiles = new ArrayList<>();
		AudioFile audioFile = new AudioFile(nextBookmark.getAudioFileName(), nextBookmark.getPositionMS(),
				nextBookmark.getPositionMS());
		audioFile.setAbsolutePos(nextBookmark.getAbsolutePositionMS());
		audioFiles.add(audioFile);
		result.setAudioFiles(audioFiles);
		ReadingPos nextBookmarkToReadingPos = new ReadingPos(nextBookmark.getAudioFileName(),
				nextBookmark.getPositionMS());
		NavPoint currentNavPoint = getReadingLevelNavPoint(nextBookmarkToReadingPos);
		result.setNavElement(currentNavPoint);
		result.setFormattedNavText(nextBookmark.getDisplayTitle());
		return result;
	}

	/**
	 * Mirror of getNextBookmark, using the bookmark helper's previous bookmark; returns null when
	 * there is none.
	 */
	public NavHolder getPreviousBookmark(ReadingPos readingPos) {
		Bookmark previousBookmark = mBookmarkHelper.getPreviousBookmark(readingPos);
		if (previousBookmark == null) {
			return null;
		}
		NavHolder result = new NavHolder();
		result.setSmilFileNameWithId(previousBookmark.getSmilFileNameWithId());
		result.setBookmark(previousBookmark);
		List<AudioFile> audioFiles = new ArrayList<>();
		AudioFile audioFile = new AudioFile(previousBookmark.getAudioFileName(), previousBookmark.getPositionMS(),
				previousBookmark.getPositionMS());
		audioFile.setAbsolutePos(previousBookmark.getAbsolutePositionMS());
		audioFiles.add(audioFile);
		result.setAudioFiles(audioFiles);
		ReadingPos nextBookmarkToReadingPos = new ReadingPos(previousBookmark.getAudioFileName(),
				previousBookmark.getPositionMS());
		NavPoint currentNavPoint = getReadingLevelNavPoint(nextBookmarkToReadingPos);
		result.setNavElement(currentNavPoint);
		result.setFormattedNavText(previousBookmark.getDisplayTitle());
		return result;
	}

	/**
	 * A nav point takes precedence over a page. When both are null, the result is null.
	 */
	private NavHolder createNavHolder(NavPoint navPoint, NavPage navPage) {
		NavHolder navHolder = null;
		if (navPoint != null) {
			navHolder = new NavHolder();
			List<AudioFile> audioFileList = getAudioFiles(navPoint);
			navHolder.setNavElement(navPoint);
			navHolder.setAudioFiles(audioFileList);

		} else if (navPage != null) {
			navHolder = new NavHolder();
			List<AudioFile> audioFileList = getAudioFiles(navPage);
			navHolder.setNavElement(navPage);
			navHolder.setAudioFiles(audioFileList);
		}

		return navHolder;
	}

	/**
	 * Compares the requested depth with the depth of the nav point containing the reading
	 * position, and picks one of three strategies. Example: reading in a level-3 section with
	 * level 1 requested uses the "greater" strategy, which jumps to the next level-1 entry.
	 */
	private NavHolder getNextNavPoint(NavLevel navLevel, ReadingPos readingPos) {
		NavHolder holder = null;

		try {
			// Find the depth of the current nav element
			NavPoint currentNavPoint = getReadingLevelNavPoint(readingPos);
			if (currentNavPoint == null) {
				return null;
			}
			int countOfTheRequestedLevel = navLevel.getLevel();
			int countOfTheReadingLevel = currentNavPoint.getLevel();
			NavPoint nextNavPoint = null;
			if (countOfTheRequestedLevel == countOfTheReadingLevel) {
				nextNavPoint = getNextNavPointWhenReadingLevelAndRequestedLevelSame(navLevel, currentNavPoint);
			} else if (countOfTheReadingLevel > countOfTheRequestedLevel) {
				nextNavPoint = getNextNavPointWhenReadingLevelGreaterThanRequestedLevel(navLevel, currentNavPoint);
			} else if (countOfTheReadingLevel < countOfTheRequestedLevel) {
				nextNavPoint = getNextNavPointWhenReadingLevelLessThanRequestedLevel(navLevel, currentNavPoint);
			}
			if (nextNavPoint != null) {
				holder = new NavHolder();
				holder.setAudioFiles(getAudioFiles(nextNavPoint));
				holder.setNavElement(nextNavPoint);
			}
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Exception occurred while getting next nav point.. e:" + e.getMessage(), e);
		}
		return holder;
	}

	/**
	 * Takes the next nav point as NcxFile defines it. If there is none, it climbs the ancestors
	 * and returns the first ancestor that has a next one. Example: at the last level-3 child whose
	 * level-2 parent is also last, the level-1 grandparent's next point is returned. Returns null
	 * at the end of the book.
	 */
	private NavPoint getNextNavPointWhenReadingLevelAndRequestedLevelSame(NavLevel navLevel, NavPoint currentNavPoint) {
		NavPoint nextNavPoint = ncxFile.getNextNavPoint(currentNavPoint);
		if (nextNavPoint != null) {
			return nextNavPoint;
		}
		NavPoint tempCurrentNavPoint = currentNavPoint;
		int countOfTheCurrentReadingLevel = currentNavPoint.getLevel();
		// The loop runs at most as many times as the current depth, and it also stops at a node
		// with no parent.
		for (int levelCounter = countOfTheCurrentReadingLevel; levelCounter >= 1; levelCounter--) {
			NavPoint parent = tempCurrentNavPoint.getParent();
			if (parent == null) {
				break;
			}
			nextNavPoint = ncxFile.getNextNavPoint(parent);
			if (nextNavPoint != null) {
				break;
			}
			tempCurrentNavPoint = parent;
		}
		return nextNavPoint;
	}

	/**
	 * Climbs the ancestors, but asks for a next point only on ancestors at or above the requested
	 * depth. Example: reading at 3, requested 1 skips the level-2 parent and returns the level-1
	 * grandparent's next point, if any.
	 */
	private NavPoint getNextNavPointWhenReadingLevelGreaterThanRequestedLevel(NavLevel navLevel, NavPoint currentNavPoint) {
		NavPoint nextNavPoint = null;
		NavPoint tempCurrentNavPoint = currentNavPoint;
		int countOfTheCurrentReadingLevel = currentNavPoint.getLevel();
		int countOfTheRequestedLevel = navLevel.getLevel();
		for (int levelCounter = countOfTheCurrentReadingLevel; levelCounter >= 1; levelCounter--) {
			NavPoint parent = tempCurrentNavPoint.getParent();
			if (parent == null) {
				break;
			}
			if (parent.getLevel() <= countOfTheRequestedLevel) {
				nextNavPoint = ncxFile.getNextNavPoint(parent);
				if (nextNavPoint != null) {
					break;
				}
			}
			tempCurrentNavPoint = parent;
		}
		return nextNavPoint;
	}

	/**
	 * A deeper level was requested: returns the current point's first child. A leaf falls back to
	 * the same-level rule.
	 */
	private NavPoint getNextNavPointWhenReadingLevelLessThanRequestedLevel(NavLevel navLevel,
																		   NavPoint currentNavPoint) {
		List<NavPoint> children = currentNavPoint.getChildren();
		if (children == null || children.size() <= 0) {
			return getNextNavPointWhenReadingLevelAndRequestedLevelSame(navLevel, currentNavPoint);
		}
		return children.get(0);
	}

	/**
	 * Returns the previous nav point, or the parent when there is none. This way, going back from
	 * a first child lands on the heading that contains it.
	 */
	private NavPoint getPrevNavPointWhenReadingLevelAndRequestedLevelSame(NavLevel navLevel, NavPoint currentNavPoint) {
		NavPoint prevNavPoint = ncxFile.getPrevNavPoint(currentNavPoint);
		if (prevNavPoint != null) {
			return prevNavPoint;
		}
		NavPoint parent = currentNavPoint.getParent();
		return parent;
	}

	/**
	 * Mirror of the "greater" next rule: the first ancestor at or above the requested depth that
	 * has a previous point supplies the result.
	 */
	private NavPoint getPrevNavPointWhenReadingLevelGreaterThanRequestedLevel(NavLevel navLevel, NavPoint currentNavPoint) {

		NavPoint prevNavPoint = null;
		NavPoint tempCurrentNavPoint = currentNavPoint;
		int countOfTheCurrentReadingLevel = currentNavPoint.getLevel();
		int countOfTheRequestedLevel = navLevel.getLevel();
		for (int levelCounter = countOfTheCurrentReadingLevel; levelCounter >= 1; levelCounter--) {
			NavPoint parent = tempCurrentNavPoint.getParent();
			if (parent == null) {
				break;
			}
			if (parent.getLevel() <= countOfTheRequestedLevel) {
				prevNavPoint = ncxFile.getPrevNavPoint(parent);
				if (prevNavPoint != null) {
					break;
				}
			}
			tempCurrentNavPoint = parent;
		}
		return prevNavPoint;
	}

	/**
	 * A deeper level was requested: returns the last child of the previous nav point. If there is
	 * no previous point, or it has no children, the same-level rule is used instead.
	 */
	private NavPoint getPrevNavPointWhenReadingLevelLessThanRequestedLevel(NavLevel navLevel,
																		   NavPoint currentNavPoint) {
		NavPoint prevNavPoint = ncxFile.getPrevNavPoint(currentNavPoint);
		NavPoint result = null;
		if (prevNavPoint != null && prevNavPoint.getChildren() != null && prevNavPoint.getChildren().size() > 0) {
			int lastchildIndex = prevNavPoint.getChildren().size() - 1;
			result = prevNavPoint.getChildren().get(lastchildIndex);
		} else {
			result = getPrevNavPointWhenReadingLevelAndRequestedLevelSame(navLevel, currentNavPoint);
		}
		return result;
	}

	/**
	 * Equal depths return the current point. Deeper reading climbs to the first ancestor at or
	 * above the requested level. Shallower reading descends through first children. Exceptions are
	 * logged and give null.
	 */
	public NavPoint getCurrentReadingNavPointAtTheRequestedLevel(NavLevel navLevel, ReadingPos readingPos) {
		try {
			// Find the depth of the current nav element
			NavPoint currentNavPoint = getReadingLevelNavPoint(readingPos);
			if (currentNavPoint == null) {
				return null;
			}
			int countOfTheRequestedLevel = navLevel.getLevel();
			int countWhereReadingHappens = currentNavPoint.getLevel();
			if ((countOfTheRequestedLevel == countWhereReadingHappens)) {
				return currentNavPoint;
			} else if (countWhereReadingHappens > countOfTheRequestedLevel) {
				NavPoint currentNavPointWhenReadingLevelGreaterThanRequestedLevel =
						getCurrentNavPointWhenReadingLevelGreaterThanRequestedLevel(navLevel, currentNavPoint);
				if (currentNavPointWhenReadingLevelGreaterThanRequestedLevel != null) {
					return currentNavPointWhenReadingLevelGreaterThanRequestedLevel;
				} else {
					return currentNavPoint;
				}
			} else if (countWhereReadingHappens < countOfTheRequestedLevel) {
				NavPoint currentNavPointWhenReadingLevelLessThanRequestedLevel =
						getCurrentNavPointWhenReadingLevelLessThanRequestedLevel(navLevel, currentNavPoint);
				if (currentNavPointWhenReadingLevelLessThanRequestedLevel != null) {
					return currentNavPointWhenReadingLevelLessThanRequestedLevel;
				} else {
					return currentNavPoint;
				}

			}
			return null;
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Error occurred in getCurrentReadingNavPointAtTheRequestedLevel().", e);
		}
		return null;
	}

	/**
	 * Follows first children one level per step until the requested depth or a leaf is reached.
	 * Example: reading at 1 with 3 requested returns a level-3 point, or the level-2 child if that
	 * child has no children.
	 */
	private NavPoint getCurrentNavPointWhenReadingLevelLessThanRequestedLevel(NavLevel navLevel,
																			  NavPoint currentNavPoint) {
		int countOfTheCurrentReadingLevel = currentNavPoint.getLevel();
		int countOfTheRequestedLevel = navLevel.getLevel();
		NavPoint tempCurrentNavPoint = currentNavPoint;
		for (int levelCounter = countOfTheCurrentReadingLevel; levelCounter < countOfTheRequestedLevel; levelCounter++) {
			List<NavPoint> children = tempCurrentNavPoint.getChildren();
			if (children == null || children.size() == 0) {
				break;
			}
			NavPoint navPointChildThatGotRead = children.get(0);
			tempCurrentNavPoint = navPointChildThatGotRead;
		}
		return tempCurrentNavPoint;
	}

	/**
	 * Returns the first ancestor whose level is at or above the requested one. If the root is
	 * reached first, it returns the topmost ancestor found.
	 */
	private NavPoint getCurrentNavPointWhenReadingLevelGreaterThanRequestedLevel(NavLevel navLevel,
																				 NavPoint currentNavPoint) {
		int countOfTheCurrentReadingLevel = currentNavPoint.getLevel();
		int countOfTheRequestedLevel = navLevel.getLevel();
		NavPoint result = currentNavPoint;
		for (int levelCounter = countOfTheCurrentReadingLevel; levelCounter >= 1; levelCounter--) {

			NavPoint parent = result.getParent();
			if (parent == null) {
				return result;
			}
			if (parent.getLevel() <= countOfTheRequestedLevel) {
				return parent;
			}
			result = parent;
		}
		return result;
	}

	/**
	 * Mirror of getNextNavPoint. A position with no nav point makes currentNavPoint.getLevel()
	 * throw, and the catch turns that into a null result.
	 */
	private NavHolder getPrevNavPoint(NavLevel navLevel, ReadingPos readingPos) {

		NavHolder holder = null;
		try {
			// Find the depth of the current nav element
			NavPoint currentNavPoint = getReadingLevelNavPoint(readingPos);
			int countOfTheRequestedLevel = navLevel.getLevel();
			int countOfTheCurrentReadingLevel = currentNavPoint.getLevel();
			NavPoint prevNavPoint = null;
			if (countOfTheRequestedLevel == countOfTheCurrentReadingLevel) {
				prevNavPoint = getPrevNavPointWhenReadingLevelAndRequestedLevelSame(navLevel, currentNavPoint);
			} else if (countOfTheCurrentReadingLevel > countOfTheRequestedLevel) {
				prevNavPoint = getPrevNavPointWhenReadingLevelGreaterThanRequestedLevel(navLevel, currentNavPoint);
			} else if (countOfTheCurrentReadingLevel < countOfTheRequestedLevel) {
				prevNavPoint = getPrevNavPointWhenReadingLevelLessThanRequestedLevel(navLevel, currentNavPoint);
			}
			if (prevNavPoint != null) {
				holder = new NavHolder();
				holder.setAudioFiles(getAudioFiles(prevNavPoint));
				holder.setNavElement(prevNavPoint);
			}

		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "Exception occurred while getting next nav point.. e:" + e.getMessage(), e);
		}
		return holder;
	}

	/**
	 * Parser NCX file to Java Object, If book is protected then use encrypted AO textAESKey to read ncx file
	 */
	private boolean parseNcxFile(String bookPath) {
		// The text key is used only for protected books. With content encryption on, the ".de"
		// copy written by getNcxFile is deleted once parsing finishes. Any exception gives false.
		try {
			NcxFileParser ncxParser = new NcxFileParser();
			Key ncxAESKey = null;
			if (opfFile.isBookProtected()) {
				ncxAESKey = aoFile.getTextAESKey();
			}
			ncxFile = ncxParser.parse(getNcxFile(bookPath), ncxAESKey);

			if (AppUtils.useContentsEncryption()) {
				String ncxFileBookPath = "";
				if (opfFile.isBookProtected()) {
					ncxFileBookPath = ppfFile.getNcxFileName();
				} else {
					ncxFileBookPath = opfFile.getNcxFileName();
				}
				// Built the same way as the decrypted file path in getNcxFile, so it deletes
				// exactly that copy.
				String wavexfile = bookPath + FILE_SEPARATOR + ncxFileBookPath + ".de";
				File delnewwavex = new File(wavexfile);
				delnewwavex.delete();
			}
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, " error occurred while parsing ncx file !!", e);
			return false;
		}

		return true;
	}

	/**
	 * Parse Smil files to Java objects, If book is protected then use encrypted AO textAESKey to read smil file
	 */
	private boolean parseSmilFiles(String bookPath) {
		// Takes the spine list from the PPF when protected, otherwise from the OPF. An empty or
		// missing spine logs and returns false, leaving smilFile null.
		List<String> smilFileNames = null;
		if (opfFile.isBookProtected()) {
			smilFileNames = ppfFile.getSpineItems();
		} else {
			smilFileNames = opfFile.getSpineItems();
		}
		if (smilFileNames == null || smilFileNames.size() == 0) {
			PlaybackEngine.Log4jError(TAG, "no smil files !");
			return false;
		}

		try {
			// A single SmilFile collects every spine item in spine order. Previous and next SMIL
			// id lookups elsewhere depend on that order.
			smilFile = new SmilFile();
			Key textAESKey = null;
			if (opfFile.isBookProtected()) {
				textAESKey = aoFile.getTextAESKey();
			}

			for (String smilFileName : smilFileNames) {
				new SmilFileParser(smilFileName).parse(getSmilFile(bookPath, smilFileName), smilFile, textAESKey);
				if (AppUtils.useContentsEncryption()) {
					// Inside this loop, smilFile is a local path string that shadows the field of
					// the same name.
					String smilFile = getSmilFileName(bookPath, smilFileName);
					String delnewSmil = smilFile + ".de";
					File delnewsmilfile = new File(delnewSmil);
					delnewsmilfile.delete();
				}
			}
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, " error occurred while parsing smil files !! " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Parser AO file to java Object
	 */

	private boolean parseAOFile(String bookPath, PrivateKey privateKey, String moduleName) {
		// Succeeds only if parsing throws nothing and the key name is non-blank. A key name of "
		// " trims to empty and gives false, which sends the constructor into facade mode.
		try {
			AOFileParser aoFileParser = new AOFileParser();
			aoFile = aoFileParser.parse(getAOFile(bookPath), privateKey, moduleName);
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "error occurred while parsing AO file for bookId:" + mBookId, e);
			return false;
		}
		if (aoFile == null || aoFile.getKeyName() == null || aoFile.getKeyName().trim().length() == 0) {
			PlaybackEngine.Log4jDebug(TAG, "AO doesn't have valid Key.");
			return false;
		}
		return true;
	}

	/**
	 * Parser OPF file to java Object
	 */
	public boolean parseOpfFile(String bookPath) {
		// Public, and replaces opfFile; every protection and file-name decision in this class
		// reads that field.
		try {
			OpfFileParser opfParser = new OpfFileParser();
			opfFile = opfParser.parse(getOpfFile(bookPath));
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "error occurred while parsing OPF file for bookId:" + mBookId, e);
			return false;
		}
		if (opfFile == null) {
			PlaybackEngine.Log4jError(TAG, "opfFile parsing failed!");
			return false;
		}
		return true;

	}

	/**
	 * Parser PPF file to java object, Used if book is protected
	 */
	private boolean parsePpfFile(String bookPath) {
		// Only called for protected books whose AO parse succeeded.
		try {
			PpfFileParser ppfParser = new PpfFileParser();
			ppfFile = ppfParser.parse(getPpfFile(bookPath));
		} catch (Exception e) {
			PlaybackEngine.Log4jError(TAG, "error occurred while parsing PPF file for bookId:" + mBookId, e);
			return false;
		}
		if (ppfFile == null) {
			PlaybackEngine.Log4jError(TAG, "PPFfile parsing failed!");
			return false;
		}
		return true;
	}

	/**
	 * With content encryption on, the AO name plus ".en" is decrypted fully into memory. Otherwise
	 * the file is opened through Sentry's file-stream wrapper.
	 */
	private InputStream getAOFile(String bookPath) throws Exception {
		InputStream fin = null;
		if (AppUtils.useContentsEncryption()) {
			byte[] data = AppUtils.DecryptBytes(getAOFileName(bookPath) + ".en");
			fin = new ByteArrayInputStream(data);
		} else {
			File newAudioFile = new File(getAOFileName(bookPath));
			FileInputStream fis = new FileInputStream(newAudioFile);
			fin = SentryFileInputStream.Factory.create(fis, newAudioFile);
		}
		return fin;
	}

	/**
	 * Finds the first file ending in ".ppf.en" or ".ppf". Every failure, including a decryption
	 * error, is reported as PPF_FILE_NOT_FOUND_ERROR.
	 */
	private InputStream getPpfFile(final String bookPath) {
		InputStream fin = null;

		if (AppUtils.useContentsEncryption()) {
			try {
				File ppfFile = findFile(bookPath, ".ppf.en");
				if (ppfFile == null) {
					throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
				}
				byte[] data = AppUtils.DecryptBytes(ppfFile.getPath());
				fin = new ByteArrayInputStream(data);
			} catch (Exception e) {
				throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
			}
		} else {
			try {
				File ppfFile = findFile(bookPath, ".ppf");
				if (ppfFile == null) {
					throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
				}
				fin = SentryFileInputStream.Factory.create(new FileInputStream(ppfFile), ppfFile);
			} catch (Exception e) {
				throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
			}
		}
		return fin;
	}

	/**
	 * Same pattern as getPpfFile but for ".opf.en" or ".opf"; every failure becomes
	 * OPF_FILE_NOT_FOUND_ERROR.
	 */
	private InputStream getOpfFile(final String bookPath) throws Exception {
		InputStream fin = null;
		if (AppUtils.useContentsEncryption()) {
			try {
				File ppfFile = findFile(bookPath, ".opf.en");
				if (ppfFile == null) {
					throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
				}
				byte[] data = AppUtils.DecryptBytes(ppfFile.getPath());
				fin = new ByteArrayInputStream(data);
			} catch (Exception e) {
				throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
			}
		} else {
			try {
				File opfFile = findFile(bookPath, ".opf");
				if (opfFile == null) {
					throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
				}
				fin = SentryFileInputStream.Factory.create(new FileInputStream(opfFile), opfFile);
			} catch (Exception e) {
				throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
			}
		}
		return fin;
	}

	/**
	 * Matches the suffix case-insensitively, so "BOOK.OPF" matches ".opf". Returns null when the
	 * path lists no files (e.g. it is not a directory) or nothing matches. File.listFiles gives no
	 * order, so with several matches which one is returned is not defined.
	 */
	private File findFile(final String path, final String fileExtension) {
		File dir = new File(path);
		// Filter for all files whose extension matches the passed in argument
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().toLowerCase().endsWith(fileExtension.toLowerCase())) {
					return true;
				}
				return false;
			}
		};

		File[] foundFiles = dir.listFiles(fileFilter);

		// Return the 1st one with the file extension (should only be one, or null)
		if (foundFiles != null && foundFiles.length > 0) {
			return foundFiles[0];
		}
		return null;
	}

	private String getAOFileName(String bookPath) {
		return bookPath + FILE_SEPARATOR + opfFile.getAoFileName();
	}

	/**
	 * With content encryption on, DecryptByC is called on the source path and the sibling
	 * "<name>.de" file is opened. parseSmilFiles deletes that copy after the parse.
	 */
	private InputStream getSmilFile(String bookPath, String Smilfile) throws Exception {
		InputStream fin = null;
		if (AppUtils.useContentsEncryption()) {
			AppUtils.DecryptByC(getSmilFileName(bookPath, Smilfile));
			File delnewwavex = new File(getSmilFileName(bookPath, Smilfile + ".de"));
			fin = SentryFileInputStream.Factory.create(new FileInputStream(delnewwavex), delnewwavex);
		} else {
			File smilFile = new File(getSmilFileName(bookPath, Smilfile));
			FileInputStream fis = new FileInputStream(smilFile);
			fin = SentryFileInputStream.Factory.create(fis, smilFile);
		}
		return fin;
	}

	private String getSmilFileName(String bookPath, String fileName) {
		return bookPath + FILE_SEPARATOR + fileName;
	}

	/**
	 * The NCX name comes from the PPF for protected books and from the OPF otherwise. The ".de"
	 * handling matches getSmilFile, and parseNcxFile deletes the copy afterwards.
	 */
	private InputStream getNcxFile(String bookPath) throws Exception {
		InputStream fin = null;
		String ncxFileBookPath = "";
		if (opfFile.isBookProtected()) {
			ncxFileBookPath = ppfFile.getNcxFileName();
		} else {
			ncxFileBookPath = opfFile.getNcxFileName();
		}
		if (AppUtils.useContentsEncryption()) {
			AppUtils.DecryptByC(bookPath + FILE_SEPARATOR + ncxFileBookPath);
			File decryptnewfile = new File(getSmilFileName(bookPath, ncxFileBookPath + ".de"));
			fin = SentryFileInputStream.Factory.create(new FileInputStream(decryptnewfile), decryptnewfile);
		} else {
			File newAudioFile = new File(bookPath + FILE_SEPARATOR + ncxFileBookPath);
			FileInputStream fis = new FileInputStream(newAudioFile);
			fin = SentryFileInputStream.Factory.create(fis, newAudioFile);
		}
		return fin;
	}

	/**
	 * Opens the utterance file from the application's assets; the caller owns and must close the
	 * stream.
	 */
	public InputStream getUtteranceFile() throws Exception {
		InputStream utteranceFileInputStream = mContext.getResources().getAssets().open(UTTERANCE_FILE_NAME);
		return utteranceFileInputStream;
	}

	/**
	 * Both bookmarks take their titles through ncxFile, so this must run after parseNcxFile.
	 */
	private void createStartAndEndingBookmarks() {
		createFirstBookmark(smilFile.getFirstAudioFile());
		createLastBookmark(smilFile.getLastAudioFile());
	}

	/**
	 * Walks backward from the position's SMIL id until an id opens a nav point. Example: ids s1,
	 * s2, s3 with a nav point only at s1 and reading in s3 checks s3, then s2, then matches s1. If
	 * nothing matches, it uses the first nav point. Returns null when the position maps to no SMIL
	 * id.
	 */
	private NavPoint getReadingLevelNavPoint(ReadingPos readingPos) {
		NavPoint valToRtn = null;
		String smilFileNameWithId = smilFile.getSmilFileNameWithId(readingPos);
		if (smilFileNameWithId != null) {
			do {
				valToRtn = ncxFile.getNavPoint(smilFileNameWithId);
				if (valToRtn != null) {
					break;
				}
				smilFileNameWithId = smilFile.getPrevSmilFileNameWithId(smilFileNameWithId);
			} while (smilFileNameWithId != null);

			if (valToRtn == null) {
				valToRtn = ncxFile.getFirstNavPoint();
			}
		}

		return valToRtn;
	}

	/**
	 * Builds a phrase-level holder from the audio of the exact SMIL id being read, labelled with
	 * the nearest preceding nav point. Returns null if the NCX has no nav points at all, or the
	 * phrase has no audio.
	 */
	private NavHolder getReadingLevelSmilBasedNavHolder(ReadingPos readingPos) {
		NavHolder valToRtn = null;
		String smilFileNameWithId = smilFile.getSmilFileNameWithId(readingPos);
		if (smilFileNameWithId != null) {
			String nearestSmilFileName = smilFileNameWithId;
			NavPoint nearestNavPoint = null;
			do {
				nearestNavPoint = ncxFile.getNavPoint(nearestSmilFileName);
				if (nearestNavPoint != null) {
					break;
				}
				nearestSmilFileName = smilFile.getPrevSmilFileNameWithId(nearestSmilFileName);
			} while (nearestSmilFileName != null);

			if (nearestNavPoint == null) {
				NavPoint firstNavPoint = ncxFile.getFirstNavPoint();
				if (firstNavPoint != null) {
					nearestNavPoint = firstNavPoint;
				} else {
					return valToRtn;
				}
			}
			// The audio comes from the reading id, but the holder's SMIL id is the one where the
			// nav point matched. That id is null when the first-nav-point fallback was used.
			List<AudioFile> audioFiles = smilFile.getAudioFiles(smilFileNameWithId);
			if (audioFiles != null && audioFiles.size() > 0) {
				valToRtn = new NavHolder();
				valToRtn.setAudioFiles(audioFiles);
				valToRtn.setNavElement(nearestNavPoint);
				valToRtn.setSmilFileNameWithId(nearestSmilFileName);
			}

		}

		return valToRtn;
	}

	/**
	 * Returns the page at the position's SMIL id, or else the nearest page at an earlier SMIL id.
	 * Returns null when no page precedes the position.
	 */
	public NavPage getReadingLevelNavPage(ReadingPos readingPos) {
		NavPage valToRtn = null;
		String smilFileNameWithId = smilFile.getSmilFileNameWithId(readingPos);
		if (smilFileNameWithId != null) {
			valToRtn = ncxFile.getNavPage(smilFileNameWithId);
			if (valToRtn != null) {
				return valToRtn;
			}
			do {
				smilFileNameWithId = smilFile.getPrevSmilFileNameWithId(smilFileNameWithId);
				if (smilFileNameWithId == null) {
					return valToRtn;
				}
				valToRtn = ncxFile.getNavPage(smilFileNameWithId);
				if (valToRtn != null) {
					return valToRtn;
				}
			} while (smilFileNameWithId != null);
		}

		return valToRtn;
	}

	/**
	 * Steps to the SMIL id after the current phrase. The label is the nav text followed by the id
	 * in parentheses, e.g. "Chapter 2" and id X give "Chapter 2(X)". Returns null on the last
	 * phrase or when the next phrase has no audio.
	 */
	private NavHolder getNextSmilElement(ReadingPos readingPos) {
		String currentSmilFileNameAndid = smilFile.getSmilFileNameWithId(readingPos);
		String nextSmilFileNameWithId = smilFile.getNextSmilFileNameWithId(currentSmilFileNameAndid);
		if (nextSmilFileNameWithId == null) {
			return null;
		}
		List<AudioFile> audioFiles = smilFile.getAudioFiles(nextSmilFileNameWithId);
		NavHolder valToRtn = null;
		if (audioFiles != null && audioFiles.size() > 0) {
			valToRtn = new NavHolder();
			valToRtn.setAudioFiles(audioFiles);
			valToRtn.setNavElement(getReadingLevelNavPoint(
					new ReadingPos(audioFiles.get(0).getFilename(), audioFiles.get(0).getStartMS())));
			valToRtn.setFormattedNavText(valToRtn.getNavElement().getNavText() + "(" + nextSmilFileNameWithId + ")");
		}
		return valToRtn;
	}

	/**
	 * Mirror of getNextSmilElement, using the previous SMIL id; returns null on the first phrase.
	 */
	private NavHolder getPrevSmilElement(ReadingPos readingPos) {
		String currentSmilFileNameAndid = smilFile.getSmilFileNameWithId(readingPos);
		String prevSmilFileNameWithId = smilFile.getPrevSmilFileNameWithId(currentSmilFileNameAndid);
		if (prevSmilFileNameWithId == null) {
			return null;
		}
		List<AudioFile> audioFiles = smilFile.getAudioFiles(prevSmilFileNameWithId);
		NavHolder valToRtn = null;
		if (audioFiles != null && audioFiles.size() > 0) {
			valToRtn = new NavHolder();
			valToRtn.setAudioFiles(audioFiles);
			valToRtn.setNavElement(getReadingLevelNavPoint(
					new ReadingPos(audioFiles.get(0).getFilename(), audioFiles.get(0).getStartMS())));
			valToRtn.setFormattedNavText(valToRtn.getNavElement().getNavText() + "(" + prevSmilFileNameWithId + ")");
		}
		return valToRtn;
	}

	/**
	 * If some page precedes the position, its following page is returned. Otherwise SMIL ids are
	 * scanned forward for a nav point with a non-empty page ref id, and that page itself is
	 * returned, since it is the first page ahead.
	 */
	private NavHolder getNextNavPage(ReadingPos readingPos) {
		NavHolder holder = null;
		NavPage nextPage = null;
		NavPage currentPage = getReadingLevelNavPage(readingPos);

		if (currentPage == null) {
			String smilFileNameWithId = smilFile.getSmilFileNameWithId(readingPos);
			NavPoint navPoint = null;
			do {
				if (smilFileNameWithId == null) {
					break;
				}
				navPoint = ncxFile.getNavPoint(smilFileNameWithId);
				if (navPoint != null && navPoint.getPageRefId() != null && navPoint.getPageRefId().length() > 0) {
					break;
				}
				smilFileNameWithId = smilFile.getNextSmilFileNameWithId(smilFileNameWithId);
			} while (true);
			// When the scan runs out of ids, navPoint still holds the last lookup made, so this
			// check decides whether any page ref id is available.
			if (navPoint != null && navPoint.getPageRefId() != null) {
				nextPage = ncxFile.getNavPageByPageRefId(navPoint.getPageRefId());
			}
		} else {
			nextPage = ncxFile.getNextNavPage(currentPage);
		}
		if (nextPage == null) {
			return null;
		}

		holder = new NavHolder();
		holder.setNavElement(nextPage);
		holder.setAudioFiles(getAudioFiles(nextPage));
		return holder;
	}

	/**
	 * Mirror of getNextNavPage. With no page at or before the position, it scans SMIL ids backward
	 * for a nav point carrying a page ref id.
	 */
	private NavHolder getPrevNavPage(ReadingPos readingPos) {
		NavHolder holder = null;
		NavPage prevPage = null;
		NavPage currentPage = getReadingLevelNavPage(readingPos);
		if (currentPage == null) {
			String smilFileNameWithId = smilFile.getSmilFileNameWithId(readingPos);
			NavPoint navPoint = null;
			do {
				if (smilFileNameWithId == null) {
					break;
				}
				navPoint = ncxFile.getNavPoint(smilFileNameWithId);
				if (navPoint != null && navPoint.getPageRefId() != null && navPoint.getPageRefId().length() > 0) {
					break;
				}
				smilFileNameWithId = smilFile.getPrevSmilFileNameWithId(smilFileNameWithId);
			} while (true);
			if (navPoint != null && navPoint.getPageRefId() != null) {
				prevPage = ncxFile.getNavPageByPageRefId(navPoint.getPageRefId());
			}
		} else {
			prevPage = ncxFile.getPrevNavPage(currentPage);
		}
		if (prevPage == null) {
			return null;
		}

		holder = new NavHolder();
		holder.setNavElement(prevPage);
		holder.setAudioFiles(getAudioFiles(prevPage));
		return holder;
	}

	/**
	 * Maps a nav point or page to the SMIL audio clips at its SMIL reference.
	 */
	private List<AudioFile> getAudioFiles(NavElement navElement) {
		String smilFileNameAndId = navElement.getSmilFileNameAndId();
		List<AudioFile> audioFiles = smilFile.getAudioFiles(smilFileNameAndId);
		return audioFiles;
	}

	public SmilFile getSmil() {
		return smilFile;
	}

	/**
	 * Returns the encoded audio key bytes only for protected books; unprotected books give null.
	 */
	public byte[] getAudioAESKey() {
		byte[] result = null;
		if (opfFile.isBookProtected()) {
			result = aoFile.getAudioAESKey().getEncoded();
		}
		return result;
	}

	/**
	 * Total time comes from the PPF for protected books and from the OPF otherwise, matching the
	 * end bookmark's absolute position.
	 */
	public long getBookTotalTimeInMS() {
		long totalBookTime = 0;
		if (opfFile.isBookProtected()) {
			totalBookTime = ppfFile.getTotalTimeInMS();
		} else {
			totalBookTime = opfFile.getTotalTimeInMS();
		}
		return totalBookTime;
	}

	public String getToneLevel() {
		return opfFile.getToneLevel();
	}

	/**
	 * For protected books the PPF is returned, which compiles only because PpfFile is usable as an
	 * OpfFile; otherwise the OPF itself is returned.
	 */
	public OpfFile getOpfInstance() {
		return opfFile.isBookProtected() ? ppfFile : opfFile;
	}

	public AOFile getAoInstance() {
		return aoFile;
	}

	public NcxFile getNcxInstance() {
		return ncxFile;
	}

}
