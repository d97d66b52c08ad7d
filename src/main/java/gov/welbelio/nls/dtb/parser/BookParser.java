/*
 * Turns a book search response into a list of BardBook objects, first reading it as JSON and, when
 * the JSON constructor rejects the text, reading the same text again as XML with a pull parser.
 * getBooks drives both paths. On the XML path it calls parse, which passes each start and end tag
 * to startTag and endTag. These handlers share the current book, the pending item id and the
 * paging flags held in fields. The result code, subcode, message and total stay in fields for the
 * getters to return after getBooks finishes, and the book list and paging values live on the
 * instance between calls.
 */
package gov.welbelio.nls.dtb.parser;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BardBook;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.ext.DefaultHandler2;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser to parse the book search result received in JSON format, falling back to XML format
 * when the data is not valid JSON.
 *
 */
public class BookParser extends DefaultHandler2 {

    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    /**
     * Books collected by either path; getBooks returns this same list object, and the XML fallback
     * clears it before reading.
     */
    private ArrayList<BardBook> mBookList = new ArrayList<>();
    /**
     * Book being filled. In XML it is non-null only between a resultitem or magtitle start tag and
     * that element's end tag, and child tags are ignored while it is null.
     */
    private BardBook mBook = null;

    /**
     * Tag names are compared case-sensitively with equals. Attribute names go through
     * getAttributeValue, which ignores case, and the offset and pagesize parameter names also
     * ignore case.
     */
    private static final String  TAG_NAME_RESULT_ITEM = "resultitem";
    private static final String  TAG_NAME_MAG_TITLE = "magtitle";
    private static final String  ATTRIB_BASE_FILE_NAME = "basefilename";
    private static final String  ATTRIB_BASE_WISH_LIST =  "wishlist";
    private static final String  TAG_NAME_ITEM_FORMAT = "itemformat";
    private static final String  TAG_NAME_ANNOTATION = "annotation";
    private static final String  TAG_NAME_ITEM_ID = "itemid";
    private static final String  TAG_NAME_READING_TIME = "formattedreadingtime";
    private static final String  TAG_NAME_NUM_BRAILLE_VOLUMES = "numbraillevolumes";
    private static final String  TAG_NAME_BRAILLE_VOLUMES = "braillevolumes";
    private static final String  TAG_NAME_UID = "uid";
    private static final String  TAG_NAME_ITEM_TYPE = "itemtype";
    private static final String  TAG_NAME_RESULT_MESSAGE = "message";
    private static final String  TAG_NAME_RESULT_SUBCODE = "subcode";
    private static final String  TAG_NAME_RESULT_CODE = "code";
    private static final String  TAG_NAME_TOTAL_RESULTS = "totalresults";
    private static final String  TAG_NAME_FILE_SIZE = "filesize";
    private static final String  TAG_NAME_TITLE = "title";
    private static final String  TAG_NAME_AUTHOR = "author";
    private static final String  TAG_NAME_SERIES_ITEM = "seriesitem";
    private static final String  TAG_NAME_NARRATOR = "narrator";
    private static final String  TAG_NAME_SUBJECT = "subject";
    private static final String  TAG_NAME_ITEM_URL = "itemURL";
    private static final String  ATTRIB_NAME_URL_EXPIRES_UTC = "URLexpiresUTC";
    private static final String  ATTRIB_NAME_PARAM_NAME = "name";
    private static final String  TAG_NAME_QUERYPARAMS = "queryparams";
    private static final String  TAG_NAME_QUERYPARAM = "parameter";
    private static final String  ATTRIB_VALUE_OFFSET = "offset";
    private static final String  ATTRIB_VALUE_PAGE_SIZE = "pagesize";
    private static final String  TAG_NAME_TOTAL = "total";
    private static final String  ATTRIB_NAME_COUNT = "count";
    private static final String  TAG_NAME_ISSUE = "issue";

    /**
     * Status returned by the getters. The XML path copies the text of code, subcode and message
     * tags, and the JSON path sets code and subcode itself.
     */
    private String code;
    private String subcode;
    private String message;
    /**
     * Text of the current item's itemid tag. endTag uses it as the book id only when no uid tag
     * has set one.
     */
    private String itemID;

