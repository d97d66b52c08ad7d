/*
 * Lists the folders of removable storage, giving each row a nested tree of child views. The tree
 * shows only book files (.opf, .brf, .smil), .zip files, and subfolders that hold such files at
 * some depth. getView resets a recycled holder and calls addChildren, which recurses through the
 * FolderRemovable tree and uses addNode to attach one child view per entry shown. Names starting
 * with a dot are skipped, and the app's own external storage folder is left empty. A row bound
 * with no matching file raises the no-content alert at most once per data set, and setData resets
 * that limit.
 */
package gov.welbelio.nls.dtb.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.RemovableDevicesActivity;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.FolderRemovable;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.List;

public class RemovableDevicesNestedListAdapter extends BaseAdapter {

	private List<FolderRemovable> data;
	private RemovableDevicesActivity context;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());
	/**
	 * Matched case-insensitively at the end of a file name; a match also marks the parent holder
	 * as a book folder.
	 */
	private static String[] BOOK_FILE_EXTENSIONS_DESIRED = { ".opf", ".brf", ".smil" };
	
	/**
	 * Archives are listed like book files but do not mark the parent as a book folder.
	 */
	private static String[] ZIP_EXTENSIONS_DESIRED = { ".zip" };
	/**
	 * Holds the entries of both lists above.
	 */
	public static String[] EXTENSIONS_DESIRED = { ".zip", ".opf", ".brf", ".smil" };

	private String currentTheme;

	/**
	 * Limits the no-content alert to once per data set; setData clears it.
	 */
	private boolean noContentAlertShown = false;

	public RemovableDevicesNestedListAdapter(RemovableDevicesActivity context, List<FolderRemovable> data, String currentTheme){
		this.context= context;
		this.data = data;
		this.currentTheme = currentTheme;
	}

	public void setData(List<FolderRemovable> data) {
		this.data = data;
		this.noContentAlertShown = false;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RemovableDevicesViewHolder holder;
		boolean foundContent = false;
		FolderRemovable r = data.get(position);
		// Children are rebuilt each time a row view is bound. The alert shows once per data set
		// when a row's folder holds no matching file at any depth.
		if(convertView == null) {
			holder = new RemovableDevicesViewHolder(context, this.currentTheme);
			convertView = holder.init();
		} else {
			holder = (RemovableDevicesViewHolder) convertView.getTag();
			// A recycled row still holds the child views and state of its previous folder, so they
			// are cleared before addChildren rebuilds them.
			holder.getChildrenContainer().removeAllViews();
			holder.getIndicator().setVisibility(View.VISIBLE);
			holder.setBookFolder(false);
		}
		foundContent = addChildren(holder, r);
		if(!foundContent && !noContentAlertShown){
			noContentAlertShown = true;
			AppUtils.showAlertMessage(context, R.string.no_valid_files);
		}

		// The row label is the level and the name, e.g. "2. Books".
		holder.getTitle().setText(r.getLevel() + ". " + r.getName());
		/* Keep a reference to the folder this row shows. */
		holder.setFolderRemovableObject(r);
		
		return convertView;
	}

	/**
	 * Returns true if the node directly holds a matching file, or if any subfolder does at any
	 * depth. Each subfolder gets a view and a recursive call, and one with nothing found is hidden
	 * with GONE but stays in the container. The node's indicator is hidden when nothing was found
	 * or it has no children. The app's external storage folder returns false at once with its
	 * indicator hidden.
	 */
	public boolean addChildren(RemovableDevicesViewHolder rootNodeHolder, FolderRemovable node){
		boolean foundContent = false;
		boolean foundContentOnChildren = false;
		boolean hasChildren;

		String externalStorageFolder = AppUtils.getAppExternalStorageRoot();

		/* Hide the app's own external storage folder. */
		if(node.getPath().equals(externalStorageFolder)){ 
			log.debug("XXX: in addChildren() hidding app folder: invisible");
			rootNodeHolder.getIndicator().setVisibility(View.INVISIBLE);
			return foundContent;
		}
		if((node.getChildren().size()>0)){
			hasChildren = true;
		}else{
			hasChildren = false;
		}

		rootNodeHolder.setFolderRemovable(true);

		/* Nodes without sub-directories or files add nothing; their
		 * indicator is hidden below. */
		if ((node.getChildren() != null) && (node.getChildren().size() != 0)) {
			// Loop over all first level children items
			List<FolderRemovable> children = node.getChildren();
			for(int i=0; i<children.size(); i++){
				FolderRemovable child = children.get(i);
				String eachNodeName = child.getName();

				if(eachNodeName.startsWith(".")) continue;

				// isLeafNode is true when the child has children of its own. Such a child is
				// treated as a folder and recursed into; any other child is checked as a file.
				boolean isLeafNode = (child.getChildren().size()>0)?true:false;

				// Loop over extensions desired
				if(!isLeafNode){
					// Names of four characters or fewer are never matched, so "a.brf", at five
					// characters, is the shortest book file that can pass.
					if (eachNodeName != null && eachNodeName.length() > 4) { 
						for (String extensionDesired : BOOK_FILE_EXTENSIONS_DESIRED) {
							eachNodeName = eachNodeName.toLowerCase();
							if (eachNodeName.endsWith(extensionDesired)) {
								RemovableDevicesViewHolder childNodeHolder = addNode(rootNodeHolder, child);
								childNodeHolder.getIndicator().setVisibility(View.INVISIBLE);
								rootNodeHolder.setBookFolder(true);
								foundContent = true;
								break;
							}
						}
						for (String extensionDesired : ZIP_EXTENSIONS_DESIRED) {
							eachNodeName = eachNodeName.toLowerCase();
							if (eachNodeName.endsWith(extensionDesired)) {
								RemovableDevicesViewHolder childNodeHolder = addNode(rootNodeHolder, child);
								childNodeHolder.getIndicator().setVisibility(View.INVISIBLE);
								foundContent = true;
								break;
							}
						}
					}
				}

				if(isLeafNode){
					String childName = child.getName();

					RemovableDevicesViewHolder childNodeHolder = addNode(rootNodeHolder, child);
					foundContentOnChildren = addChildren(childNodeHolder, child);
					// Combines what earlier siblings found with this subfolder's result, so one
					// match anywhere keeps foundContent true.
					boolean passToCaller = foundContent || foundContentOnChildren;
					if(!foundContentOnChildren){
						childNodeHolder.getChildrenContainer().setVisibility(View.INVISIBLE);
						childNodeHolder.getConvertView().setVisibility(View.GONE);
					}
					foundContent = passToCaller;
				}
			}
		}

		// If the current external storage node doest contain any of the desired items, hide the
		// expand collapse indicator 
		if(!foundContent || !hasChildren){
			rootNodeHolder.getIndicator().setVisibility(View.INVISIBLE);
		}
		
		return foundContent;
	}

	/**
	 * Creates a child holder, labels it "level. name" and indents it 5 px per level (15 px at
	 * level 3). It then appends the holder's view to the parent's children container and returns
	 * the holder so the caller can hide its indicator or recurse into it.
	 */
	public RemovableDevicesViewHolder addNode(RemovableDevicesViewHolder rootNodeHolder, FolderRemovable node) {
		RemovableDevicesViewHolder childNodeHolder = new RemovableDevicesViewHolder(context, this.currentTheme);
		View view = childNodeHolder.init();
		childNodeHolder.getTitle().setText(node.getLevel() + ". " + node.getName());
		childNodeHolder.getTitle().setPadding(node.getLevel()*5, 0, 0, 0);


		rootNodeHolder.getChildrenContainer().addView(view);
		childNodeHolder.setFolderRemovableObject(node);
		return childNodeHolder;
	}
}
