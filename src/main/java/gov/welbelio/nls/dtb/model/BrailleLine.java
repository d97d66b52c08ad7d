package gov.welbelio.nls.dtb.model;

/**
 * One line of braille text on a page.
 */
public class BrailleLine {
	private String line;

	public BrailleLine(String line) {
		this.line = line;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

}
