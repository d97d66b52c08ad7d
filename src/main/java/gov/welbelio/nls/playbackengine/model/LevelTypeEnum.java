package gov.welbelio.nls.playbackengine.model;

/**
 * The <code>LevelTypeEnum</code> enum is held in the smil <meta> element to provide additional info
 * for when the reader displayed the 2 second and 3 second navigation result
 *
 */

public enum LevelTypeEnum {
    BOOKLEVEL("Book Level"),
    BOOKMARK("Bookmark"),
    PAGE("Page"),
    PHRASE("Phrase");
    String code;

    LevelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches display text such as "Book Level", ignoring case. Returns null when nothing matches.
     */
    public static LevelTypeEnum getLevelType(String s) {
        for (LevelTypeEnum levelType : LevelTypeEnum.values()) {
            if (levelType.getCode().equalsIgnoreCase(s)) return levelType;
        }
        return null;
    }


}
