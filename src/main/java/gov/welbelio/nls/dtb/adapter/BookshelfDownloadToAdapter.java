/*
 * Builds a tree of folders for choosing where a download goes. Each top-level row holds a nested
 * container, which addChildren fills recursively with the subfolders BookshelfService returns for
 * each folder id. Folders listed in lastDownloadedParentIds start expanded, and the row of the
 * last download folder takes focus. Tapping a row passes its folder to the fragment's downloadTo.
 * Tapping the indicator toggles the subtree and, when accessibility is on, speaks the new state
 * through the adapter's own TextToSpeech engine, which stopTTS releases.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.BookshelfDownloadToFragment;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;
import java.util.Locale;

public class BookshelfDownloadToAdapter extends BaseAdapter implements TextToSpeech.OnInitListener {
	
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private Context mContext;
	private List<BookshelfItem> data;
	/**
	 * Ids of folders whose subtrees are opened as they are built; addChildren checks every child
	 * against it.
	 */
	private List<Integer> lastDownloadedParentIds; 
	/**
	 * Folder id whose row requests focus when it is built inside an opened parent.
	 */
	private int lastDownloadedFolderId;
	/**
	 * Compared with AppUtils.THEME_BLACK to pick the _bg variants of the plus and minus icons.
	 */
	private String currentTheme;
	private BookshelfService bookshelfService;
	private TextToSpeech mTextToSpeech;
	private BookshelfDownloadToFragment mBookshelfDownloadToFragment;
	
	public BookshelfDownloadToAdapter(Context context, BookshelfDownloadToFragment fragment, List<BookshelfItem> downloadToFolders, List<Integer> parentIds, int downloadFolderId, String currentTheme) {
		super();
		this.mContext = context;
		this.data = downloadToFolders;
		this.lastDownloadedParentIds = parentIds;
		this.lastDownloadedFolderId = downloadFolderId;
		this.currentTheme = currentTheme;
		bookshelfService = BookshelfService.getInstance(mContext);
		mTextToSpeech = new TextToSpeech(this.mContext, this);
		this.mBookshelfDownloadToFragment = fragment;
	}
	
	@Override
	public int getCount() {
		// Counts only top-level folders; subfolders live inside each row's children container, not
		// as list rows.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; each row's folder is held by its ViewHolder instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookshelfItem folder = data.get(position);
		ViewHolder holder;
		View retval;
		// Top-level depth. addChildren adds 2 per level, giving first-level children a left
		// padding of 5 × 4 = 20 px.
		int padding = 2;
		// The subtree is built when a row is first inflated. A reused row that now shows a different
		// folder gets that folder's item and a rebuilt set of nested children.
		if (convertView == null) {
			holder = new ViewHolder(mContext);
			retval = holder.init();
			holder.setItem(folder);
			addChildren(holder, folder, padding);
		} else {
			retval = convertView;
			holder = (ViewHolder)retval.getTag();
			// Compared by reference: the same folder object coming back to its row keeps the
			// existing subtree and its expansion state, while a different object, even for the
			// same folder, rebuilds it.
			if (holder.getItem() != folder) {
				holder.setItem(folder);
				holder.getChildrenContainer().removeAllViews();
				addChildren(holder, folder, padding);
			}
		}
		// The title is set before updateAccessibilityText because the description is read from the
		// title's current text.
		holder.getTitle().setText(folder.getFileName());		
		holder.updateAccessibilityText();	
		return retval;
	}
	
	public void addChildren(ViewHolder current, BookshelfItem item, int padding) {
		int newpadding = padding+2;
		// One service lookup per folder, repeated for every folder each time a subtree is built.
		List<BookshelfItem> children = bookshelfService.getFoldersByParentId(item.getFileId());
		if (children != null && children.size() != 0) {
			current.getIndicator().setVisibility(View.VISIBLE);
			for (int i=0;i<children.size();i++) {
				BookshelfItem bookshelfItem = children.get(i);
				ViewHolder holder = new ViewHolder(mContext); 
				View retval = holder.init();
				holder.setItem(bookshelfItem);
				holder.getTitle().setText(bookshelfItem.getFileName());
				// indent child folders by nesting depth
				holder.getTitle().setPadding(5 * newpadding, 0, 0, 0);
				current.getChildrenContainer().addView(retval);
				// Only children are checked, not the top-level folder. A matching child is toggled
				// open before its own children are added, so its container is already visible when
				// the nested rows arrive.
				if (lastDownloadedParentIds.contains(bookshelfItem.getFileId()))
				{
					log.debug("item " + bookshelfItem.getFileName() + " is in the hierarchy..");
					holder.toogleExpansion();
					if (lastDownloadedFolderId == bookshelfItem.getFileId()) {
						log.debug("requesting focus.");
						retval.setFocusable(true);
						retval.setFocusableInTouchMode(true);
						retval.requestFocus();
					}
				} 			
				// Recursion goes depth-first and stops at folders the service reports with no
				// subfolders (a null or empty list).
				addChildren(holder, bookshelfItem, newpadding);
			}
		} else {
			// INVISIBLE rather than GONE keeps the indicator's space, so leaf titles line up with
			// the titles of folders that have children.
			current.getIndicator().setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Binds one folder row: its inflated views, its folder and its expansion flag. The row view's
	 * tag points back to the holder so getView can recover it from a recycled view.
	 */
	public class ViewHolder {
		private BookshelfItem item;
		private TextView title;
		private ImageButton indicator;
		private LinearLayout childrenContainer;
		/**
		 * Starts false; toogleExpansion flips it, and it is true while the children container is
		 * visible.
		 */
		private boolean isClosed;
		private boolean isFolder;
		private LayoutInflater inflater;

		public BookshelfItem getItem() {
			return item;
		}
		public void setItem(BookshelfItem item) {
			this.item = item;
		}
		public TextView getTitle() {
			return title;
		}
		public void setTitle(TextView title) {
			this.title = title;
		}
		public ImageButton getIndicator() {
			return indicator;
		}
		public void setIndicator(ImageButton indicator) {
			this.indicator = indicator;
		}
		public LinearLayout getChildrenContainer() {
			return childrenContainer;
		}
		public void setChildrenContainer(LinearLayout childrenContainer) {
			this.childrenContainer = childrenContainer;
		}
		public boolean isClosed() {
			return isClosed;
		}
		public void setClosed(boolean isClosed) {
			this.isClosed = isClosed;
		}
		public boolean isFolder() {
			return isFolder;
		}
		public void setFolder(boolean isFolder) {
			this.isFolder = isFolder;
		}
		public LayoutInflater getInflater() {
			return inflater;
		}
		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		public ViewHolder(Context context) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public View init() {
			int layout = R.layout.bookshelf_download_to_item_bw;
			// The layout is chosen by the contrast setting; any value other than the four listed
			// falls back to the black-and-white layout.
			String colorTheme = AppUtils.getContrast(mContext);
			if (colorTheme.equals("Black & White"))
				layout = R.layout.bookshelf_download_to_item_bw;
			else if (colorTheme.equals("White & Black"))
				layout = R.layout.bookshelf_download_to_item_wb;
			else if (colorTheme.equals("Black & Yellow"))
				layout = R.layout.bookshelf_download_to_item_by;
			
			else if (colorTheme.equals("Yellow & Black"))
				layout = R.layout.bookshelf_download_to_item_yb;
			
			View retval = inflater.inflate(layout, null);
			title =  (TextView)retval.findViewById(R.id.bookshelf_download_to_item_name);
			indicator =  (ImageButton)retval.findViewById(R.id.bookshelf_download_to_indicator);
			childrenContainer =  (LinearLayout)retval.findViewById(R.id.bookshelf_download_to_children_container);
			// Children start hidden, matching isClosed false, so the first toogleExpansion shows
			// them.
			childrenContainer.setVisibility(View.GONE);
			retval.setTag(this);
			indicator.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					toogleExpansion();
				}
			});
			
			// Row clicks read the item at click time, so a recycled row downloads to whatever
			// folder setItem last bound.
			retval.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// download into the selected folder
					log.debug("download folder:" + item.getFileId() + ", folder name:" + item.getFileName());
					mBookshelfDownloadToFragment.downloadTo(item);
				}
			});
			return retval;
		}
		
		public void toogleExpansion() {
			// A true isClosed hides the container and clears the flag; false shows it and sets the
			// flag. The indicator's icon and content description then name the next action, while
			// speech announces the one just taken.
			if (isClosed) {
				if (currentTheme.equals(AppUtils.THEME_BLACK))
					indicator.setImageResource(R.drawable.plus_bg);
				else
					indicator.setImageResource(R.drawable.plus);
				childrenContainer.setVisibility(View.GONE);
				isClosed = false;
				indicator.setContentDescription(mContext.getString(R.string.expand));
				speakText(mContext.getString(R.string.collapse));
			} else {
				if (currentTheme.equals(AppUtils.THEME_BLACK))
					indicator.setImageResource(R.drawable.minus_bg);
				else
					indicator.setImageResource(R.drawable.minus);
				childrenContainer.setVisibility(View.VISIBLE);
				isClosed = true;
				indicator.setContentDescription(mContext.getString(R.string.collapse));
				speakText(mContext.getString(R.string.expand));
			}
		}
		
		public void updateAccessibilityText() {
			title.setContentDescription(getDynamicContentDescription());
		}
		
		private String getDynamicContentDescription() {
			// The description is the title text, a newline, then the prompt to double-tap to
			// download to the selected folder, so a screen reader announces both.
			StringBuffer dynamicContentDescriptionBuffer = new StringBuffer(128);
			CharSequence text = title.getText();//title text
			dynamicContentDescriptionBuffer.append(text).append("\n");	
			dynamicContentDescriptionBuffer.append(mContext.getString(R.string.Double_tap_to_download_to_the_selected_folder_));			
			String dynamicContentDescription = dynamicContentDescriptionBuffer.toString();
			return dynamicContentDescription;
		}
	}

	@Override
	public void onInit(int status) {
		// Only a NullPointerException from setLanguage is handled, by logging it and showing an
		// alert that exits from the current activity; status is not examined.
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			log.error(
					"Failed to initialize tts engine. Exception: "+ e.getMessage(), e);
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}

	public void speakText(String textToSpeak) {
    	// Speaks only when the engine exists and the system accessibility manager reports enabled,
    	// queuing after any speech in progress.
    	if (mTextToSpeech != null && isAccessibilityEnabled())
    		speak(textToSpeak, TextToSpeech.QUEUE_ADD);
	}

	private void speak(String str, int queueMode) {
		mTextToSpeech.speak(str, queueMode, null, null);
	}
	
	public boolean isAccessibilityEnabled() {
		boolean isEnabled = false;
		try {
			// Any failure to reach the accessibility service is swallowed and read as disabled.
			isEnabled = ((AccessibilityManager) mContext
					.getSystemService(Context.ACCESSIBILITY_SERVICE))
					.isEnabled();
		}
		catch (Exception e) {
		}
		return isEnabled;
	}	

	public void stopTTS(){
		// Stops any speech and shuts down the engine made in the constructor; exceptions are
		// ignored so teardown carries on.
		try {
			if (mTextToSpeech != null) {
				mTextToSpeech.stop();
				mTextToSpeech.shutdown();
			} 
		} catch (Exception e) {
			
		}
	}
}