    /**
     * Set on reaching queryparams or totalresults and never cleared, so parameter and total tags
     * are honoured anywhere after that point in the document.
     */
    private boolean queryParamsFlag = false;
    private boolean totalResultsFlag = false;
    /**
     * -1 marks a value the XML has not supplied, while the JSON path starts each of these at 0.
     * The values are copied into each book when it is created, so they must come before the items
     * they describe.
     */
    private int total = -1;
    private int offset = -1;
    private int pagesize = -1;



    /**
     * Walks the document event by event and hands each start and end tag to startTag and endTag.
     * Text events are skipped here because the tag handlers pull the text they need themselves.
     */
    private void parse(XmlPullParser parser) throws Exception  {

        int event;
            event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                startTag(parser.getPrefix(), parser.getName(), parser);
            }

            if (event == XmlPullParser.END_TAG) {
                endTag(parser.getPrefix(), parser.getName(), parser);
            }

            // A handler may have advanced the parser through getTextValue, so this event follows
            // whatever that call consumed.
            event = parser.next();
        }



    }

    /**
     * Reads the text of the element whose start tag is current by advancing the parser one event:
     * a TEXT event returns its text, and any other event returns null. parse() never sees the
     * consumed event, so for an empty element such as <title/> the end tag is used up here and
     * does not reach endTag.
     */
    private String getTextValue(XmlPullParser parser) throws Exception {

        String value = null;
        int eventType = parser.next();
        if (eventType == XmlPullParser.TEXT) {
            value = parser.getText();
        }
        return value;
    }


    /**
     * Returns the named attribute of the current start tag, matching names without regard to case.
     * When several attributes match, the last one wins, and null is returned when none matches.
     * getAttributeCount gives -1 when the parser is not on a start tag, and the check guards
     * against that.
     */
    private String getAttributeValue(XmlPullParser parser, String attribName) throws Exception {
        int count;
        String value = null;
        count = parser.getAttributeCount();
        if(-1 != count) {
            for(int i = 0; i < count; i++){
                String name = parser.getAttributeName(i);
                if(name.equalsIgnoreCase(attribName)){
                    value = parser.getAttributeValue(i);
                }

            }
        }
        return value;
    }

    /**
     * Handles one start tag. Paging and status tags update parser fields, resultitem and magtitle
     * start a new book, and the other tags fill the current book only while one is open. The
     * status branches are tested before the book branches, so a code, subcode or message tag
     * updates the parser fields even inside an item.
     */
    private void startTag(String namespace, String tag, XmlPullParser parser) throws Exception {
        if(TAG_NAME_QUERYPARAMS.equals(tag)){
            queryParamsFlag = true;
        }  else if(queryParamsFlag && TAG_NAME_QUERYPARAM.equals(tag)) {
            String propertyName = getAttributeValue(parser, ATTRIB_NAME_PARAM_NAME);
            if(propertyName.equalsIgnoreCase(ATTRIB_VALUE_OFFSET)){
                // Text that is not a whole number makes Integer.parseInt throw, which ends the
                // parse and becomes the RuntimeException thrown by getBooks.
                String tempValue = getTextValue(parser);
                if(tempValue != null)
                    offset = Integer.parseInt(tempValue);
                log.debug("*** offset:" + offset);
            } else if(propertyName.equalsIgnoreCase(ATTRIB_VALUE_PAGE_SIZE)){
                String tempValue = getTextValue(parser);
                if(tempValue != null)
                    pagesize = Integer.parseInt(tempValue);
                log.debug("*** pagesize:" + pagesize);
            }
        } else if(TAG_NAME_TOTAL_RESULTS.equals(tag)){
            totalResultsFlag = true;
        } else if(totalResultsFlag && TAG_NAME_TOTAL.equals(tag)) {
            String tempValue = getTextValue(parser);
            if(tempValue != null)
                total = Integer.parseInt(tempValue);
            log.debug("*** total:" + total);
        } else if(TAG_NAME_RESULT_CODE.equals(tag)) {
            setCode(getTextValue(parser));
        } else if(TAG_NAME_RESULT_SUBCODE.equals(tag)) {
            setSubcode(getTextValue(parser));
        } else if(TAG_NAME_RESULT_MESSAGE.equals(tag)) {
            setMessage(getTextValue(parser));
        } else if (TAG_NAME_RESULT_ITEM.equals(tag)) {
            String wishList = getAttributeValue(parser, ATTRIB_BASE_WISH_LIST);
            // The book is added to the list at once, so the child tags that follow fill it in
            // place. Its paging values are the ones seen so far in the document.
            mBook = new BardBook();
            mBook.setPageSize(pagesize);
            mBook.setOffset(offset);
            mBookList.add(mBook);

            mBook.setWishList(wishList);
        } else if (TAG_NAME_MAG_TITLE.equals(tag)) {
            // The attribute is read first because getTextValue moves the parser off the start tag,
            // after which its attributes can no longer be read.
            String baseFileName = getAttributeValue(parser, ATTRIB_BASE_FILE_NAME);
            mBook = new BardBook();
            String title = getTextValue(parser);
            mBook.setTitle(title);
            mBook.setPageSize(pagesize);
            mBook.setOffset(offset);
            // This element's own end tag closes the book, so a magazine entry gets only its title,
            // file name and paging values here.
            mBook.setFromBrowseMagazine(true);
            mBook.setBaseFileName(baseFileName);
            mBookList.add(mBook);
        } else if (mBook != null && tag.equals(TAG_NAME_AUTHOR)) {

            mBook.addAuthor(getTextValue(parser));

        } else if (mBook != null && tag.equals(TAG_NAME_NARRATOR)) {
            mBook.addNarrators(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_ITEM_TYPE)) {
            mBook.setItemType(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_ITEM_FORMAT)) {
            mBook.setItemFormat(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_ANNOTATION)) {
            mBook.addAnnotations(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_FILE_SIZE)) {
            // If setFileSize throws on the text, the error is logged and the book stays in the
            // list without a size.
            String size = getTextValue(parser);
            if(size != null){
                try {
                    mBook.setFileSize(size);
                } catch(Exception e) {
                    log.error("unable to parse file size, error:" + e.getMessage(), e);
                }
            }
        } else if (mBook != null && tag.equals(TAG_NAME_TITLE)) {
            String title = getTextValue(parser);
            mBook.setTitle(title);
        } else if (mBook != null && tag.equals(TAG_NAME_READING_TIME)) {
            mBook.setFormattedReadingTime(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_ITEM_ID)) {
            // Held aside rather than set, so a uid tag anywhere in the item takes priority; endTag
            // applies this value.
            itemID = getTextValue(parser);
        } else if (mBook != null && tag.equals(TAG_NAME_UID)) {
            String value = getTextValue(parser);
            // Upper-cased with Locale.US so the result does not depend on the device locale, e.g.
            // "db12345" becomes "DB12345".
            if (value != null)
                mBook.setBookId(value.toUpperCase(Locale.US));
        } else if (mBook != null && tag.equals(TAG_NAME_BRAILLE_VOLUMES)) {
            // braillevolumes (count attribute) and numbraillevolumes (text) set the same value, so
            // whichever comes later in the item wins.
            String value = getAttributeValue(parser, ATTRIB_NAME_COUNT);
            mBook.setBrailleVolumes(value);
        } else if (mBook != null && tag.equals(TAG_NAME_NUM_BRAILLE_VOLUMES)) {
            mBook.setBrailleVolumes(getTextValue(parser));
        }  else if (mBook != null && tag.equals(TAG_NAME_SERIES_ITEM)) {
            mBook.addSeries(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_SUBJECT)) {
            mBook.addSubjects(getTextValue(parser));
        } else if (mBook != null && tag.equals(TAG_NAME_ITEM_URL)) {
            // The expiry attribute is read before the text because the attributes belong to the
            // start tag that getTextValue moves past.
            String urlExpiresUTC = getAttributeValue(parser, ATTRIB_NAME_URL_EXPIRES_UTC);
            mBook.setItemURL(getTextValue(parser));
            mBook.setUrlExpiresUTC(urlExpiresUTC);
        } else if (mBook != null && tag.equals(TAG_NAME_ISSUE)) {
            mBook.setIssue(getTextValue(parser));
        }
    }

    /**
     * Closes the current book at the end of a resultitem or magtitle; all other end tags are
     * ignored.
     */
    private void endTag(String namespace, String tag, XmlPullParser parser) throws Exception {
        if (tag.equals(TAG_NAME_RESULT_ITEM)) {
            // A uid already seen in the item has set the id. Otherwise the itemid text is used,
            // and with neither the book stays in the list without an id.
            if (mBook != null && mBook.getBookId() == null) {
                if (itemID != null)
                    mBook.setBookId(itemID);
                else{
                    log.error("book has no itemID nor UID");
                }
            }
            // Clearing both fields stops tags between items from landing on the previous book, and
            // stops an itemid from carrying over into the next one.
            mBook = null;
            itemID = null;
        } else if (tag.equals(TAG_NAME_MAG_TITLE)) {
            mBook = null;
            itemID = null;
        }
    }


    /**
     * Parses a search response and returns the books found. A JSONException, which the JSONObject
     * constructor throws for text that is not a JSON object, sends the same text through the XML
     * parser instead. A failure on the XML path is logged and rethrown as a RuntimeException. On
     * the JSON path, entries with missing parts are skipped or given defaults rather than
     * rejected.
     */
    public List<BardBook> getBooks(String jSonData) {
                try {
                    JSONObject jsonObject = new JSONObject(jSonData);

                    // The JSON path counts paging from 0, where the XML path uses -1 for absent
                    // values.
                    total = 0;
                    pagesize = 0;
                    offset = 0;


                    // With a pagination object the response is reported as code "0", subcode "4";
                    // without one, as code "1", subcode "0". Numbers missing inside pagination
                    // read as 0 through optInt.
                    JSONObject pagination = jsonObject.optJSONObject("pagination");
                   if(pagination != null) {
                       pagesize = pagination.optInt("count");
                       offset = pagination.optInt("offset");
                       total = pagination.optInt("totalResults");
                       code = "0";
                       subcode = "4";
                   } else {
                       code = "1";
                       subcode = "0";
                   }

                    //Get the instance of JSONArray that contains JSONObjects
                    JSONArray jsonArray = jsonObject.optJSONArray("results");

                    // A response with no results array returns the list unchanged; only the status
                    // and paging fields are updated.
                    if(jsonArray != null){
                        for(int index=0; index < jsonArray.length(); index++) {

                            // The opt lookups return null, empty strings or defaults instead of
                            // throwing, so a malformed entry is skipped without ending the loop.
                            JSONObject resultObjects = jsonArray.optJSONObject(index);
                            if(resultObjects == null)
                                continue;

                            JSONObject detailsObjects = resultObjects.optJSONObject("details");
                            if(detailsObjects == null)
                                continue;

                            // only items with a checksum and a file size are usable
                            if(detailsObjects.optString("md5").isEmpty() || detailsObjects.optInt("fileSize", -1) == -1)
                                continue;

                            List<String> authors = new ArrayList<>();
                            List<String> narrators = new ArrayList<>();
                            List<String> annotations = new ArrayList<>();
                            List<String> urls = new ArrayList<>();
                            List<String> subjects = new ArrayList<>();
                            List<String> series = new ArrayList<>();

                            String id = resultObjects.optString("id");
                            String type = resultObjects.optString("type");
                            String format = resultObjects.optString("format");
                            Boolean isMusic = resultObjects.optBoolean("isMusic");
                            String loadDate = resultObjects.optString("loadDate");
                            String md5 = detailsObjects.optString("md5");
                            // Past the check above this cannot be -1; it is stored on the book as
                            // a string.
                            int fileSize = detailsObjects.optInt("fileSize", -1);
                            JSONArray titles = detailsObjects.optJSONArray("titles");
                            String language;
                            String title;
                            JSONObject titlesObject;
                            // Only the first titles entry is read. An empty title falls back to
                            // titleShort, and an empty language falls back to the first entry of
                            // languages. For example, titles [{"value":"","language":"eng"}] with
                            // titleShort "Emma" gives title "Emma" and language "eng".
                            if(titles != null && (titlesObject = titles.optJSONObject(0)) != null){
                                title =  titlesObject.optString("value");
                                language =  titlesObject.optString("language");
                            } else {
                                language = "";
                                title = "";
                            }
                            if(title.isEmpty()){
                                title = detailsObjects.optString("titleShort");
                            }
                            if(language.isEmpty()){
                                JSONArray languages = detailsObjects.optJSONArray("languages");
                                if(languages != null)
                                    language = languages.optString(0);
                            }


                            // Authors come only from the value array of the first authors entry,
                            // with empty strings dropped. Narrators below follow the same rule.
                            JSONArray jsonAuthorArray = detailsObjects.optJSONArray("authors");
                            authors.clear();
                            JSONObject authorsObject;
                            if (jsonAuthorArray != null){

                                if((authorsObject = jsonAuthorArray.optJSONObject(0)) != null) {

                                    JSONArray authors_jsonArray = authorsObject.optJSONArray("value");
                                    if (authors_jsonArray != null) {
                                        for (int i = 0; i < authors_jsonArray.length(); i++) {
                                            String tempValue = authors_jsonArray.optString(i);
                                            if (!tempValue.isEmpty())
                                                authors.add(tempValue);
                                        }
                                    }
                                }
                            }

                            JSONArray jsonNarratorsArray = detailsObjects.optJSONArray("narrators");
                            narrators.clear();
                            JSONObject narratorsObject;
                            if(jsonNarratorsArray != null) {
                                if(( narratorsObject= jsonNarratorsArray.optJSONObject(0)) != null) {
                                    JSONArray narrator_jsonArray = narratorsObject.optJSONArray("value");
                                    if (narrator_jsonArray != null) {
                                        for (int i = 0; i < narrator_jsonArray.length(); i++) {
                                            String tempValue = narrator_jsonArray.optString(i);
                                            if(!tempValue.isEmpty())
                                                narrators.add(tempValue);
                                        }
                                    }
                                }
                            }

                            // Only the first annotation's value is kept, and it is added even when
                            // empty.
                            annotations.clear();
                            JSONArray annotationsArray = detailsObjects.optJSONArray("annotations");
                            JSONObject annotationsObject;
                            if(annotationsArray != null) {
                                if((annotationsObject = annotationsArray.optJSONObject(0)) != null) {
                                    annotations.add(annotationsObject.optString("value"));
                                }
                            }


                            // A missing readingTime reads as 0, which leaves the formatted reading
                            // time unset on the book.
                            int readingTime = detailsObjects.optInt("readingTime");
                            String brailleVolumes = detailsObjects.optString("numBrailleVolumes");
                            urls.clear();
                            // URL, subject and series entries are copied in order, without the
                            // empty-string filter used for authors and narrators.
                            JSONArray urlsArray = detailsObjects.optJSONArray("urls");
                            if(urlsArray != null) {
                                for (int i = 0; i < urlsArray.length(); i++) {
                                    urls.add(urlsArray.optString(i));
                                }
                            }

                            subjects.clear();
                            JSONArray subjectsArray = detailsObjects.optJSONArray("subjects");
                            if(subjectsArray != null) {
                                for (int i = 0; i < subjectsArray.length(); i++) {
                                    subjects.add(subjectsArray.optString(i));
                                }
                            }
                            series.clear();
                            JSONArray seriesArray = detailsObjects.optJSONArray("series");
                            if(seriesArray != null) {
                                for (int i = 0; i < seriesArray.length(); i++) {
                                    series.add(seriesArray.optString(i));
                                }
                            }

                            // readingTime is in seconds
                            int remainingSeconds = readingTime;
                            // Seconds short of a whole minute are dropped. For readingTime 3725:
                            // minutes = 62, hours = 1, then minutes = 62 % 60 = 2, which selects
                            // hh_hour__mm_minutes with (1, 2).
                            int minutes = remainingSeconds / 60;
                            int hours = minutes / 60;
                            minutes = minutes % 60;
                            String readingtime = "";
                            // Singular or plural string resources are chosen from the hour and
                            // minute counts. They are loaded through the current activity, so one
                            // must be available while JSON is parsed.
                            if(hours == 0){
                                if(minutes == 0){
                                    readingtime = AppData.getCurrentActivity().getString(R.string.zero_minute);
                                } else if(minutes == 1) {
                                    readingtime = String.format(AppData.getCurrentActivity().getString(R.string.mm_minute), minutes);
                                } else {
                                    readingtime = String.format(AppData.getCurrentActivity().getString(R.string.mm_minutes), minutes);
                                }
                            } else {
                                if(hours == 1){
                                    if(minutes == 0){
                                        readingtime = String.format(AppData.getCurrentActivity().getString(R.string.hh_hour), hours);
                                    } else if(minutes == 1) {
                                        readingtime = String.format(AppData.getCurrentActivity().getString(R.string.hh_hour__mm_minute), hours, minutes);
                                    } else {
                                        readingtime = String.format(AppData.getCurrentActivity().getString(R.string.hh_hour__mm_minutes), hours, minutes);
                                    }
                                } else if(hours > 1) {
                                    if(minutes == 0){
                                        readingtime = String.format(AppData.getCurrentActivity().getString(R.string.hh_hours), hours);
                                    } else if(minutes == 1) {
                                        readingtime = String.format(AppData.getCurrentActivity().getString(R.string.hh_hours__mm_minute), hours, minutes);
                                    } else {
                                        readingtime = String.format(AppData.getCurrentActivity().getString(R.string.hh_hours__mm_minutes), hours, minutes);
                                    }
                                }
                            }

                            // Page size, offset and total come from the pagination values read
                            // before the loop, and the wish-list value is always "no" on this
                            // path.
                            mBook = new BardBook();
                            mBook.setPageSize(pagesize);
                            mBook.setOffset(offset);
                            mBook.setTotalResults(total);

                            mBook.setBookId(id);
                            mBook.setItemType(type);
                            mBook.setItemFormat(format);
                            mBook.setLoadDate(loadDate);
                            mBook.setMd5(md5);
                            mBook.setFileSize(String.valueOf(fileSize));
                            mBook.setTitle(title);
                            mBook.setLanguage(language);
                            mBook.setAuthors(authors);
                            mBook.setNarrators(narrators);
                            mBook.setAnnotations(annotations);
                            // Only a non-zero reading time sets the formatted string on the book.
                            if(readingTime != 0)
                                mBook.setFormattedReadingTime(readingtime);
                            mBook.setBrailleVolumes(brailleVolumes);
                            mBook.setUrls(urls);
                            mBook.setSubjects(subjects);
                            mBook.setSeries(series);
                            mBook.setWishList("no");

                            mBookList.add(mBook);

                        }
                    }

                    return mBookList;

                } catch (JSONException e) {
                    // not JSON, parse the data as XML instead
                    e.printStackTrace();
                    // Removes any books already in the list before the XML pass.
                    mBookList.clear();
                    try {
                        // Sets the xmlpull SAX2 driver as the JVM-wide SAX driver through a system
                        // property; the pull parser below is created from XmlPullParserFactory
                        // directly.
                        System.setProperty( "org.xml.sax.driver","org.xmlpull.v1.sax2.Driver" );
                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                        XmlPullParser parser = factory.newPullParser();
                        parser.setInput(new StringReader(jSonData));
                        parse(parser);
                        log.debug("Parsing completed, number of books:" + mBookList.size());
                    } catch (Exception b) {
                        log.error("getBooks() failed to parse the xml request, error:" + b.getMessage(), b);
                        // The cause is logged above and is not attached to this exception.
                        throw new RuntimeException("Unable to get the books.");
                    }

                    return mBookList;
                }
    }



    /**
     * Status code from the last parse: "0" or "1" on the JSON path, or the text of a code tag on
     * the XML path, null if none was seen.
     */
    public String getCode() {
                return code;
            }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSubcode() {
        return subcode;
    }

    public void setSubcode(String subcode) {
        this.subcode = subcode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * From pagination on the JSON path (0 when absent), or from the total tag inside totalresults
     * on the XML path, where it stays -1 if never given.
     */
    public int getTotal() {
        return total;
    }


}
