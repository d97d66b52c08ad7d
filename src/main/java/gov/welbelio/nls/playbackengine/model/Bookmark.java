/*
 * Holds one bookmark for a book, either a user bookmark or a system one, with its position kept
 * twice: as an offset within a single audio file and as an absolute offset from the start of the
 * book. getReadingPos rebuilds a ReadingPos from both, while the display methods format only the
 * absolute offset as clock text.
 */
package gov.welbelio.nls.playbackengine.model;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The <code>Bookmark</code> object represents the user bookmark or the system automatic bookmark
 */

public class Bookmark {

  /**
   * Expected values for typeOfBookmark; the setter stores any string without checking against
   * them.
   */
  public static final String USER_TYPE_OF_BOOKMARK = "user";
  public static final String SYSTEM_TYPE_OF_BOOKMARK = "system";

  private String bookID;
  private String audioFileName; // is the name of the audio file with out path
  private String bookMarkTime; // this is the time the user made the book mark. can be formated using simpledateFormatter
  private int positionMS;  // is the time position from the start of the audio file
  /**
   * Milliseconds from the start of the book; every formatting method here reads this, never
   * positionMS.
   */
  private long absolutePositionMS;
  /**
   * Database row key, matching the int that the DAO's getBookmark and deleteBookmark take.
   */
  private int rowID;
  private String smilFileNameWithId;
  private String navTitle;
  private String typeOfBookmark;
  private boolean facadeBook;

  public String getBookID() {
    return this.bookID;
  }

  public String getBookMarkTime() {
    return this.bookMarkTime;
  }

  public void setBookMarkTime(String bookMarkTime) {
    this.bookMarkTime = bookMarkTime;
  }

  public void setBookID(String bookID) {
    this.bookID = bookID;
  }

  public String getAudioFileName() {
    return this.audioFileName;
  }

  public void setAudioFileName(String audioFileName) {
    this.audioFileName = audioFileName;
  }

  public int getPositionMS() {
    return positionMS;
  }

  public void setPositionMS(int positionMS) {
    this.positionMS = positionMS;
  }

  public ReadingPos getReadingPos() {
    // A fresh ReadingPos is built on each call, carrying the file name, file offset and absolute
    // offset.
    ReadingPos rPos = new ReadingPos(this.audioFileName, this.positionMS);
    rPos.setAbsolutePositionMS(this.absolutePositionMS);
    return rPos;
  }

  public int getRowID() {
    return rowID;
  }

  public void setRowID(int rowID) {
    this.rowID = rowID;
  }

  public String getSmilFileNameWithId() {
    return smilFileNameWithId;
  }

  public void setSmilFileNameWithId(String smilFileNameWithId) {
    this.smilFileNameWithId = smilFileNameWithId;
  }

  public long getAbsolutePositionMS() {
    return absolutePositionMS;
  }

  public void setAbsolutePositionMS(long absolutePositionMS) {
    this.absolutePositionMS = absolutePositionMS;
  }

  public String getNavTitle() {
    // Null or empty titles come back as a single space, so callers get a non-empty string.
    return ((navTitle == null || navTitle.length() == 0) ? " " : navTitle);
  }

  public void setNavTitle(String navTitle) {
    this.navTitle = navTitle;
  }

  public String getDisplayTitle()  {
      // Reads the raw field, not getNavTitle; 3723000 ms with the title Chapter gives 01:02:03
      // (Chapter).
      return (MSToHHMMSS(absolutePositionMS) + "  (" + navTitle + ")");
  }

  /**
   * Hours are uncapped, and minutes and seconds are what remains after whole hours and whole
   * minutes; any exception leaves the result null.
   */
  private String MSToHHMMSS(long milliseconds) {
        String result = null;
        try {
            result = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(milliseconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
      } catch (Exception e) {

      }

      return result;
  }

    public String getHHMM()
    {
        // Seconds are truncated, not rounded: 5399999 ms is 89 full minutes, printed as 01:29.
        return String.format("%02d:%02d",
                (int) TimeUnit.MILLISECONDS.toHours(absolutePositionMS),
                (int) (TimeUnit.MILLISECONDS.toMinutes(absolutePositionMS) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(absolutePositionMS))));
    }

    public String getHHMMSS()
    {
        // Same split as MSToHHMMSS, but formatted with the default locale rather than Locale.US.
        return String.format("%02d:%02d:%02d",
                (int) TimeUnit.MILLISECONDS.toHours(absolutePositionMS),
                (int) (TimeUnit.MILLISECONDS.toMinutes(absolutePositionMS) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(absolutePositionMS))),
                (int) (TimeUnit.MILLISECONDS.toSeconds(absolutePositionMS) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(absolutePositionMS))));

    }

  public String getTypeOfBookmark() {
    return typeOfBookmark;
  }

  public void setTypeOfBookmark(String typeOfBookmark) {
    this.typeOfBookmark = typeOfBookmark;
  }

    public boolean isFacadeBook() {
        return facadeBook;
    }

    public void setFacadeBook(boolean facadeBook) {
        this.facadeBook = facadeBook;
    }
}
