/*
 * Shows bookshelf folders as a tree from which the user picks the destination of a move. getView
 * builds each top-level row, and addChildren recursively asks BookshelfService for subfolders,
 * nesting one row per subfolder inside its parent's children container and indenting it by the
 * shared level counter. Clicking a row either rejects a folder whose id was passed in as being
 * moved or hands the item to the hosting BookshelfMoveWithinActivity. The adapter owns a
 * TextToSpeech engine, created in the constructor and released by stopTTS, which announces expand
 * and collapse when accessibility is on.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.BookshelfMoveWithinActivity;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookshelfMoveWithinAdapter extends BaseAdapter implements TextToSpeech.OnInitListener {

	private Context mContext;
	private List<BookshelfItem> data;
	/**
	 * Ids of the items being moved; a row with one of these ids cannot be chosen as the
	 * destination.
	 */
	private List<Integer> filesSelectedForMove;
	private BookshelfService bookshelfService;
	private String currentTheme;
	private String currentContrast;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
	private TextToSpeech mTextToSpeech;
	/**
	 * Nesting depth during addChildren, starting at 1 for top-level rows; it is raised before a
	 * folder's children are built and lowered after, so it is back at 1 when getView returns.
	 */
	private int level = 1;

	public BookshelfMoveWithinAdapter(Context context, List<BookshelfItem> list, int[] fileIds, String theme,
			String contrast) {
		this.mContext = context;
		this.data = list;
		// Copied into a boxed list so isSelectedForMove can use contains; a null array throws
		// here.
		this.filesSelectedForMove = new ArrayList<Integer>();
		for (int i = 0; i < fileIds.length; i++) {
			filesSelectedForMove.add(fileIds[i]);
			log.debug(">>>> move file-id:" + fileIds[i]);
		}
		log.debug("number of items selected:" + filesSelectedForMove.size());
		this.bookshelfService = BookshelfService.getInstance(mContext);
		this.currentTheme = theme;
		this.currentContrast = contrast;
		mTextToSpeech = new TextToSpeech(mContext, this);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup arg2) {
		BookshelfItem item = data.get(position);
		View view = convertView;
		ViewHolder viewHolder;
		// A reused row has its old subfolder tree cleared, then gets the new item and tree.
		if (convertView == null) {
			viewHolder = new ViewHolder(mContext);
			view = viewHolder.init();
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Without clearing, the previous item's subfolder rows would stay and the new tree
			// would be appended after them.
			viewHolder.getChildrenContainer().removeAllViews();
		}
		// The item is set before addChildren and before any click, since the click listener reads
		// it at click time.
		viewHolder.setItem(item);
		addChildren(viewHolder, item);
		viewHolder.getTitle().setText(item.getFileName());
		return view;
	}

	/**
	 * recursively add the items with children
	 */
	public void addChildren(ViewHolder viewHolder, BookshelfItem item) {
		// One service query is made for every row in the tree, leaves included, each time getView
		// runs.
		List<BookshelfItem> childrenData = bookshelfService.getFoldersByParentId(item.getFileId());
		if (childrenData != null && childrenData.size() != 0) {
			viewHolder.getIndicator().setVisibility(View.VISIBLE);
			level++;
			for (int i = 0; i < childrenData.size(); i++) {
				BookshelfItem subItem = childrenData.get(i);
				ViewHolder subViewHolder = new ViewHolder(mContext);
				View view = subViewHolder.init();
				subViewHolder.setItem(subItem);
				subViewHolder.getTitle().setText(subItem.getFileName());
				// With level starting at 1, a top row's children get 2*20+25 = 65 pixels of left
				// padding and their children 3*20+25 = 85; top-level titles keep the layout's
				// padding.
				subViewHolder.getTitle().setPadding(level * 20 + 25, 0, 0, 0);
				// add view to the linear layout
				viewHolder.getChildrenContainer().addView(view);
				// add its subviews
				addChildren(subViewHolder, subItem);
			}
			level--;
		} else {
			// INVISIBLE rather than GONE keeps the indicator's space, so titles of leaf folders
			// stay aligned with those that have subfolders.
			viewHolder.getIndicator().setVisibility(View.INVISIBLE);
		}
	}

	public boolean isSelectedForMove(int fileId) {
		return filesSelectedForMove.contains(fileId);
	}

	/**
	 * custom ViewHolder
	 */
	public class ViewHolder {
		private LayoutInflater inflater;
		private boolean isFolder;
		private BookshelfItem item;
		private TextView title;
		private ImageButton indicator;
		private LinearLayout childrenContainer;
		/**
		 * Starts false with children hidden; toogleExpansion expands from false and flips the flag
		 * on each click.
		 */
		private boolean isClosed;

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
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * inflate view and add click listener
		 */
		public View init() {
			View view;

			// The black theme gets its own row layout and any other theme value the default one; a
			// null theme throws here.
			if (currentTheme.equals(AppUtils.THEME_BLACK)) {
				view = inflater.inflate(R.layout.bookshelf_move_to_item_black, null);
			} else {
				view = inflater.inflate(R.layout.bookshelf_move_to_item, null);
			}

			title = (TextView) view.findViewById(R.id.bookshelf_move_to_item_name);
			indicator = (ImageButton) view.findViewById(R.id.bookshelf_move_to_indicator);
			// Only these four contrast names change the text colour and indicator image; any other
			// string leaves the layout's defaults.
			if (currentContrast.equals("Black & White")) {
				title.setTextColor(mContext.getColor(R.color.contrast_bw_text));
				indicator.setImageResource(R.drawable.plus);
			} else if (currentContrast.equals("White & Black")) {
				title.setTextColor(mContext.getColor(R.color.contrast_wb_text));
				indicator.setImageResource(R.drawable.plus_bg);
			} else if (currentContrast.equals("Black & Yellow")) {
				title.setTextColor(mContext.getColor(R.color.contrast_by_text));
				indicator.setImageResource(R.drawable.plus);
			} else if (currentContrast.equals("Yellow & Black")) {
				title.setTextColor(mContext.getColor(R.color.contrast_yb_text));
				indicator.setImageResource(R.drawable.plus_bg);
			}

			childrenContainer = (LinearLayout) view.findViewById(R.id.bookshelf_move_to_children_container);
			// Every subtree starts collapsed until its indicator is clicked.
			childrenContainer.setVisibility(View.GONE);

			// getView reads this tag back to reuse the holder when a row is recycled.
			view.setTag(this);

			indicator.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					toogleExpansion();
				}
			});

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// put the file into the destination folder

					log.debug("destination folder id :" + item.getFileId());
					if (isSelectedForMove(item.getFileId())) {
						// show the warning message: invalid selection
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.invalid_selection);
					} else {
						log.debug("move the item to " + item.getFileId() + ", name:" + item.getFileName());
						// The adapter must be built with a BookshelfMoveWithinActivity as context;
						// any other context throws ClassCastException on click.
						BookshelfMoveWithinActivity activity = (BookshelfMoveWithinActivity) inflater.getContext();
						activity.moveTo(item);
					}
				}
			});
			return view;
		}

		/**
		 * toggle the subfolder
		 */
		private void toogleExpansion() {
			// When the flag is true the children are hidden and it is cleared, otherwise they are
			// shown and it is set; the content description names the next action while speech
			// names the one just done.
			if (isClosed) {
				if (currentContrast.equals("Black & White")) {
					indicator.setImageResource(R.drawable.plus);
				} else if (currentContrast.equals("White & Black")) {
					indicator.setImageResource(R.drawable.plus_bg);
				} else if (currentContrast.equals("Black & Yellow")) {
					indicator.setImageResource(R.drawable.plus);
				} else if (currentContrast.equals("Yellow & Black")) {
					indicator.setImageResource(R.drawable.plus_bg);
				}

				indicator.setContentDescription(mContext.getString(R.string.expand));
				childrenContainer.setVisibility(View.GONE);
				isClosed = false;
				speakText(mContext.getString(R.string.collapse));
			} else {
				if (currentContrast.equals("Black & White")) {
					indicator.setImageResource(R.drawable.minus);
				} else if (currentContrast.equals("White & Black")) {
					indicator.setImageResource(R.drawable.minus_bg);
				} else if (currentContrast.equals("Black & Yellow")) {
					indicator.setImageResource(R.drawable.minus);
				} else if (currentContrast.equals("Yellow & Black")) {
					indicator.setImageResource(R.drawable.minus_bg);
				}

				indicator.setContentDescription(mContext.getString(R.string.collapse));
				childrenContainer.setVisibility(View.VISIBLE);
				isClosed = true;
				speakText(mContext.getString(R.string.expand));
			}
		}

	}

	public void onInit(int status) {
		// status is not checked; only a NullPointerException from setLanguage is handled, by
		// logging it and calling showAlertMessageAndExit.
		try {
			mTextToSpeech.setLanguage(Locale.US);
		} catch (NullPointerException e) {
			log.error("Failed to initialize tts engine. Exception: " + e.getMessage(),e);
			AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
		}
	}

	public void speakText(String text) {
		// QUEUE_ADD queues the phrase after any speech in progress instead of cutting it off.
		if (mTextToSpeech != null
				&& AppUtils.isAccessibilityEnabled(mContext)) {
			speak(text, TextToSpeech.QUEUE_ADD);
		}
	}

	private void speak(final String text, int queuing) {
		mTextToSpeech.speak(text, queuing, null, null);
	}

	public void stopTTS() {
		// The engine is never recreated, so call this only when the screen is finished; any
		// exception is ignored.
		try {
			if (mTextToSpeech != null) {
				mTextToSpeech.stop();
				mTextToSpeech.shutdown();
			}
		} catch (Exception e) {
		}
	}
}
