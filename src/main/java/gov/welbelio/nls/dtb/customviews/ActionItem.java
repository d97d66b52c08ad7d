package gov.welbelio.nls.dtb.customviews;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: the id passed back on a click, a title and an icon.
 */
public class ActionItem {
	int actionId;
	String title;
	Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
