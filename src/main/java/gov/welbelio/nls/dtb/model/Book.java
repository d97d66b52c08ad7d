/*
 * Holds a book's id, display name and level for the Item tree; it is never a folder, has no
 * children and always returns a null parent.
 */
package gov.welbelio.nls.dtb.model;

/**
 * A book as a leaf of the folder tree.
 */
public class Book implements Item {
	private String id;

	private String displayName;

	/**
	 * Boxed, so a null passed in is kept as is.
	 */
	private Integer level;

	public Book(String id, String displayName, Integer level) {
		this.id = id;
		this.displayName = displayName;
		this.level = level;
	}

	public String getId() {
		return id;
	}

	public boolean isFolder() {
		return false;
	}

	public boolean hasChildren() {
		return false;
	}

	public Folder getParent() {
		return null;
	}

	public boolean hasParent() {
		return false;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Integer getLevel() {
		return level;
	}

}
