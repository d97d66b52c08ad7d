/*
 * Holds a category's id and display name along with its folders and books, each keyed by the
 * item's own id. Both maps are created lazily on the first add.
 */
package gov.welbelio.nls.dtb.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Category {
	
	private String id;
	private String displayName;
	private Map<String, Folder> folders;
	private Map<String, Book> books;
	
	public Category(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}
	
	public String getId() {
		return id;
	}
	public String getDisplayName() {
		return displayName;
	}
	/**
	 * Returns null until addFolder has been called at least once, so callers must check for null.
	 */
	public Map<String, Folder> getFolders() {
		return folders;
	}
	public Map<String, Book> getBooks() {
		return books;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public void addFolder(Folder folder) {
		if (folders == null) {
			folders = new HashMap<String, Folder>();
		}
		Log.d("Category", "Folder id:" + folder.getId() + ", name:" + folder.getDisplayName());
		// A folder whose id is already present replaces the earlier entry.
		folders.put(folder.getId(), folder);
	}
	
	public void addBook(Book book) {
		if (books == null) {
			books = new HashMap<String, Book>();
		}
		// A book whose id is already present replaces the earlier entry.
		books.put(book.getId(), book);
	}

}
