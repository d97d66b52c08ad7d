/*
 * Holds book-level metadata and reading-order data: creators, title, narrator, timings, spine
 * items, the NCX file name and the identifier. Setters fill it in, getAuthor joins the creators,
 * and getFormatReadingTime turns the stored time string into a readable phrase. Setting either the
 * ppf or the ao file name marks the book protected, which isBookProtected reports unless facade
 * book mode is on.
 */
package gov.welbelio.nls.playbackengine.model;

import gov.welbelio.nls.playbackengine.PlaybackEngine;

import java.util.ArrayList;
import java.util.List;

public class OpfFile {
	List<String> creators;
	String title;
	String description;
	String narrator;
	/**
	 * Kept apart from totalTimeInMS; neither setter updates the other.
	 */
	String totalTime;
	long   totalTimeInMS;
	private String formatReadingTime;
	
	private String subject;
	private String annotation;
	private String series;
	
	/**
	 * Only the two file-name setters change this, and nothing shown sets it back to false.
	 */
	boolean isBookProtected = false;
	String ppfFileName;
	String aoFileName;
	
	//when facade book mode is used the book is never reported as protected
	boolean isFacadeBookMode = false;

	List<String> spineItems;
	String ncxFileName;
	String identifier;

	String toneLevel = null;

	public OpfFile() {
	}

	/**
	 * Expects hours:minutes:seconds; seconds are ignored, and one leading zero is dropped from
	 * hours and minutes. Examples: "00:05:30" gives "5 minutes", "02:07:10" gives "2 hours 7
	 * minutes", and "00:00:40" gives "0 minutes". Null, or fewer than three colon-separated parts,
	 * gives "n/a". Each call writes a debug log line.
	 */
	public String getFormatReadingTime() {
		PlaybackEngine.Log4jDebug("formatReadingTime"," formatReadingTime "+formatReadingTime);
        if(formatReadingTime!=null){
		String[] time = formatReadingTime.split(":");
		if(time.length<3){
			return "n/a";
		}else{
			String formatted;
			if(time[0].equals("00")){
				if(time[1].charAt(0)=='0'){
					formatted = time[1].replaceFirst("0", "")+" minutes";
				}else{
					formatted = time[1]+" minutes";
				}
			}else{
				if(time[1].charAt(0)=='0'){
					time[1] = time[1].replaceFirst("0", "");
				}
				if(time[0].charAt(0)=='0'){
					time[0] = time[0].replaceFirst("0", "");
				}
				formatted = time[0]+" hours "+time[1]+" minutes";
			}				
			return formatted;
		}
        }else{
        	return "n/a";
        }
	}

	public void setFormatReadingTime(String formatReadingTime){
		this.formatReadingTime = formatReadingTime;
	}
	
	public String getAoFileName() {
		return aoFileName;
	}

	/**
	 * Any call, even with null, marks the book protected.
	 */
	public void setAoFileName(String aoFileName) {
		this.aoFileName = aoFileName;
		isBookProtected = true;
	}

	/**
	 * The list is created lazily, so creators stays null until the first call.
	 */
	public void addCreator(String myCreator) {
		if (creators == null) {
			creators = new ArrayList<String>();
		}
		creators.add(myCreator);
	}

	/**
	 * Creators are joined in insertion order with " , " between them; with none, the result is an
	 * empty string rather than null.
	 */
	public String getAuthor() {
		StringBuffer buffer = new StringBuffer();
		if ((creators != null) && (creators.size() > 0)) {
			for (String creator : creators) {
				if (buffer.length() > 0) {
					buffer.append(" , ");
				}
				buffer.append(creator);
			}
		} else {
			buffer.append("");
		}

		return buffer.toString();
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
		isBookProtected = true;
	}

	public boolean isBookProtected() {
		if(isFacadeBookMode){
			return false;
		}
		return isBookProtected;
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
	
	public boolean getIsFacadeBookMode(){
		return isFacadeBookMode;
	}

	public void setIsFacadeBookMode(boolean isFacadeBookMode) {
		this.isFacadeBookMode = isFacadeBookMode;
	}

	public String getToneLevel() {
		return toneLevel;
	}

	public void setToneLevel(String toneLevel) {
		this.toneLevel = toneLevel;
	}

	public String getAnnotation() {
		return annotation;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}
	
	
}
