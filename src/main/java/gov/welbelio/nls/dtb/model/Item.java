/*
 * Shared interface for tree entries, so Folder can hold folders and books in one list.
 */
package gov.welbelio.nls.dtb.model;

public interface Item {
	
	public boolean isFolder();
	
	public boolean hasChildren();
	
	public Folder getParent();
	
	public boolean hasParent();
	
	public String getDisplayName();

	public Integer getLevel();
}
