/*
 * Holds one catalog item's metadata, filled through setters and adders, and derives display text
 * from it. List fields start null; their get methods create and store an empty list, and the add
 * methods append to that same list, so returned lists are live. getDetails, getAuthor, getSubject
 * and getSeriesItem join list entries into display strings. getBookId strips a fixed prefix, and
 * setLoadDate parses a UTC timestamp into both a Date and a short display string.
 */
package gov.welbelio.nls.dtb.model;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BardBook 
{
	/**
	 * Each instance creates its own wrapper, named after the runtime class.
	 */
	private final Log4jHelper log =  Log4jHelper.getLog4JLogger(getClass().getSimpleName());
	private String title;

	private boolean isFromBrowseMagazine = false;
	private int pageSize;
	private int offset;
	private List<String> authors;
	private String narrator;
	private String formattedReadingTime;
	private String bookId;
	private String itemType;
	private String itemFormat;
	private List<String> subjects;
	private List<String> narrators;
	private List<String> series;
	private List<String> annotations;
	private String fileSize;
	private String baseFileName;
	private String brailleVolumes;
	private boolean isChecked;
	private String fileDefiniteName;
	private String wishList;
	private String itemURL;
	private String urlExpiresUTC;
	private String language;
	private String md5;
	private Date loadDate;
	private String loadDateString;
	private int totalResults;
	private String issue;
	private List<String> urls;
	private Boolean existWishList = false;

	public boolean isFromBrowseMagazine() {
		return isFromBrowseMagazine;
	}

	public void setFromBrowseMagazine(boolean isFromBrowseMagazine) {
		this.isFromBrowseMagazine = isFromBrowseMagazine;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public List<String> getAuthors() {
		return authors;
	}

	public void setAuthors(List<String> authors) {
		this.authors = authors;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) 
	{
		this.title = title;

	}
	
	public String getNarrator() {
		return narrator;
	}

	public void setNarrator(String narrator) {
		this.narrator = narrator;
	}
	/**
	 * Returns trimmed text, or an empty string when unset, so callers never get null.
	 */
	public String getFormattedReadingTime() {
		if(formattedReadingTime!=null)
			return formattedReadingTime.trim();
		else
			return "";
	}

	public void setFormattedReadingTime(String formattedReadingTime) {
		this.formattedReadingTime = formattedReadingTime;
	}

	/**
	 * Null names are skipped but the list is still created, so after addAuthor(null) getAuthors
	 * returns an empty list rather than null.
	 */
	public void addAuthor(String title) {
		
		if (authors == null) {
			authors = new ArrayList<String>();
		}
		if (title != null) 
		{

			authors.add(title);
		}
	}

	/**
	 * Needs AppData's current activity to read the label strings whenever authors or a narrator
	 * are present. For example, authors ["Smith ", "Jones"] with narrator "Lee" give the plural
	 * author label, "Smith; Jones", then ". ", then the narrator label and "Lee".
	 */
	public String getDetails() {
		
		StringBuffer details = new StringBuffer();
		
		if(authors!=null && authors.size()>0){
			
			if(authors.size() > 1){
				
				details.append(AppData.getCurrentActivity().getString(R.string.Authors__));
				
			}else{
				
				details.append(AppData.getCurrentActivity().getString(R.string.Author__));
			}
			
			
			int i =0;
			for(String author: authors){
				i++;
				if(author!=null){
					details.append(author.trim());
				}
				// The counter keeps the separator off the last entry; a null entry still gets a
				// separator after it.
				if(i<authors.size()){
					details.append("; ");
				}
			}
		}
		
		
		// The period separator is added only when both parts exist.
		if(narrator!=null&&authors!=null&&authors.size()>0){
			details.append(". ");
		}
					
		
		if(narrator!=null){
			details.append(AppData.getCurrentActivity().getString(R.string.Narrator__))
			.append(narrator.trim());
		}
		
		return details.toString().trim();
	}

	/**
	 * A stored "US-NLS-DB12345" returns "DB12345"; ids without that prefix come back unchanged,
	 * and getFullBookId gives the stored form.
	 */
	public String getBookId() 
	{
		if(bookId!=null && bookId.startsWith("US-NLS-"))
		{
			return bookId.substring("US-NLS-".length());
		}
		
		return bookId;
	}
	
	public String getFullBookId()
	{
		return bookId;
	}
	
	public void setBookId(String _bookId) 
	{
		// Uppercasing means that a lowercase "us-nls-" prefix still matches in getBookId; a null
		// id throws here.
		bookId = _bookId.toUpperCase();
	}

	/**
	 * Joins trimmed entries with " , ", so [" Smith", "Jones "] gives "Smith , Jones"; an empty or
	 * unset list yields "".
	 */
	public String getAuthor() 
	{
		StringBuffer buffer = new StringBuffer();
		if(authors!=null&&authors.size()>0)
		{
			for(String value: authors){
				if(buffer.length()>0){
					buffer.append(" , ");
				}
				buffer.append(value.trim());
			}
		}else
		{
			buffer.append("");
		}
		return buffer.toString().trim();
	}

	public String getItemType() 
	{
		return itemType;
	}

	public void setItemType(String _itemType) 
	{
		itemType = _itemType;
	}

	public String getItemFormat() 
	{
		return itemFormat;
	}

	public void setItemFormat(String _itemFormat) 
	{
		itemFormat = _itemFormat;
	}

	/**
	 * Stores the new empty list, so later adds through the returned reference are kept.
	 */
	public List<String> getAnnotations() {
		if(annotations==null){
			annotations = new ArrayList<String>();
		}
		return annotations;
	}


	public void setAnnotations(List<String> annotations) 
	{
		this.annotations = annotations;
	}
	public void addAnnotations(String annotation) 
	{
		if(annotations==null){
			annotations = new ArrayList<String>();
		}
		if(annotations!=null){
			annotations.add(annotation);
		}
	}
	/**
	 * Returns 0 when the size is unset or not a whole number, and logs the parse failure in the
	 * second case.
	 */
	public long getFileSizeLong()
	{
		long fileSizeLong = 0;
		
		try
		{
	    	if(fileSize != null)
	    	{
	    		fileSizeLong = Long.valueOf(fileSize).longValue();
	    	}
		}
		catch(Exception e)
		{
			log.error("Unable to convert the file size, error:"+e.getMessage(),e);
		}
    	
    	return fileSizeLong;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	
	/**
	 * Entries are concatenated with no separator between them.
	 */
	public String getAnnotationsInText()
	{
		StringBuilder sb = new StringBuilder();
		if(annotations!=null && annotations.size()>0)
		{
			for (String value : annotations)
			{
				sb.append(value);
			}
			
		}
		return sb.toString();
	}
	public String getBaseFileName() {
		return baseFileName;
	}

	public void setBaseFileName(String baseFileName) {
		this.baseFileName = baseFileName;
	}
	
	public String getBrailleVolumes() {
		return brailleVolumes;
	}

	public void setBrailleVolumes(String brailleVolumes) {
		this.brailleVolumes = brailleVolumes;
	}

	public List<String> getNarrators() {
		if(narrators==null)
		{
			narrators = new ArrayList<String>(); 
		}
		return narrators;
	}

	public void setNarrators(List<String> narrators) {
		this.narrators = narrators;
	}
	public void addNarrators(String narrator) 
	{
		if(narrators==null){
			narrators = new ArrayList<String>();
		}
		if(narrators!=null){
			narrators.add(narrator);
		}
	}
	public List<String> getSeries() 
	{
		if(series==null)
		{
			series = new ArrayList<String>(); 
		}
		return series;
	}

	/**
	 * Applies the same joining rule as getAuthor to the series entries.
	 */
	public String getSeriesItem() 
	{
		StringBuffer buffer = new StringBuffer();
		if(series!=null&&series.size()>0)
		{
			for(String value: series){
				if(buffer.length()>0){
					buffer.append(" , ");
				}
				buffer.append(value.trim());
			}
		}else
		{
			buffer.append("");
		}
		return buffer.toString().trim();
	}
	public void setSeries(List<String> series) {
		this.series = series;
	}
	
	public void addSeries(String seriesItem) {
		
		if(series==null){
			series = new ArrayList<String>();
		}
		if(series!=null){
			series.add(seriesItem);
		}
	}
	
	public List<String> getSubjects() {
		
		if(subjects==null){
			
			subjects = new ArrayList<String>();
		}
		return subjects;
	}
	/**
	 * Applies the same joining rule as getAuthor to the subjects.
	 */
	public String getSubject() {
		StringBuffer buffer = new StringBuffer();
		if(subjects!=null&&subjects.size()>0)
		{
			for(String value: subjects){
				if(buffer.length()>0){
					buffer.append(" , ");
				}
				buffer.append(value.trim());
			}
		}else
		{
			buffer.append("");
		}
		return buffer.toString().trim();
	}
	
	public void setSubjects(List<String> subjects) {
		this.subjects = subjects;
	}
	
	public void addSubjects(String subject) {
		
		if(subjects==null){
			
			subjects = new ArrayList<String>();
		}
		if(subjects!=null){
			subjects.add(subject);
		}
	}
	
	public boolean isChecked()
	{
		return isChecked;
	}

	public void setChecked(boolean isChecked)
	{
		this.isChecked = isChecked;
	}
	
	/**
	 * Strips one leading "The ", "A " or "An ". The match is case-sensitive and needs the space,
	 * so "Theory" is kept whole. It then capitalizes the first letter and lowercases the rest, so
	 * "The Old Man" becomes "Old man". title must be non-null and leave at least one character.
	 * The result overwrites any value set through setFileDefiniteName.
	 */
	public String getFileDefiniteName() 
	{
		if(title.startsWith("The "))
		{
			fileDefiniteName = title.substring("The ".length());
		}else if(title.startsWith("A "))
		{
			fileDefiniteName = title.substring("A ".length());
		}else if(title.startsWith("An "))
		{
			fileDefiniteName = title.substring("An ".length());
		}else
		{
			fileDefiniteName = title;
		}
		fileDefiniteName = fileDefiniteName.substring(0, 1).toUpperCase() + fileDefiniteName.substring(1).toLowerCase();
		return fileDefiniteName;
	}

	public void setFileDefiniteName(String fileDefiniteName) {
		this.fileDefiniteName = fileDefiniteName;
	}
	
	public String getWishList() {
		return wishList;
	}

	public void setWishList(String wishList) {
		this.wishList = wishList;
	}

	public String getItemURL() {
		return itemURL;
	}

	public void setItemURL(String itemURL) {
		this.itemURL = itemURL;
	}
	
	public String getUrlExpiresUTC() {
		return urlExpiresUTC;
	}

	public void setUrlExpiresUTC(String urlExpiresUTC) {
		this.urlExpiresUTC = urlExpiresUTC;
	}

	public String getIssue(){
		return issue;
	}
	
	public void setIssue(String issue){
		this.issue = issue;
	}
	
	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public Date getLoadDate() {
		return loadDate;
	}
	
	public String getLoadDateString() {
		
		return loadDateString;
	}
	
	/**
	 * Expects a UTC timestamp ending in a literal Z. It is parsed in UTC but reformatted as "MMM
	 * dd, yyyy" in the device's default time zone, so the day shown can differ from the UTC day.
	 * On a parse failure, both the Date and the display string become null.
	 */
	public void setLoadDate(String loadDate) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat newformatter = new SimpleDateFormat("MMM dd, yyyy");
		String dateString = null; 
		Date date = null;
		try {
			date = formatter.parse(loadDate);
			dateString = newformatter.format(date);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.loadDate = date;
		this.loadDateString = dateString;		
		
	}
	
	public String getMd5() { 
    	
        return md5;
      
    }
    
    public void setMd5(String md5) {
    
        this.md5 = md5;
    
    }

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * Like the other list getters, stores the new empty list so that later adds through the
	 * returned reference are kept.
	 */
	public List<String> getUrls() {
		if(urls==null){
			
			urls = new ArrayList<String>();
		}
		return urls;
	}

	public void setUrls(List<String> urls) {
		this.urls = urls;
	}
}
