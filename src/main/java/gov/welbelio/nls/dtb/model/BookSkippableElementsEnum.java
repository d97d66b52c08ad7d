/*
 * Lists four states for skippable elements, each paired with a descriptive text that doubles as
 * its lookup key.
 */
package gov.welbelio.nls.dtb.model;

public enum BookSkippableElementsEnum {
	NONE("No skippable elements")
	, ALL_DEFAULT_STATE_FALSE("All skippable elements have default state false")
	, ALL_DEFAULT_STATE_TRUE("All skippable elements have default state true")
	, MIXED_DEFAULT_STATE("Skippable elements have both true and false default states");
	
	String code;
	
	private BookSkippableElementsEnum(String code) {
		this.code = code;
	}

	public String getCode() {
		return code; 
	}

	/**
	 * Matches the descriptive text case-insensitively, not the constant's name; unmatched or null
	 * input returns null.
	 */
	public static BookSkippableElementsEnum getLevelType(String code) {
		for(BookSkippableElementsEnum bsee : BookSkippableElementsEnum.values()) {
			if (bsee.code.equalsIgnoreCase(code)) {
				return bsee;
			}
		}
		return null;
	}
}
