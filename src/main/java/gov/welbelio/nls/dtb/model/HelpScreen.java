package gov.welbelio.nls.dtb.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of help: its id, title and lines. CURRENT_SCREEN_ID names the screen that the help
 * menu shows; each screen sets it when it comes up.
 */
public class HelpScreen {
	public static String CURRENT_SCREEN_ID;

	String screenId;
	String title;
	List<HelpItem> items = new ArrayList<HelpItem>();

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void addItem(HelpItem item) {
		items.add(item);
	}

	public List<HelpItem> getItems() {
		return items;
	}

}
