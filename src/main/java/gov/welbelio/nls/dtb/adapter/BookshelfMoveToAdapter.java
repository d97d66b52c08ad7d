/*
 * Builds a folder tree from which the user picks where to move bookshelf files. Each top-level
 * item in the data list becomes a row. Its subfolders are fetched from BookshelfService and nested
 * recursively inside a child container that starts hidden. Folders on the path to the last
 * downloaded folder are opened as they are built, and that folder's view takes focus. Tapping a
 * row rejects any folder among the ids being moved; any other folder is handed to the hosting
 * BookshelfMoveToActivity. A TextToSpeech engine made in the constructor voices expand and
 * collapse when accessibility is on, and stopTTS releases it.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.BookshelfMoveToActivity;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BookshelfMoveToAdapter extends BaseAdapter implements TextToSpeech.OnInitListener{
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	private int level = 1;
	private BookshelfService bookshelfService;
	private List<Integer> filesSelectedForMove;
	private List<BookshelfItem> data;
	private Context mContext;
	private List<Integer> lastDownloadedParentIds=null;
	private int lastDownloadedFolderId=-1;
	private int layoutId=-1;
	/**
	 * The selections are copied into a list of Integer so that isSelectedForMove can test them
	 * with contains. The context must be a BookshelfMoveToActivity, because row clicks cast the
	 * inflater's context to that type. lastDownloadedParentIds must be non-null, since addChildren
	 * calls contains on it unchecked. layoutId must hold the name, indicator and
	 * children-container views that init looks up.
	 */
	public BookshelfMoveToAdapter(final Context context, final List<BookshelfItem> data,
			final int selections[],
			final List<Integer> lastDownloadedParentIds,
			final int lastDownloadedFolderId,
			final int layoutId){
		mContext = context;
		this.data=data;
		
		filesSelectedForMove = new ArrayList<Integer>();
		for(int i = 0; i < selections.length; i++){
			filesSelectedForMove.add(selections[i]);
			log.debug(">>>> move file-id:" + selections[i]);
		}
		
		log.debug("number of items selected:" + filesSelectedForMove.size());
		this.lastDownloadedParentIds=lastDownloadedParentIds;
		this.lastDownloadedFolderId=lastDownloadedFolderId;
		this.layoutId=layoutId;
		bookshelfService = BookshelfService.getInstance(mContext);
		// The engine starts asynchronously and reports back through onInit on this adapter.
		mTextToSpeech = new TextToSpeech(mContext, this);
	}
	@Override
	public int getCount() {
		return data.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Subfolders are built only when a new row view is inflated. A recycled view is reused
		// only when it was built for the same item, and then only its title is refreshed.
		if (convertView == null || ((ViewHolder) convertView.getTag()).getItem() != data.get(position)) {
			holder = new ViewHolder(mContext);
			convertView = holder.init();
			holder.setItem(data.get(position));
			addChildren(holder, data.get(position));
			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.getTitle().setText(data.get(position).getFileName());
		return convertView;
	}
	
	public void addChildren(ViewHolder holder, BookshelfItem item){
		// A null or empty result means the folder has no subfolders, so its expand indicator is
		// hidden but still keeps its space.
		List<BookshelfItem> children = bookshelfService.getFoldersByParentId(item.getFileId());
		if(children==null||children.size()==0){
			holder.getIndicator().setVisibility(View.INVISIBLE);
		}else{
			holder.getIndicator().setVisibility(View.VISIBLE);
			// level is shared by the whole adapter and rises by one while a folder's children are
			// built, then drops back. Child indentation is level*5 pixels, so level 3 gives 15.
			level++;
			for (int i=0;i < children.size();i++) {
				BookshelfItem childItem=(BookshelfItem)children.get(i);
				ViewHolder childHolder = new ViewHolder(mContext);
				View childView = childHolder.init();
				childHolder.setItem(childItem);
				childHolder.getTitle().setText(childItem.getFileName());
				childHolder.getTitle().setPadding(level*5,0,0,0);
				holder.getChildrenContainer().addView(childView);
				
				// A child on the path to the last downloaded folder toggles its parent's holder.
				// On a freshly built holder, isClosed is false, so the toggle shows the container.
				// The folder whose id matches lastDownloadedFolderId is also made focusable and
				// requests focus.
				if(lastDownloadedParentIds.contains(childItem.getFileId())){
						log.debug("item "+childItem.getFileName()+" is in the hierarchy..");
						holder.toogleExpansion();
						if(lastDownloadedFolderId==childItem.getFileId()){
							log.debug("requesting focus.");
							childView.setFocusable(true);
							childView.setFocusableInTouchMode(true);
							childView.requestFocus();
						}
				}
				// The recursion runs after the child row is already in its parent's container, so
				// deeper folders nest inside it. Their padding uses the raised level.
				addChildren(childHolder, childItem);
			}
			// Restoring level lets sibling subtrees, and the next top-level row, indent from the
			// same depth.
			level--;
		}
	}
	
	
	public boolean isSelectedForMove(int fileId){
    	return filesSelectedForMove.contains(fileId);
    } 
	
    private TextToSpeech mTextToSpeech;
    public class ViewHolder{
		private BookshelfItem item;
    	private TextView title;
		private ImageButton indicator;
		private LinearLayout childrenContainer;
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
		public ViewHolder(Context context){
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		}
		
		public View init(){
			// Each holder inflates its own row with no parent, so every tree node gets a separate
			// view.
			View v = inflater.inflate(layoutId, null);
			title = (TextView) v.findViewById(R.id.bookshelf_move_to_item_name);
			indicator = (ImageButton) v.findViewById(R.id.bookshelf_move_to_indicator);
			childrenContainer = (LinearLayout) v.findViewById(R.id.bookshelf_move_to_children_container);
			childrenContainer.setVisibility(View.GONE);
            
			// The tag lets getView recover the holder and its item from a recycled view.
			v.setTag(this);
			indicator.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toogleExpansion();
				}
			});
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					log.debug("destination folder id :"+ViewHolder.this.item.getFileId());
					// Picking a folder that is itself being moved shows an invalid-selection alert
					// and moves nothing.
					if(isSelectedForMove(ViewHolder.this.item.getFileId())){
						AppUtils.showAlertMessage(AppData.getCurrentActivity(), R.string.invalid_selection);
					}
					else{
						log.debug("move the item to "+ViewHolder.this.item.getFileId()+", name:"+ViewHolder.this.item.getFileName());
						BookshelfMoveToActivity movetoActivity=(BookshelfMoveToActivity)inflater.getContext();
						movetoActivity.moveTo(ViewHolder.this.item);
					}
				}
			});
			
			return v;
        }
		
		/**
		 * isClosed true means the children are currently shown. Trace for a new holder: isClosed
		 * is false, so the first call shows the minus icon, labels it collapse, makes the children
		 * visible, sets isClosed true and speaks the expand string. A second call reverses each of
		 * those steps.
		 */
		private void toogleExpansion(){
			if(isClosed){
				indicator.setImageResource(R.drawable.plus);
				indicator.setContentDescription(mContext.getString(R.string.expand));
				childrenContainer.setVisibility(View.GONE);
				isClosed=false;
				speakText(mContext.getString(R.string.collapse));
			}else{
				indicator.setImageResource(R.drawable.minus);
				indicator.setContentDescription(mContext.getString(R.string.collapse));
				childrenContainer.setVisibility(View.VISIBLE);
				isClosed=true;
				speakText(mContext.getString(R.string.expand));
			}
		}
    }
    
    @Override
    public void onInit(int status) {
    	// Only a NullPointerException is handled; it logs the error and shows an alert that exits.
    	// The status argument is not checked.
    	try{
            mTextToSpeech.setLanguage(Locale.US);
    	}catch(NullPointerException nullPointerException){
        	log.error("Failed to initialize tts engine. Exception: "+nullPointerException.getMessage(),nullPointerException);
        	AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
        }
    }
    
    public void speakText(String text){
        // Speech is queued behind any current utterance, and only when AppUtils reports
        // accessibility enabled.
        if (mTextToSpeech != null && AppUtils.isAccessibilityEnabled(mContext)) {
        	speak(text, TextToSpeech.QUEUE_ADD);
        }
    }
    
    
    private void speak(String text, int queueMode) {
        // From API 21 the four-argument speak is used with null params and utterance id; older
        // devices use the three-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            mTextToSpeech.speak(text, queueMode, null,null);
        }else{
            mTextToSpeech.speak(text, queueMode, null);
        }
    }
    
    public void stopTTS(){
    	// Any exception from stop or shutdown is swallowed.
    	try{
            if (mTextToSpeech != null){
                mTextToSpeech.stop();
                mTextToSpeech.shutdown();
            }
    	}catch(Exception ex){
    		
    	}
    }
	
}
