package gov.welbelio.nls.dtb;

/**
 * Default values of the braille display settings.
 */
public class Constants {
	// Cells per line, within 12..40.
	public static final int DEFAULT_DISPLAY_LENGTH = 40;
	// Index of the time per line step, within 0..18.
	public static final int DEFAULT_TIME_PER_LINE = 9;
	// Milliseconds per character, within 10..100 in steps of 5.
	public static final int DEFAULT_TIME_PER_CHAR = 50;
}
