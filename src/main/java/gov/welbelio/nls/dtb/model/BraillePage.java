package gov.welbelio.nls.dtb.model;

import java.util.ArrayList;

/**
 * This class represents a braille page. Each page has multiple lines.
 * 
 */
public class BraillePage {

    /** the member variables **/
    private ArrayList<BrailleLine> lines;

    public BraillePage() {
        setLines(new ArrayList<BrailleLine>(16)); // number of lines may vary,
                                                  // start with 16 and grow as
                                                  // necessary
    }

    /**
     * Returns the list itself, so callers such as the volume reader append lines to the page
     * directly.
     */
    public ArrayList<BrailleLine> getLines() {
        return lines;
    }

    public void setLines(ArrayList<BrailleLine> lines) {
        this.lines = lines;
    }

}
