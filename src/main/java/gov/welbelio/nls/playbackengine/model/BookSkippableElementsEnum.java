package gov.welbelio.nls.playbackengine.model;

/**
 * The <code>BookSkippableElementsEnum</code> enum is held in the manifest file's meta data
 * to describe skippable element behavior in the nav file.
 *
 */
public enum BookSkippableElementsEnum {
    NONE("No skippable elements"),
    ALL_DEFAULT_STATE_FALSE("All skippable elements have default state false"),
    ALL_DEFAULT_STATE_TRUE("All skippable elements have default state true"),
    MIXED_DEFAULT_STATE("Skippable elements have both true and false default states");

    String code;

    BookSkippableElementsEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the description text, not the constant name, ignoring case. Returns null when
     * nothing matches, including null input.
     */
    public static BookSkippableElementsEnum getLevelType(String s) {
        for (BookSkippableElementsEnum levelType : BookSkippableElementsEnum.values()) {
            if (levelType.getCode().equalsIgnoreCase(s)) return levelType;
        }
        return null;
    }
}
