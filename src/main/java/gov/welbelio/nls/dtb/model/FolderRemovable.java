package gov.welbelio.nls.dtb.model;

import java.io.File;
import java.util.List;

/**
 * One file or folder on a removable volume, as a node of the tree DeviceManager builds. Roots are
 * level 0.
 */
public class FolderRemovable {
	private String path;
	private File self;
	private int level;
	private String name;
	private List<FolderRemovable> children;
	private FolderRemovable parent;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSelf(File self) {
		this.self = self;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<FolderRemovable> getChildren() {
		return children;
	}

	public void setChildren(List<FolderRemovable> children) {
		this.children = children;
	}

	public void setParent(FolderRemovable parent) {
		this.parent = parent;
	}

}
