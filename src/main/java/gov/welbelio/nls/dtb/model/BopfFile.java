/*
 * Collects the metadata read for one book (title, identifier, creators, narrator, description,
 * timing, spine entries and the names of its ncx, ppf and ao files) and turns some of it into
 * display text. Setting either the ppf or the ao file name marks the book protected, and
 * facade-book mode overrides that flag when it is read. getFormatReadingTime builds localised
 * hours and minutes text through the current activity's string resources, and getAuthor joins the
 * creator list.
 */
package gov.welbelio.nls.dtb.model;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.util.ArrayList;
import java.util.List;

public class BopfFile {
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger("BopfFile");
	String title;
	String ppfFileName;
	String identifier;
	String description;
	long totalTimeInMS;
	String totalTime;
	String aoFileName;
	boolean isBookProtected = false; 
	String ncxFileName;
	List<String> creators;
	List<String> spineItems;
	String narrator;
	private String formatReadingTime;
	boolean isFacadeBookMode = false;

	/**
	 * Expects at least three colon-separated fields and ignores the third; each of the first two
	 * loses one leading zero. For "01:05:30" it returns "1" + hours text + "5" + minutes text; for
	 * "00:07:00" only "7" + minutes text; "00:00:45" yields "0" + minutes text. A null value or
	 * fewer than three fields gives "n/a", and an empty first or second field makes charAt(0)
	 * throw.
	 */
	public String getFormatReadingTime() {
		log.debug("formatReadingTime formatReadingTime "+formatReadingTime);

		if (formatReadingTime != null){
			String[] timeSplitter = formatReadingTime.split(":");
			if (timeSplitter.length >= 3) {
				if (timeSplitter[0].equals("00")) {
					if (timeSplitter[1].charAt(0) == '0')
						timeSplitter[1] =  timeSplitter[1].replaceFirst("0", "");
					return timeSplitter[1]+ AppData.getCurrentActivity().getString(R.string._minutes);
				}else {
					if (timeSplitter[1].charAt(0) == '0')
						timeSplitter[1] =  timeSplitter[1].replaceFirst("0", "");
					if (timeSplitter[0].charAt(0) == '0')
						timeSplitter[0] =  timeSplitter[0].replaceFirst("0", "");
					return timeSplitter[0]+ AppData.getCurrentActivity().getString(R.string._hours_)+timeSplitter[1]+ AppData.getCurrentActivity().getString(R.string._minutes);
				}
			}
		}
		return "n/a";
	}


	public void setFormatReadingTime(String formatReadingTime) {
		this.formatReadingTime = formatReadingTime;
	}
	
	public String getAoFileName() {
		return aoFileName;
	}
	/**
	 * Any call, even with null, marks the book protected; the flag is never cleared here.
	 */
	public void setAoFileName(String aoFileName) {
		this.aoFileName = aoFileName;
		isBookProtected = true;
	}
	public void addCreator(String creator) {
		if (this.creators == null)
			this.creators = new ArrayList<String>();
		this.creators.add(creator);
	}
	/**
	 * Joins creators in insertion order with " , ", so ["A","B"] gives "A , B"; no creators gives
	 * an empty string.
	 */
	public String getAuthor() {
		StringBuffer authors = new StringBuffer();
		if (creators != null && creators.size() > 0) {
			for (String a : creators) {
				if (authors.length() > 0) {
					authors.append(" , ");
				}
				authors.append(a);
			}
		}else {
			authors.append("");
		}
		return authors.toString();
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getNarrator() {
		return narrator;
	}
	public void setNarrator(String narrator) {
		this.narrator = narrator;
	}
	public String getTotalTime() {
		return totalTime;
	}
	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}
	public long getTotalTimeInMS() {
		return totalTimeInMS;
	}
	public void setTotalTimeInMS(long totalTimeInMS) {
		this.totalTimeInMS = totalTimeInMS;
	}
	public String getPpfFileName() {
		return ppfFileName;
	}
	public void setPpfFileName(String ppfFileName) {
		this.ppfFileName = ppfFileName;
		isBookProtected =  true;
	}
	/**
	 * Facade-book mode forces false; the stored protection flag itself is kept and applies again
	 * once the mode is turned off.
	 */
	public boolean isBookProtected() {
		return isFacadeBookMode ? false : isBookProtected;
	}
	public List<String> getSpineItems() {
		return spineItems;
	}
	public void setSpineItems(List<String> spineItems) {
		this.spineItems = spineItems;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	public String getNcxFileName() {
		return ncxFileName;
	}
	public void setNcxFileName(String ncxFileName) {
		this.ncxFileName = ncxFileName;
	}

	public boolean getIsFacadeBookMode() {
		return isFacadeBookMode;
	}

	public void setIsFacadeBookMode(boolean isFacadeBookMode) {
		this.isFacadeBookMode = isFacadeBookMode;
	}

}
