/*
 * Supplies bookmark rows for a list. Each row shows a bookmark's display title and its time when
 * one is set. The bookmark whose row id matches the one given as currently being read also shows a
 * headphone icon. The adapter holds a TextToSpeech engine that speakText queues text onto, and a
 * static helper formats millisecond timestamps.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.Bookmark;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bookmark list adapter; also owns its own TextToSpeech engine, created in the constructor,
 * initialised through onInit and released by stopTTS.
 */
public class BookmarkAdapter extends BaseAdapter implements TextToSpeech.OnInitListener{

	private CustomAdapterListener mCallback;
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Bookmark> mBookmarks;
	private TextToSpeech mTextToSpeech;
	/**
	 * Row id of the bookmark being read; getView shows the headphone icon only on the bookmark
	 * whose getRowID equals it. The -1 default is replaced by the constructor argument.
	 */
	private int mCurrentReadingBookmarkId = -1;
	private int lastClickPosition = -1;
	/**
	 * Layout resource inflated for every row; it must contain the title, time and headphone views
	 * that getView looks up.
	 */
	private int currentViewId = 0;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass()
			.getSimpleName());
	
	public BookmarkAdapter(Context context, CustomAdapterListener callback, String currentFileName, List<Bookmark> bookmarks, int currentReadingBookmarkId, int currentViewId)
	{
		this.mContext = context;
		this.mCallback = callback;
		this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mBookmarks = bookmarks;
		this.mCurrentReadingBookmarkId = currentReadingBookmarkId;
		// Passing this as the listener makes the engine call onInit once it has started.
		mTextToSpeech = new TextToSpeech(this.mContext, this);
		this.currentViewId = currentViewId;
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, so no rows show; getItem and getView still index the list
		// directly.
		if ( mBookmarks != null )
			return mBookmarks.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position)
	{
		return mBookmarks.get(position);	
	}

	@Override
	public long getItemId(int i)
	{
		// Every row reports id 0, so ids do not tell bookmarks apart; rows are told apart by
		// position or getItem.
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{	
		// A fresh row is inflated from currentViewId on each call, replacing the view passed in,
		// so nothing carries over from a recycled row and the headphone icon starts as the layout
		// sets it.
		view = mInflater.inflate(this.currentViewId, null);
		TextView txtBookmarkTitle = (TextView)view.findViewById(R.id.list_item_bookmark_title);
		TextView txtTime = (TextView)view.findViewById(R.id.list_item_bookmark_time);
		Bookmark bookmark = mBookmarks.get(position);
		// if it is the current reading bookmark, we need
		// to set the current bookmark display.
		if ( bookmark.getRowID() == mCurrentReadingBookmarkId ) {
			log.debug("***** found the current reading bookmark - " + bookmark.getRowID());
			ImageView bookmarkHeadPhone = (ImageView)view.findViewById(R.id.bookmark_item_headphone);
			bookmarkHeadPhone.setVisibility(View.VISIBLE);
		}
		txtBookmarkTitle.setText(bookmark.getDisplayTitle());
		// A bookmark with no time hides the time view with GONE rather than showing an empty
		// field.
		if( bookmark.getBookMarkTime()!=null) {
			txtTime.setVisibility(View.VISIBLE);
			txtTime.setText(bookmark.getBookMarkTime());
		}else{
			txtTime.setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onInit(int status) {
		// The status argument is not checked; only a NullPointerException from setLanguage is
		// caught, logged and turned into an alert that exits through the current activity.
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			log.error(
					"Failed to initialize tts engine. Exception: "+ e.getMessage(), e);
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}
	
	public void speakText(String textToSpeak) {
    	// Speech is queued with QUEUE_ADD after anything already speaking, and nothing is spoken
    	// once the engine field is null; isAccessibilityEnabled is not consulted here.
    	if(mTextToSpeech != null)
    		speak(textToSpeak, TextToSpeech.QUEUE_ADD);
	}

	/**
	 * Stops speech and releases the engine made in the constructor, ignoring any exception. The
	 * list's screen calls it when it drops this adapter.
	 */
	public void stopTTS() {
		try {
			if (mTextToSpeech != null) {
				mTextToSpeech.stop();
				mTextToSpeech.shutdown();
			}
		} catch (Exception e) {
		}
	}
	
	private void speak(String str, int queueMode) {
		mTextToSpeech.speak(str, queueMode, null, null);
	}
	
	public boolean isAccessibilityEnabled() {
		boolean isEnabled = false;
		try {
			// Any exception from the system service lookup is logged and reported as false.
			isEnabled = ((AccessibilityManager) mContext
					.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
		}
		catch (Exception e) {
			log.error("Error in isAccessibilityEnabled(), ex:"+ e.getMessage(), e);
		}
		return isEnabled;
	}
	
	/**
	 * Formats a millisecond timestamp with the given SimpleDateFormat pattern in the device's
	 * default time zone and locale; an invalid pattern makes the formatter constructor throw
	 * IllegalArgumentException.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date. 
         Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }
	
}
