/*
 * Holds a magazine's title and number as strings, set without checks.
 */
package gov.welbelio.nls.dtb.model;

/**
 * A magazine title and its number.
 */
public class MagazineBookName {
	private String number;
	private String title;

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
