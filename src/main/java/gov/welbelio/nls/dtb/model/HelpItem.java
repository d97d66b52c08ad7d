/*
 * Plain data holder for one line of help text, with an indent level and a font style name; these
 * stay null and zero until set.
 */
package gov.welbelio.nls.dtb.model;

public class HelpItem {
	String itemText;
	int indentLevel;
	String fontStyle;

	public String getItemText() {
		return itemText;
	}

	public void setItemText(String itemText) {
		this.itemText = itemText;
	}

	public int getIndentLevel() {
		return indentLevel;
	}

	public void setIndentLevel(int indentLevel) {
		this.indentLevel = indentLevel;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

}
