package gov.welbelio.nls.dtb.model;

/**
 * One language of the language preferences list: its code, display name, number of titles and
 * its rank among the chosen languages (0 when not chosen).
 */
public class SettingsLanguagePreferences {
	private String code;
	private String name;
	private int quantity;
	private int selected;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

}
