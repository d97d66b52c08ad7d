/*
 * Fixed set of braille level types, each paired with a display name that getLevelType matches
 * against.
 */
package gov.welbelio.nls.dtb.model;

public enum BrailleLevelTypeEnum {
	BOOKLEVEL ("BOOK Level"), LINE ("Line"), VOLUME ("Volume"), PAGE ("Page");

	/** Name for this level type, matched case-insensitively by getLevelType.
	 */
	String code;
	
	BrailleLevelTypeEnum(String code) {
		this.code = code;
	}
	
	public String getCode() {
		return this.code;
	}
	
	public static BrailleLevelTypeEnum getLevelType(String levelName) {
		for (BrailleLevelTypeEnum blte : values()) {
			if (blte.code.equalsIgnoreCase(levelName))
				return blte;
		}
		// Returns null for an unknown name, and for null input, because equalsIgnoreCase(null) is
		// false.
		return null;
	}
}
