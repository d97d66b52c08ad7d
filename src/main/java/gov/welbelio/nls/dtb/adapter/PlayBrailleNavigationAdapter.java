/*
 * Backs a ListView that shows a book's navigation tree as a flat list of rows. logicalData holds
 * the visible NavPoints in display order, and each row is indented by its level. Expanding a row
 * inserts its direct children right after it, and collapsing removes the deeper rows that follow
 * it, so the rows keep a depth-first order. A NavPoint's closed flag is true while it is expanded:
 * such rows show the minus image, and expandNavListItem sets the flag. The point being read, taken
 * from AudioPlayerControl, gets a headphone icon, and buildTreeForCurrentlyReadingItem rebuilds
 * the list with only the branch leading to it opened.
 */
package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gov.welbelio.nls.android.listener.CustomAdapterListener;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.NavPoint;
import gov.welbelio.nls.playbackengine.model.NcxFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PlayBrailleNavigationAdapter extends BaseAdapter {
	/**
	 * Visible rows in top-to-bottom order. getCount, getView and the listeners all index into it,
	 * and the expand and collapse helpers edit it in place.
	 */
	private Vector<NavPoint> logicalData = new Vector<NavPoint>();
	private static final Logger log = Logger.getLogger("PlayBrailleNavigationAdapter");
	/**
	 * Level-1 nav points of the book; buildTreeForCurrentlyReadingItem starts from these when it
	 * rebuilds logicalData.
	 */
	private ArrayList<NavPoint> rootNavPoints;
	private ListView mListView;
	private Context mContext;
	/**
	 * Layout resource that ViewHolder.init inflates for every row.
	 */
	private int viewId = 0;
	private CustomAdapterListener mCallback;
	/**
	 * Nav ID compared case-insensitively to pick the row that shows the headphone. It is set at
	 * construction and replaced when a title is tapped.
	 */
	private String currentReadingNavId;
	public PlayBrailleNavigationAdapter(Context context, CustomAdapterListener Callback, ListView temp_listView, int viewResourceId) {
		this.mContext = context;
		rootNavPoints = NavigableBookAdapter2.getRootNavPoints();
		// Starts with only the root rows, copied into a new Vector so later inserts and removals
		// leave the source list unchanged.
		logicalData = new Vector<NavPoint>(NavigableBookAdapter2.getRootNavPoints());
		this.mCallback = Callback;
		this.viewId = viewResourceId;
		this.mListView = temp_listView;
		currentReadingNavId =  NavigableBookAdapter2.getCurrentReadingNavPointId();
	}

	@Override
	public int getCount() {
		return logicalData.size();
	}

	@Override
	public NavPoint getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches one row's child views so a recycled convertView can be rebound without new
	 * findViewById lookups; getView stores it as the row's tag.
	 */
	public class ViewHolder {
		private TextView title;
		private ImageButton indicator;
		private ImageView headphone;
		private View view;
		private LayoutInflater inflater;
		private boolean hasAChild = false;

		/** constructor */
		public ViewHolder(Context context) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public View init(){
			view = inflater.inflate(viewId, null);
			title = (TextView)view.findViewById(R.id.navigable_book_item_text);
			indicator = (ImageButton)view.findViewById(R.id.indicator);
			headphone = (ImageView)view.findViewById(R.id.headphone);
			return view;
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
		public LayoutInflater getInflater() {
			return inflater;
		}
		public void setInflater(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		public ImageView getHeadphone() {
			return headphone;
		}
		public void setHeadphone(ImageView headphone) {
			this.headphone = headphone;
		}
		public View getView() {
			return view;
		}
		public void setHasChildren(boolean hasAChild) {
			this.hasAChild = hasAChild;
		}
		public boolean getHasChildren() {
			return this.hasAChild;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every part of the row is rebound on each call, including fresh listeners and a new
		// accessibility delegate, because a recycled view may have shown any other NavPoint.
		final NavPoint navPoint = logicalData.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder(mContext);
			convertView = holder.init();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Update the indicator (Plus/Minus) images
		final ImageButton indicator = holder.getIndicator();
		// isClosed() true means the item is expanded here, so it shows the minus image and offers
		// collapse.
		if (navPoint.isClosed()) {
			indicator.setImageResource(R.drawable.minus);
			indicator.setContentDescription(this.mContext.getString(R.string.collapse));
		} else {
			indicator.setImageResource(R.drawable.plus);
			indicator.setContentDescription(this.mContext.getString(R.string.expand));
		}

		final ImageView headphone = holder.getHeadphone();
		// Show/Hide headphone depending on playing status
		if(navPoint.getNavID().equalsIgnoreCase(currentReadingNavId)) {
			navPoint.setCurrentlyReading(true);
			headphone.setVisibility(View.VISIBLE);
		}
		else {
			navPoint.setCurrentlyReading(false);
			headphone.setVisibility(View.INVISIBLE);
		}
		final TextView title = holder.getTitle();
		title.setAccessibilityDelegate(new View.AccessibilityDelegate() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host,
					AccessibilityNodeInfo info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
			}
			@Override
			public void onPopulateAccessibilityEvent(View host,
					AccessibilityEvent event) {
				super.onPopulateAccessibilityEvent(host, event);
				// On accessibility focus the level number is announced, followed by the state for
				// items with children. A level-2 expanded item announces "2minus", while a leaf
				// announces just "2".
				int eventType = event.getEventType();
				switch (eventType) {
				case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
					StringBuilder contentDescription = new StringBuilder();

					// Announce the level followed by the expand/collapse state.
					int level = navPoint.getLevel();
					contentDescription.append(level);
					if (navPoint.hasChildren()) {
						if (navPoint.isClosed()) {
							contentDescription.append("minus");
						} else {
							contentDescription.append("plus");
						}
					}
					title.announceForAccessibility(contentDescription);
				}

			};
		});

		// Show or hide the indicator
		if (navPoint.hasChildren()) {
			indicator.setVisibility(View.VISIBLE);
		} else {
			indicator.setVisibility(View.INVISIBLE);
		}
		// Give the holder a reference to its value
		holder.setHasChildren(navPoint.hasChildren());

		// Title fallback: the trimmed nav text if it is non-blank, else the nav class with its
		// first character upper-cased, else "Level N". A level-3 point with blank text and no
		// class shows "Level 3".
		String navTxt =  navPoint.getNavText();
		if(navTxt != null &&  !navTxt.trim().equals("")){ 
			navTxt = navPoint.getNavText().trim();
		}else {
			navTxt = navPoint.getNavClass();
			if(navTxt == null || navTxt.trim().equals("")){
				navTxt = "Level " + navPoint.getLevel();
			}else{
				navTxt = AppUtils.convertFirstCharToUpperCase(navPoint.getNavClass());
			}
		}
		title.setText(navTxt);
		// The indent is half the headphone icon's intrinsic width per level, with the integer
		// division done first: a 41 px icon at level 3 gives 20 × 3 = 60 px.
		int padding = headphone.getDrawable().getIntrinsicWidth();
		title.setPadding((padding/2 * navPoint.getLevel()), 0, 0, 0);

		// Listeners are recreated on each bind so they carry this row's position and NavPoint, not
		// those of the view's previous use.
		title.setOnClickListener(new ListItemTextOnClickListener(position));
		indicator.setOnClickListener(new ListItemExpandCollapseOnClickListener(position, navPoint));
		title.setOnLongClickListener(new ListItemExpandCollapseOnLongClickListener(position, navPoint));

		return convertView;
	}

	/**
	 * Marks the item collapsed, then removes every row right after it that has a deeper level,
	 * stopping at the first row at its level or above. For [A(1), B(2), C(3), D(1)], collapsing A
	 * leaves [A, D]. If the item is not in the list, only its flag changes.
	 */
	private void collapseNavListItem(NavPoint navListItem)
	{
		log.debug("collapseNavListItem() : ENTER");

		navListItem.setClosed(false);

		int myLevel;
		int position;

		for (position = 0; position < logicalData.size(); position++)
		{
			NavPoint navPoint = logicalData.elementAt(position);
			if (navPoint.getNavID().equals(navListItem.getNavID())) {
				break;
			}
		}

		if (position >= logicalData.size()) {
			return;
		}

		myLevel = logicalData.elementAt(position).getLevel();
		position++;

		while (position < logicalData.size())
		{
			NavPoint navPoint = logicalData.elementAt(position);
			if (navPoint.getLevel() < (myLevel + 1))
			{
				break;
			}
			else
			{
				logicalData.remove(position);
				// The removal shifts the next row into this index, so position is stepped back to
				// cancel the increment below and read the same index again.
				position--;
			}
			position++;
		}
	}

	/**
	 * Collapses every visible row at the same level as the given item, other than that item
	 * (matched by nav ID), and removes the deeper rows that follow each of them. The given item's
	 * own descendants stay.
	 */
	private void closeAllOtherExpandedBranches(NavPoint specialNavListItem)
	{
		log.debug("closeAllOtherExpandedBranches() : ENTER");

		int position;
		int specialLevel = specialNavListItem.getLevel();
		String specialNavID = specialNavListItem.getNavID();

		for (position = 0; position < logicalData.size(); position++)
		{
			NavPoint nonSpecialNavPoint = logicalData.elementAt(position);
			if (nonSpecialNavPoint.getLevel() == specialLevel)
			{
				if (nonSpecialNavPoint.getNavID().equals(specialNavID) == false) {
					nonSpecialNavPoint.setClosed(false);

					// Remove all descendants directly following this item
					int childPosition = position + 1;
					while (childPosition < logicalData.size()
							&& logicalData.elementAt(childPosition).getLevel() >= (specialLevel + 1))
					{
						// No index increment here: each removal brings the next row to
						// childPosition, and the loop ends at a row of the same level or higher,
						// or at the end of the list.
						logicalData.remove(childPosition);
					}
				}
			}				
		}
	}

	/**
	 * Finds the row by nav ID, marks it expanded and inserts its direct children right after it,
	 * in their own order and each collapsed. With the parent at index 3 and children X and Y, they
	 * land at 4 and 5. Rows already below it are not removed here; both listeners call
	 * collapseNavListItem first.
	 */
	private void expandNavListItem(NavPoint navListItem)
	{
		log.debug("expandNavListItem() : ENTER");

		int position;

		for (position = 0; position < logicalData.size(); position++)
		{
			NavPoint navPoint = logicalData.elementAt(position);
			if (navPoint.getNavID().equals(navListItem.getNavID())) {
				navPoint.setClosed(true);
				Vector<NavPoint> childNodes = getFlatListOfChildrenForANavPoint(navPoint, null);
				if (childNodes.size() > 0) {
					// Insert the children right after their parent
					int insertPosition = position + 1;
					for (int count = 0; count < childNodes.size(); count++) {
						logicalData.add(insertPosition, childNodes.get(count));
						insertPosition++;
					}
				}
				break;
			}
		}
	}

	/**
	 * Appends the direct children of navPoint, each reset to collapsed, to allChildren, or to a
	 * new Vector when it is null, and returns that vector. Grandchildren are not included.
	 */
	private Vector<NavPoint> getFlatListOfChildrenForANavPoint(NavPoint navPoint, Vector<NavPoint> allChildren)
	{
		Vector<NavPoint> newList = new Vector<NavPoint>();
		if (allChildren == null) {
			allChildren = newList;
		}

		// Add the direct children, each one closed
		List<NavPoint> childList = navPoint.getChildren();
		for (NavPoint childNode : childList) 
		{
			childNode.setClosed(false);
			allChildren.add(childNode);
		}
		return allChildren;
	}

	/**
	 * Returns true if "descendant" is an ancestor of "node"
	 */
	private boolean isAncestor(NavPoint node, NavPoint descendant) {
		if (null == node) {
			return false;
		} else {
			if (descendant.equals(node.getParent())) {
				return true;
			} else {
				return this.isAncestor(node.getParent(), descendant);
			}
		}
	}

	/**
	 * Returns the NcxFile of the current AudioPlayerControl, or null when there is none.
	 */
	public static NcxFile getCurrentReadingBookNcxFile(){
		AudioPlayerControl audioPlayerControl = AudioPlayerControl.getCurrentAudioPlayerControl();
		NcxFile ncxFile = null;
		if(audioPlayerControl != null){
			ncxFile = audioPlayerControl.getNavigableBook();
			log.debug("Got the current reading book NcxFile.");
		}
		return ncxFile;
	}

	/**
	 * Walks the whole tree depth-first. Each point is marked expanded if it is the current reading
	 * point or has it somewhere below, and collapsed otherwise. Only the closed flags change, not
	 * logicalData.
	 */
	public void closeAllNavPointsExceptTheCurrentReadingBranch(List<NavPoint> rootNodes){
		if(rootNodes == null) return;

		for(NavPoint np : rootNodes){
			if(!np.getNavID().equalsIgnoreCase(currentReadingNavId)){

				boolean isChildOpen = isChildOpen(np);

				if(isChildOpen){
					np.setClosed(true);
				}else{
					np.setClosed(false);
				}
			}else{
				np.setClosed(true);
			}
			closeAllNavPointsExceptTheCurrentReadingBranch(np.getChildren());
		}
	}

	public void closeAllNavPointsExceptTheCurrentReadingBranch(){
		// Uses the static getRootNavPoints, which reads the book of the current player control.
		closeAllNavPointsExceptTheCurrentReadingBranch(this.getRootNavPoints());
	}

	/**
	 * Depth-first search of all descendants for currentReadingNavId, ignoring case. The result is
	 * false for a point whose children are null or empty.
	 */
	private boolean isChildOpen(NavPoint navPoint){
		boolean isChildOpen = false;
		if(navPoint.getChildren() != null){
			List<NavPoint> children = navPoint.getChildren();
			for(NavPoint np : children){
				if(np.getNavID().equalsIgnoreCase(currentReadingNavId)){
					isChildOpen = true;
					break;
				}else{
					isChildOpen = isChildOpen(np);
					if(isChildOpen) break;
				}
			}
		}
		return isChildOpen;
	}

	public List<NavPoint> getRootNavPoints(NcxFile ncxFile) {
		// Level-1 points are the roots; the level-based collection is looked up with 1.
		return ncxFile.getLevelBasedNavPoints().get(1);
	}

	public static ArrayList<NavPoint> getRootNavPoints() {
		// Needs a current player control, since getCurrentReadingBookNcxFile returns null without
		// one. The list is cast to ArrayList.
		return (ArrayList<NavPoint>) getCurrentReadingBookNcxFile().getLevelBasedNavPoints().get(1);
	}

	/**
	 * Asks the current player control for the nav element being read at book level. Any exception,
	 * including one from a missing control or element, is printed and yields "-1".
	 */
	public static String getCurrentReadingNavPointId()
	{
		String navId = null;

		try {
			AudioPlayerControl audioPlayerControl = AudioPlayerControl.getCurrentAudioPlayerControl();
			NavLevel level = new NavLevel ();
			level.setLevelType(LevelTypeEnum.BOOKLEVEL);
			level.setLevelName(LevelTypeEnum.BOOKLEVEL.getCode());

			// The currently reading nav element is looked up at book level.
			navId = audioPlayerControl.getCurrentReadingNavElement(level).getNavElement().getNavID();
		}
		catch(Exception e){
			e.printStackTrace();
			navId = "-1";
		}

		return navId;
	}

	/**
	 * Depth-first, pre-order search for the point whose nav ID matches currentReadingNavId,
	 * ignoring case. It returns null for a null list or when nothing matches.
	 */
	public NavPoint findCurrentNavPoint(List<NavPoint> navPoints){
		if(navPoints == null) return null;

		for(NavPoint np : navPoints){
			if(np.getNavID().equalsIgnoreCase(currentReadingNavId)){
				return np;
			}
			NavPoint avFound = findCurrentNavPoint(np.getChildren());
			if(avFound != null){
				return avFound;
			}
		}
		return null;
	}

	/**
	 * Returns the point's 1-based position among its parent's children, found by identity: the
	 * third child gives 3. A point with no parent uses getPositionWithinLevel instead. If the
	 * point is not among the parent's children, the result is the child count.
	 */
	public int findIndexInList(NavPoint currentNavPoint) {
		int indexInParentsList = currentNavPoint.getPositionWithinLevel();
		NavPoint parent = currentNavPoint.getParent();
		if(parent != null){
			List<NavPoint> childList = parent.getChildren();
			indexInParentsList = 0;
			for( NavPoint childNode : childList ){
				indexInParentsList++;
				if (childNode == currentNavPoint) break;
			}
		}
		return indexInParentsList;
	}

	/**
	 * Rebuilds logicalData from the roots so that only the branch leading to the current reading
	 * point is opened and every other point is collapsed. Each root is added to the list. The
	 * first root that is, or contains, the current point is handled, and all later roots are
	 * collapsed without searching. Any exception is printed; if it comes before clear(),
	 * logicalData is left as it was.
	 */
	public void buildTreeForCurrentlyReadingItem(){

		try{
			NavPoint currentNavPoint = findCurrentNavPoint(rootNavPoints);

			ArrayList<Integer> path = currentNavPoint.getHierarchialPositionsInTree();

			logicalData.clear();
			boolean alreadyDrivingDownFirst = false;

			for(int i = 0; i < rootNavPoints.size(); i++){
				NavPoint rootNode = rootNavPoints.get(i);

				logicalData.add(rootNode);
				rootNode.setCurrentlyReading(false);

				// The current point itself is added collapsed, so its children stay hidden.
				if(rootNode.getNavID().equals(currentNavPoint.getNavID())){
					rootNode.setCurrentlyReading(true);
					rootNode.setClosed(false);
				}else{
					if(alreadyDrivingDownFirst){
						rootNode.setClosed(false);
						continue;
					}
					// A dry run (false) first checks whether the point lies under this root; only
					// on success is the root walked again (true) to add its visible descendants.
					boolean found = processThisLogicalListItem(false, rootNode, currentNavPoint, logicalData, path);
					if(!found){
						rootNode.setClosed(false);
						continue;
					}
					processThisLogicalListItem(true, rootNode, currentNavPoint, logicalData, path);
				}
				alreadyDrivingDownFirst = true;
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Reports whether searchNode is a child or deeper descendant of postionNode, matching nav IDs.
	 * With isOkToAddToList false it only searches and changes nothing. With true it also marks
	 * postionNode expanded and appends its children to data in order, recursing into the child on
	 * the path so that child's rows follow it depth-first. Children before the path child each get
	 * a dry-run search and are collapsed when not on the path; children after it are appended
	 * collapsed without a search.
	 */
	private boolean processThisLogicalListItem(boolean isOkToAddToList, NavPoint postionNode, NavPoint searchNode, Vector<NavPoint> data, ArrayList<Integer> path){
		boolean foundBelow = false;

		if(isOkToAddToList){
			postionNode.setClosed(true);
		}

		List<NavPoint> childList = postionNode.getChildren();

		if(childList != null && childList.size() > 0){
			boolean alreadyDrivingDownFirstChild = false;

			for( int i = 0; i < childList.size(); i++ ){
				NavPoint childNode = childList.get(i);

				if(isOkToAddToList){
					data.add(childNode);
					childNode.setCurrentlyReading(false);
				}

				if(childNode.getNavID().equals(searchNode.getNavID())){
					if(isOkToAddToList) {
						childNode.setCurrentlyReading(true);
						childNode.setClosed(false);
					}
					foundBelow = true;
					alreadyDrivingDownFirstChild = true;
				}else{
					if(alreadyDrivingDownFirstChild){
						if(isOkToAddToList){
							childNode.setClosed(false);
						}
						continue;
					}
					// The dry run decides whether this child leads to searchNode; only then is the
					// child walked again with the caller's flag.
					boolean found = processThisLogicalListItem(false, childNode, searchNode, logicalData, path);
					if(found){
						processThisLogicalListItem(isOkToAddToList, childNode, searchNode, logicalData, path);
						foundBelow = true;
						alreadyDrivingDownFirstChild = true;
					}else if(isOkToAddToList){
						childNode.setClosed(false);
					}
				}
			}
		}
		return foundBelow;
	}

	/**
	 * Index of the first row flagged as currently reading, or -1 if none. The flag is set by
	 * getView and by buildTreeForCurrentlyReadingItem.
	 */
	public int getPositionOfCurrentlyReadingListItem(){
		int position = -1;
		int listSize = logicalData.size();
		for( int i = 0; i < listSize; i++ ){
			NavPoint listItem = logicalData.get(i);
			if(listItem.isCurrentlyReading()){
				position = i;
				break;
			}
		}
		return position;
	}

	/** Click on the indicator to doExpand / Collapse phase. **/
	private class ListItemExpandCollapseOnClickListener implements View.OnClickListener {
		private int myPosition;
		private NavPoint myNavPoint;
		ListItemExpandCollapseOnClickListener(int position, NavPoint navPoint){
			this.myPosition = position;
			this.myNavPoint = navPoint;
		}
		/**
		 * An expanded point (closed flag true) is collapsed, and the button switches to plus.
		 * Otherwise the row is first collapsed to clear rows below it, other rows at its level are
		 * collapsed, and its children are inserted. The level and the new image name are then
		 * announced, e.g. "1minus" after expanding a level-1 point.
		 */
		@Override
		public void onClick(View v) {
			final ImageButton btnIndicator = (ImageButton) v;
			StringBuilder contentDescription = new StringBuilder();

			if (myNavPoint.isClosed()) {
				btnIndicator.setImageResource(R.drawable.plus);
				btnIndicator.setContentDescription(mContext.getString(R.string.expand));
				collapseNavListItem(myNavPoint);

				contentDescription.append(myNavPoint.getLevel());
				contentDescription.append("plus");
			} else {
				btnIndicator.setImageResource(R.drawable.minus);
				btnIndicator.setContentDescription(mContext.getString(R.string.collapse));
				/*
				 * Collapse all other list items before expanding this list item.
				 */
				collapseNavListItem(myNavPoint);
				closeAllOtherExpandedBranches(myNavPoint);
				expandNavListItem(myNavPoint);

				contentDescription.append(myNavPoint.getLevel());
				contentDescription.append("minus");
			}

			btnIndicator.announceForAccessibility(contentDescription);

			// Rows were inserted into or removed from logicalData, so the ListView must rebind.
			notifyDataSetChanged();

			btnIndicator.isFocusable();
			btnIndicator.isFocusableInTouchMode();
			// Puts focus back on the button after the refresh; the result is only logged.
			boolean focusGained = btnIndicator.requestFocus();
			log.debug("bindViews() : runnable : focusGained=" + focusGained);
		}
	};

	/** Long click on the title to doExpand / Collapse phase. **/
	private class ListItemExpandCollapseOnLongClickListener implements View.OnLongClickListener {
		private int myPosition;
		private NavPoint myNavPoint;
		ListItemExpandCollapseOnLongClickListener(int position, NavPoint navPoint){
			this.myPosition = position;
			this.myNavPoint = navPoint;
		}
		/**
		 * Performs the same toggle as the button, started from the title; points without children
		 * are ignored. It returns true in every case, so the long press is consumed. The
		 * announcement names the next level and whether it is shown: expanding a level-1 point
		 * gives "level2visible".
		 */
		@Override
		public boolean onLongClick(View v) {
			if (!myNavPoint.hasChildren()) {
				return true;
			}
			StringBuilder contentDescription = new StringBuilder();
			int level = myNavPoint.getLevel();
			level++;
			contentDescription.append("level");
			contentDescription.append(level);
			if (myNavPoint.isClosed()) {
				collapseNavListItem(myNavPoint);
				contentDescription.append("hidden");
			} else {
				collapseNavListItem(myNavPoint);
				closeAllOtherExpandedBranches(myNavPoint);
				expandNavListItem(myNavPoint);
				contentDescription.append("visible");
			}
			v.announceForAccessibility(contentDescription);
			notifyDataSetChanged();	
			return true;

		}
	};

	private class ListItemTextOnClickListener implements View.OnClickListener {
		private int myPosition;
		public ListItemTextOnClickListener(int position){
			this.myPosition = position;
		}
		/**
		 * Looks up the row by the position captured at bind time, makes it the current reading
		 * point and passes it to the callback. Exceptions from the lookup or the callback are
		 * logged, not rethrown. The headphone icon moves only on the next rebind.
		 */
		@Override
		public void onClick(View v) {
			try{
				NavPoint navPoint = logicalData.get(myPosition);
				currentReadingNavId = navPoint.getNavID();
				log.debug("*** from parent clicking on nav point:" + navPoint.getNavText());	
				mCallback.onClick(navPoint);
			}
			catch (Exception e)
			{
				log.error("error occurred while trying to play at navpoint.", e);
			}
		}
	}
}
