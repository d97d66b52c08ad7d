/*
 * Lists braille bookmarks, one freshly inflated row per position, each showing a bookmark's title.
 * A tap passes that bookmark to the CustomAdapterListener. A long press asks the listener for a
 * delete dialog, except at the first and last positions, where an alert is shown and spoken
 * instead. A TextToSpeech engine created in the constructor speaks that message; stopTTS releases
 * it.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BrailleBookmark;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;
import java.util.Locale;

public class BrailleBookmarkAdapter extends BaseAdapter implements TextToSpeech.OnInitListener {
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private List<BrailleBookmark> mBookmarks;
	private CustomAdapterListener mCallback;
	private LayoutInflater mInflater;
	private Context mContext;
	private int lastClickPosition = -1;
	private TextToSpeech mTextToSpeech;
	private TextView mTextViewTitle;

	public BrailleBookmarkAdapter(Context context,
			CustomAdapterListener callback, TextView tv,
			String positionString, List<BrailleBookmark> bookmarks) {
		mContext = context;
		mCallback = callback;
		mTextViewTitle = tv;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBookmarks = bookmarks;
		mTextToSpeech = new TextToSpeech(mContext, this);
	}

	@Override
	public int getCount() {
		// A null bookmark list counts as zero rows.
		if (mBookmarks != null) {
			return mBookmarks.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		return mBookmarks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated each time, so each row's listeners
		// capture exactly its own position.
		View view = mInflater.inflate(R.layout.braille_bookmark_item, null);
		
		// Setting bookmark title
		TextView tvBookmarkTitle = (TextView) view.findViewById(R.id.list_item_braille_bookmark_title);
		tvBookmarkTitle.setText(mBookmarks.get(position).getTitle());
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				log.debug("braille bookmark onClick is called.");

				// A failing lookup or callback is logged and not passed to the list.
				try {
					BrailleBookmark bookmark = mBookmarks.get(position);
					mCallback.onClick(bookmark);					
				} catch (Exception e) {
					log.error("Fail to play at bookmark.", e);
				}
			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {				
				try {
					log.debug("position:" + position + ", bookmark size:" + mBookmarks.size());
					// The first and last positions are never offered for deletion. With two
					// bookmarks, positions 0 and 1 are both protected; with one, position 0 is.
					if(position == 0 || position == (mBookmarks.size()-1) ) {
						log.debug("bookmark cannot be deleted at first and last position.");
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.bookmark_cannot_be_deleted);
						speakText(mContext.getString(R.string.bookmark_cannot_be_deleted));
					}
					else {
						mCallback.showDeleteBookmarkDialog(position);	
					}
				} catch (Exception e) {
			          log.error("unable to delete bookmark at pos:"+position, e);                                                                				
				}	
				// Returning true consumes the long press.
				return true;
			}
		});

		return view;
	}	
	
	@Override
	public void onInit(int status) {
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException nullPointerException) {
			log.error("Failed to initialize tts engine. Exception: " + nullPointerException.getMessage(),nullPointerException);

			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(),R.string.tts_engine_failed);
		}
	}
	
	public void speakText(String text) {
		// Unlike the move-to adapter, speech here does not check whether accessibility is enabled.
		if (mTextToSpeech != null) {
			speak(text, TextToSpeech.QUEUE_ADD);
		}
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
	
	/**
	 * From API 21 the four-argument speak is used with null params and utterance id; older devices
	 * use the three-argument form.
	 */
	private void speak(String text, int queueMode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mTextToSpeech.speak(text, queueMode, null, null);
		} else {
			mTextToSpeech.speak(text, queueMode, null);
		}
	}
	
	/**
	 * Returns false when the AccessibilityManager lookup or query throws.
	 */
	public boolean isAccessibilityEnabled() {
		boolean isAccessibilityEnabled = false;
		try {
			AccessibilityManager am = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
			isAccessibilityEnabled = am.isEnabled();
		} catch (Exception ex) {
			log.error("Error in isAccessibilityEnabled(), ex:" + ex.getMessage(), ex);
		}
		return isAccessibilityEnabled;
	}
}
