package gov.welbelio.nls.dtb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class NavigableBookAdapter2 extends BaseAdapter {
	private Vector<NavPoint> logicalData = new Vector<NavPoint>();
	private Context mContext;
	private CustomAdapterListener mCallback;
	private ArrayList<NavPoint> rootNavPoints;
	private int viewId = 0;
	private ListView mListView;
	private String currentReadingNavId; 

	private static final Logger log = Logger
	.getLogger(NavigableBookAdapter2.class.getSimpleName());

	/**
	 * Constructor for this class
	 * 
	 * @param context - Context passed from the calling Activity
	 * @param callback - Custom object that implements {@link CustomAdapterListener}
	 * @param listView - The UI ListView object 
	 * @param id - Android resource id for the current view
	 */
	public NavigableBookAdapter2(Context context,
			CustomAdapterListener callback, ListView listView, int id) {
		mContext = context;
		rootNavPoints = getRootNavPoints();
		logicalData = new Vector<NavPoint>(getRootNavPoints());
		mCallback = callback;
		viewId = id;

		mListView = listView;
		
		currentReadingNavId = getCurrentReadingNavPointId();
	}

	/** return the number of items in the logical data source */
	public int getCount() {
		return logicalData.size();
	}


	public NavPoint getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Method to populate the listView
	 */
	public View getView(int position, View convertView, final ViewGroup parent) {
		View v = convertView;
		ViewHolder holder = null;
		final NavPoint navPoint = logicalData.get(position);

		if (v == null) {
			holder = new ViewHolder(mContext);
			
			v = holder.init();

			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		ImageButton ib = holder.getIndicator();

		String minusPlus = ". ";
		String separator = ". ";
		
		// In this class a NavPoint flagged closed is shown expanded, with the minus icon and a
		// "collapse" description. setClosed(true) marks a row as open and setClosed(false) marks
		// it as collapsed.
		if (navPoint.isClosed()) {
			ib.setImageResource(R.drawable.minus);
			ib.setContentDescription(this.mContext.getString(R.string.collapse));

			// The spoken prefix is the state string followed by ". ". Rows without children keep
			// the plain ". " separator instead.
			minusPlus = this.mContext.getString(R.string.minus) + minusPlus;
		} else {
			ib.setImageResource(R.drawable.plus);
			ib.setContentDescription(this.mContext.getString(R.string.expand));

			minusPlus = this.mContext.getString(R.string.plus) + minusPlus;
		}

		ImageView headphone = holder.getHeadphone();
		// The comparison ignores case. When no reading position is known, currentReadingNavId is
		// "-1" and only a NavPoint whose ID is "-1" matches.
		if (navPoint.getNavID().equalsIgnoreCase(currentReadingNavId)) {
			// Rendering updates the NavPoint's reading flag. getPositionOfCurrentlyReadingListItem
			// reads this flag, so its result follows the last rows that were bound.
			navPoint.setCurrentlyReading(true);

			headphone.setVisibility(View.VISIBLE);
		} else {
			
			navPoint.setCurrentlyReading(false);
			// INVISIBLE rather than GONE keeps the icon's space, so row titles stay aligned.
			headphone.setVisibility(View.INVISIBLE);			
		}
		
		TextView tv = holder.getTitle();

		if (navPoint.hasChildren()) {
			ib.setVisibility(View.VISIBLE);
			// Only items with children announce their expand / collapse state
			separator = minusPlus;
		} else {
			ib.setVisibility(View.INVISIBLE);
		}
		
		holder.setHasChildren(navPoint.hasChildren());
		
		String navTextToDisplay = null;

		// Label fallback order is the trimmed nav text, then the nav class with its first letter
		// capitalised, then the "Level" string plus the level number.
		if (navPoint.getNavText() != null
				&& !navPoint.getNavText().trim().equals("")) {
			navTextToDisplay = navPoint.getNavText().trim();
		} else if (navPoint.getNavClass() != null
				&& !navPoint.getNavClass().trim().equals("")) {
			navTextToDisplay = AppUtils.convertFirstCharToUpperCase(navPoint
					.getNavClass());
		} else {
			navTextToDisplay = this.mContext.getString(R.string.Level_)
					+ navPoint.getLevel();
		}

		tv.setText(navTextToDisplay);

		// The headphone drawable sets the indent step even when the icon is hidden, so the layout
		// must give it a drawable.
		int iwidth = headphone.getDrawable().getIntrinsicWidth();

		int level = navPoint.getLevel();
		// Integer division per level. An icon 25 px wide at level 3 gives 12 * 3 = 36 px of left
		// padding.
		tv.setPadding(iwidth/2 * level, 0, 0, 0);

		String _contentDesc = navTextToDisplay;

		if (navPoint.isCurrentlyReading()) {
			// Example: a leaf row at level 2 that is not being read is described as "2. Chapter
			// one". A reading row gets the headphone description and a space in front of that.
			_contentDesc = headphone.getContentDescription() + " " + level + separator + _contentDesc;
		} else {
			_contentDesc = level + separator + _contentDesc;
		}
		v.setContentDescription(_contentDesc);

		// Listeners are bound on every getView call because recycled rows show different
		// NavPoints. Each listener keeps the position it was bound with.
		v.setOnClickListener(new ListItemTextOnClickListener(position));
		v.setOnLongClickListener(new ListItemExpandCollapseOnLongClickListener(
				position, navPoint));
		ib.setOnClickListener(new ListItemExpandCollapseOnClickListener(
				position, navPoint));

		return (v);
	}

	/**
	 * The UI for a logical item within the listView
	 */
	public class ViewHolder {
		private TextView title;
		private ImageButton indicator;
		private ImageView headphone;
		private View view;
		private LayoutInflater inflater;
		private boolean hasAChild = false;
		
		public ViewHolder(Context context) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View init() {
			// viewId is the row layout resource passed to the constructor.
			view = inflater.inflate(viewId, null);
			title = (TextView) view.findViewById(R.id.navigable_book_item_text);
			indicator = (ImageButton) view.findViewById(R.id.indicator);
			headphone = (ImageView) view.findViewById(R.id.headphone);
			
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

	/**
	 * Shows the row as collapsed and removes every following row deeper than it, stopping at the
	 * first row at the same or a shallower level. Only the first row with a matching ID is
	 * handled.
	 */
	private void collapseNavListItem(NavPoint currentNavPoint) {
		log.debug("collapseNavListItem() : ENTER");

		currentNavPoint.setClosed(false);

		// Find the current navPoint and delete all of its expanded
		// descendants.
		for (int i = 0; i < logicalData.size(); i++) {
			NavPoint parentNavPoint = logicalData.get(i);
			if (parentNavPoint.getNavID().equals(currentNavPoint.getNavID())) {
				int levelOfThisParent = parentNavPoint.getLevel();
				for (int j = i + 1; j < logicalData.size(); j++) {
					NavPoint po = logicalData.get(j);
					int levelOfThisParentsChild = po.getLevel();
					if (levelOfThisParentsChild < levelOfThisParent + 1) {
						break;
					}
					logicalData.remove(j);
					// After a removal the next row shifts into index j, so j is stepped back to
					// look at that index again.
					j--;
				}
				return;
			}
		}
	}

	/**
	 * Collapses every row at the same level as currentNavPoint except rows with its ID. This
	 * covers rows under any parent, not only its siblings.
	 */
	private void closeAllOtherExpandedBranches(NavPoint currentNavPoint) {
		log.debug("closeAllOtherExpandedBranches() : ENTER");

		int currentPointLevel = currentNavPoint.getLevel();
		String currentNavPointId = currentNavPoint.getNavID();
		for (int i = 0; i < logicalData.size(); i++) {
			NavPoint parentNavPoint = logicalData.get(i);
			int levelOfThisParent = parentNavPoint.getLevel();
			
			// If this is another navPoint on the same level as the current
			// navPoint then flag it closed and remove its expanded descendants.
			if (levelOfThisParent == currentPointLevel
					&& !parentNavPoint.getNavID().equals(currentNavPointId)) {
				
				parentNavPoint.setClosed(false);

				for (int j = i + 1; j < logicalData.size(); j++) {
					NavPoint po = logicalData.get(j);
					int levelOfThisParentsChild = po.getLevel();
					if (levelOfThisParentsChild < levelOfThisParent + 1) {
						break;
					}
					logicalData.remove(j);
					j--;
				}
			}
		}
	}

	/**
	 * Method to expand the clicked listItem
	 * 
	 * @param currentNavPoint - The logical listItem to expand
	 */
	private void expandNavListItem(NavPoint currentNavPoint) {
		log.debug("expandNavListItem() : ENTER");

		int index = 0;
		// Find the current navPoint and insert its children right after it.
		for (index = 0; index < logicalData.size(); index++) {
			NavPoint navPoint = logicalData.get(index);
			if (navPoint.getNavID().equals(currentNavPoint.getNavID())) {
				navPoint.setClosed(true);

				Vector<NavPoint> llist = getFlatListOfChildrenForANavPoint(
						navPoint, null);
				if (llist.size() > 0) {
					int k = index + 1;
					for (int l = 0; l < llist.size(); l++) {
						logicalData.add(k, llist.get(l));
						k++;
					}
				}
				break;
			}
		}
	}

	/**
	 * Method to return a flat list of the direct children of a navPoint,
	 * each flagged as not expanded.
	 * 
	 * @param navPoint The parent navPoint
	 * @param list - Vector of NavPoints to add to, or null for a new one
	 * @return Vector - A flat list of NavPoints (a vector)
	 */
	private Vector<NavPoint> getFlatListOfChildrenForANavPoint(NavPoint navPoint,
			Vector<NavPoint> list) {
		Vector<NavPoint> _list = null;

		if (list == null) {
			_list = new Vector<NavPoint>();
		} else {
			_list = list;
		}

		List<NavPoint> navPointChildren = navPoint.getChildren();

		for (int j = 0; j < navPointChildren.size(); j++) {
			NavPoint navPointChild = navPointChildren.get(j);
			// Children start collapsed. The flag stays on the shared NavPoint objects, so
			// reopening a row shows its children collapsed again.
			navPointChild.setClosed(false);
			_list.add(navPointChild);
		}

		return _list;
	}

	/**
	 * Recursive method to see if decendent is one of the parents of ancestor.
	 * 
	 * @param ancestor The NavPoint whose parents are checked
	 * @param decendent The NavPoint to look for among the parents
	 * @returns boolean - True if decendent is found among the parents of ancestor, else false
	 */
	private boolean isAncestor(NavPoint ancestor, NavPoint decendent) {
		boolean isAncestor = false;
		if (ancestor == null) {
			return isAncestor;
		}

		if (decendent.equals(ancestor.getParent()) == true) {
			isAncestor = true;
			return isAncestor;
		}

		return isAncestor(ancestor.getParent(), decendent);
	}

	/**
	 * Method to return the currently reading NcxFile
	 * @return NcxFile - The NcxFile that is currently being read (opened)
	 */
	public static NcxFile getCurrentReadingBookNcxFile() {
		AudioPlayerControl audioPlayerControl = AudioPlayerControl
				.getCurrentAudioPlayerControl();

		NcxFile ncxFile = null;
		if (audioPlayerControl != null) {

			ncxFile = audioPlayerControl.getNavigableBook();
			log.debug("Got the current reading book NcxFile.");
		}
		return ncxFile;
	}

	/**
	 * Recursively flags the NavPoints in the list and their descendants:
	 * a NavPoint is flagged open if it is the currently reading NavPoint or
	 * contains it, otherwise it is flagged closed.
	 * 
	 * This method should be invoked from the root.
	 * 
	 * @param navPoint - List of NavPoints to process
	 */
	public void closeAllNavPointsExceptTheCurrentReadingBranch(List<NavPoint> navPoint) {
		
		if (navPoint == null) {
			return;
		}
		
		for( NavPoint npInList : navPoint) {
			
			
			if (!npInList.getNavID().equalsIgnoreCase( currentReadingNavId )) {
				npInList.setClosed(isChildOpen(npInList));
			} else {
				npInList.setClosed(true);
			}
			
			closeAllNavPointsExceptTheCurrentReadingBranch(npInList.getChildren());
			
		}
	
	}
	
	public void closeAllNavPointsExceptTheCurrentReadingBranch() {
		closeAllNavPointsExceptTheCurrentReadingBranch(getRootNavPoints());
	}
	
	/**
	 * Depth-first search of all descendants, ignoring case. A NavPoint with null children gives
	 * false.
	 */
	private boolean isChildOpen(NavPoint npInList) {
		
		boolean passed = false;
		
		if (npInList.getChildren() != null) {
			for(NavPoint childNavPoint : npInList.getChildren()) {
				
				if (childNavPoint.getNavID().equalsIgnoreCase(currentReadingNavId)) {
					passed = true;
					break;
				}
				passed = isChildOpen(childNavPoint);
				if (passed) break;
			}
		}
		
		return passed;
	}
	
	

	/**
	 * 
	 * @return list of root NavPoints (ArrayList) 
	 */
	public  List<NavPoint> getRootNavPoints(NcxFile ncxFile) {
		// get all level 1 nodes
		return ncxFile.getLevelBasedNavPoints().get(1);
	}
	

	/**
	 * 
	 * @return list of root NavPoints (ArrayList) 
	 */
	public static ArrayList<NavPoint> getRootNavPoints() {
		NcxFile ncxFile = NavigableBookAdapter2.getCurrentReadingBookNcxFile();

		// get all level 1 nodes
		ArrayList<NavPoint> rootNavPoints = (ArrayList<NavPoint>) ncxFile.getLevelBasedNavPoints().get(1); 
			
		return rootNavPoints;
	}
	
	/**
	 * 
	 * @return the ID of the NavPoint that contains the currently reading (actively being read) TextNode / span
	 */
	public static String getCurrentReadingNavPointId() {
		// Stays "-1" if anything below throws, including when no AudioPlayerControl is active.
		String currentReadingId = "-1";
		AudioPlayerControl audioPlayerControl = null;
		try {
			audioPlayerControl = AudioPlayerControl
			.getCurrentAudioPlayerControl();
			
			NavLevel currentLevel = new NavLevel() ;
			currentLevel.setLevelType(LevelTypeEnum.BOOKLEVEL);
			currentLevel.setLevelName(LevelTypeEnum.BOOKLEVEL.getCode());
			
			currentReadingId = audioPlayerControl.getCurrentReadingNavElement(currentLevel)
					.getNavElement().getNavID();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentReadingId;
	}

	/**
	 * Loop through all NavPoints until we can match with the currently reading NavPoint.
	 * Once you match, return the NavPoint object.
	 * 
	 * @param rootNavPoint - First root NavPoint
	 * @return NavPoint - The NavPoint that is being currently read
	 */
	public NavPoint findCurrentNavPoint(List<NavPoint> rootNavPoint) {
		
		NavPoint currentNavPoint = null;
		
		if (rootNavPoint == null ) {
			return currentNavPoint;
		}
		
		
		for( NavPoint npInList : rootNavPoint ) {
			
			if (npInList.getNavID().equalsIgnoreCase( currentReadingNavId )) {
				currentNavPoint = npInList;
				break;
			}
			
			// else look as childin NavPoints
			currentNavPoint = findCurrentNavPoint(npInList.getChildren());
			
			if (currentNavPoint != null) {
				break;
			}
		}
		
	
		return currentNavPoint;
	}


	/**
	 * Returns the position of a NavPoint within the level in which it currently exists
	 * @param navPoint - the NavPoint
	 * @return int - position of a Navpoint within its level
	 */
	public int findIndexInList(NavPoint navPoint) {
		int pos = navPoint.getPositionWithinLevel();
		
		if (navPoint.getParent() != null) {
			NavPoint parentNp = navPoint.getParent();
			pos = 0;
			for (NavPoint child : parentNp.getChildren() ) {
				pos++;
				if (child == navPoint) {
					break;
				}
			}
		}
		
		return pos;
	}

	/**
	 * This method is used to build a flat list of NavPoints that contain the currently
	 * reading NavPoint. This method is used to automatically expand and highlight the branch
	 * of the currently reading NavPoint.
	 */
	
	public void buildTreeForCurrentlyReadingItem() {

		try {
			NavPoint currentNavPoint = findCurrentNavPoint(rootNavPoints);
			
			// Positions of the current navPoint in the tree, from the root down.
			ArrayList<Integer> hierarchialPositions = currentNavPoint
					.getHierarchialPositionsInTree();
			
			logicalData.clear();
			boolean nodeFound = false;
			for (int i = 0; i < rootNavPoints.size(); i++) {
				NavPoint navPoint = rootNavPoints.get(i);
				logicalData.add(navPoint);
				navPoint.setCurrentlyReading(false);

				if (navPoint.getNavID().equals(currentNavPoint.getNavID())) {
					navPoint.setCurrentlyReading(true);
					navPoint.setClosed(false);
					nodeFound = true;
				} else {
					if (!nodeFound) {
						// First a dry run that adds nothing. Only when the reading NavPoint lies
						// below this root is the subtree walked again to add its rows.
						boolean hasChildPath = processThisLogicalListItem(
								false, navPoint, currentNavPoint, logicalData,
								hierarchialPositions);

						if (!hasChildPath) {
							// Roots before the reading branch that do not contain it are shown
							// collapsed.
							navPoint.setClosed(false);
							continue;
						}

						processThisLogicalListItem(true, navPoint,
								currentNavPoint, logicalData,
								hierarchialPositions);

						nodeFound = true;
					} else {
						navPoint.setClosed(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method used to flag NavPoints that are in the currently reading path.
	 * 
	 * @param actuallyWantChildList - worker flag
	 * @param rootNavPoint - First root NavPoint
	 * @param currentNavPoint - NavPoint that contains the currently reading text
	 * @param logicalData - Flast list of NavPoints (a vector)
	 * @param hierarchialPositions - positional list of NavPoint ID's to get to the currently reading NavPoint
	 * @return boolean - True if the currently reading NavPoint is below rootNavPoint, else false
	 */
	private boolean processThisLogicalListItem(boolean actuallyWantChildList,
			NavPoint rootNavPoint, NavPoint currentNavPoint,
			Vector<NavPoint> logicalData, ArrayList<Integer> hierarchialPositions) {
		if (actuallyWantChildList) {

			rootNavPoint.setClosed(true);
		}

		// look at children
		List<NavPoint> children = rootNavPoint.getChildren();

		boolean success = false;
		boolean nodeFound = false;
		if (children != null && children.size() > 0) {
			success = false;
			for (int j = 0; j < children.size(); j++) {
				NavPoint rni = children.get(j);

				if (actuallyWantChildList) {
					logicalData.add(rni);
					rni.setCurrentlyReading(false);
				}

				if (rni.getNavID().equals(currentNavPoint.getNavID())) {
					if (actuallyWantChildList) {
						rni.setCurrentlyReading(true);
						rni.setClosed(false);

					}
					success = true;
					nodeFound = true;
				} else {
					if (nodeFound) {
						if (actuallyWantChildList) {
							rni.setClosed(false);
						}
					} else {
						if (processThisLogicalListItem(false, rni,
								currentNavPoint, this.logicalData,
								hierarchialPositions)) {
							processThisLogicalListItem(
									actuallyWantChildList, rni, currentNavPoint,
									this.logicalData, hierarchialPositions);
							success = true;
							nodeFound = true;
						} else if (actuallyWantChildList) {
							rni.setClosed(false);
						}
					}
				}
			}
		}
		
		return success;
	}
	
	
	/**
	 * 
	 * @return the position of hte logical list item that is currently reading
	 */
	public int getPositionOfCurrentlyReadingListItem() {
		int pos = -1;
		
		
		for(int i = 0; i < logicalData.size(); i++) {
			NavPoint navPoint = logicalData.get(i);
			
			if (navPoint.isCurrentlyReading() ) {
				pos = i;
				break;
			}
		}
		
		return pos;
	}

	////////////
	//  LISTENERS
	//////////////

	
	/**
	 * Listener for the ListItem text
	 */
	private class ListItemTextOnClickListener implements View.OnClickListener {
		private int myPosition;

		/**
		 * Constructor
		 * 
		 * @param position - The position of the ListItem text
		 */
		public ListItemTextOnClickListener(int position) {
			myPosition = position;
		}

		public void onClick(View v) {
			try {
				NavPoint navPoint = logicalData.get(myPosition);
				// The reading ID is set before the callback, so the next rebind puts the headphone
				// on the clicked row.
				currentReadingNavId = navPoint.getNavID();
				log.debug("*** from parent clicking on nav point:" + navPoint.getNavText());
				mCallback.onClick(navPoint);
			} catch (Exception ex) {
				log.error("error occurred while trying to play at navpoint.",
						ex);
			}
		}
	}

	/**
	 * Listener for the ListItem expand / collapse icon (+/-)
	 */
	private class ListItemExpandCollapseOnClickListener implements
			View.OnClickListener {
		private int myPosition;
		private NavPoint myNavPoint;

		/**
		 * Constructor
		 * 
		 * @param position - The position of the ListItem
		 * @param np - The ListItem (a NavPoint that represents the logical listItem/ row
		 */
		ListItemExpandCollapseOnClickListener(int position, NavPoint np) {
			myPosition = position;
			myNavPoint = np;
		}

		public void onClick(View v) {

			ImageButton imgButton = (ImageButton) v;

			StringBuilder sb = new StringBuilder();

			if (myNavPoint.isClosed()) {
				// Collapse this view.
				imgButton.setImageResource(R.drawable.plus);
				imgButton.setContentDescription(mContext.getString(R.string.expand));
				
				collapseNavListItem(myNavPoint);
				sb.append(myNavPoint.getLevel());
				sb.append( mContext.getString(R.string.plus) );

			} else {
				//  Expand this view.
				imgButton.setImageResource(R.drawable.minus);
				imgButton.setContentDescription(mContext.getString(R.string.collapse));					
								
				// Order matters. Collapsing first stops duplicate child rows. Closing the other
				// branches next leaves the row's index current for expandNavListItem.
				collapseNavListItem(myNavPoint);
				closeAllOtherExpandedBranches(myNavPoint);
				expandNavListItem(myNavPoint);
				sb.append(myNavPoint.getLevel());
				sb.append( mContext.getString(R.string.minus) );

			}

			// Announces the row's level followed by the plus or minus string.
			imgButton.announceForAccessibility(sb);
			notifyDataSetChanged();

			boolean focusable = imgButton.isFocusable();
			boolean focusableInTouchMode = imgButton.isFocusableInTouchMode();

			boolean focusGained = imgButton.requestFocus();
			
			log.debug("bindViews() : runnable : focusGained=" + focusGained);

		}

	}

	/**
	 * Listener for the Long Click on ListItem expand / collapse icon (+/-)
	 */
	private class ListItemExpandCollapseOnLongClickListener implements
			View.OnLongClickListener {
		private int myPosition;
		private NavPoint myNavPoint;

		/**
		 * Constructor
		 * 
		 * @param position - The position of the ListItem
		 * @param np - The ListItem (a NavPoint that represents the logical listItem/ row
		 */
		ListItemExpandCollapseOnLongClickListener(int position, NavPoint np) {
			myPosition = position;
			myNavPoint = np;
		}

		public boolean onLongClick(View v) {

			if (!myNavPoint.hasChildren()) {
				// Returning true consumes the long click, so leaf rows do nothing and no plain
				// click follows.
				return true;
			}
			StringBuilder sb = new StringBuilder();
			// Announces the level of the children being shown or hidden, one deeper than this row.
			int level = myNavPoint.getLevel() + 1;
			
			sb.append( mContext.getString(R.string.level) );
			sb.append(level);
			
			if (myNavPoint.isClosed()) {
				// Close this view.
				collapseNavListItem(myNavPoint);
				sb.append(mContext.getString(R.string.hidden));
			} else {
				//  Expand this view.
				collapseNavListItem(myNavPoint);
				closeAllOtherExpandedBranches(myNavPoint);
				expandNavListItem(myNavPoint);
				sb.append(mContext.getString(R.string.visible));
			}

			v.announceForAccessibility(sb);
			
			notifyDataSetChanged();
			
			int pos = logicalData.indexOf(myNavPoint);
			// Only scroll if the navPoint is still in the list.
			if (pos >= 0) {
				mListView.smoothScrollToPosition(pos);
			}
			
			return true;
		}

	}

}
