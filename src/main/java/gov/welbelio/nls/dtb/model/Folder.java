/*
 * Builds a tree node that holds books and subfolders in one list of Item entries, along with a
 * display name, display order and level. The child list stays null until the first add creates it,
 * so callers of getFiles must allow null. Adding a subfolder does not set that subfolder's parent,
 * so callers link both ways with setParent. getBookCount walks the tree recursively to total the
 * books.
 */
package gov.welbelio.nls.dtb.model;

import java.util.ArrayList;
import java.util.List;

public class Folder implements Item {
    private String id;

	private String displayName;

	private Integer displayOrder;

	private Folder parent;

	private List<Item> files;
	
	private Integer level;
	
	public Folder(String id, String displayName, Integer displayOrder, Integer level) {
		this.id = id;
		this.displayName = displayName;
		this.displayOrder = displayOrder;
		this.level = level;
	}
	
    public String getId() {
        return id;
    }

  	public void setLevel(Integer level) {
		this.level = level;
	}
	
	public Integer getDisplayOrder() {
		return displayOrder;
	}

	public void addBook(Book book) {
		if(null == files) {
			files = new ArrayList<Item>();
		}
		files.add(book);
	}

	public List<Item> getFiles() {
		return files;
	}

	public void addSubFolder(Folder folder) {
		if(null == files) {
			files = new ArrayList<Item>();
		}
		files.add(folder);
	}

	public void addSubFolders(List<Folder> subFolders) {
		if(null == files) {
			files = new ArrayList<Item>();
		}
		files.addAll(subFolders);
	}
	public void setParent(Folder folder) {
		parent = folder;
	}
	
	    
	/**
	 * Counts each non-folder entry as one and adds each subfolder's own count. For example, two
	 * books plus a subfolder holding three books gives 5, and a folder whose list was never
	 * created gives 0.
	 */
	public Integer getBookCount() {
		int count = 0;
		if(null != files) {
			for(Item file : files) {
				if(file.isFolder()) {
					count = count + ((Folder)file).getBookCount();
				}
				else {
					count = ++count;
				}
			}
		}
		return count;
	}
	
	public boolean hasChildren() {
		return null != files && files.size() > 0 ? true: false;
	}
	
	public Folder getParent() {
		return parent;
	}

	public boolean hasParent() {
		return null != parent;
	}

	public String toString() {
		return displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public Integer getLevel() {
		return level;
	}
	
	public boolean isFolder() {
		return true;
	}
}
