package gov.welbelio.nls.playbackengine.model;

/**
 * The <code>NavPage</code> object represents the page-target elements in the nav document that provide
 * page based navigation
 *
 */

public class NavPage extends NavElement {

  /**
   * Ids of the neighbouring page targets, kept for page-to-page stepping.
   */
  private String prevPageId;
  private String nextPageId;
  /**
   * Hides the NavElement field. The accessors below use this copy, so reading NavElement's field
   * directly sees nothing for pages.
   */
  private String smilFileNameAndId;
  /**
   * we hold the value attribute for the page number and label for page number
   */
  private String value;

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String getSmilFileNameAndId() {
    return smilFileNameAndId;
  }

  @Override

  public void setSmilFileNameAndId(String smilFileNameAndId) {
    this.smilFileNameAndId = smilFileNameAndId;
  }

  public String getNextPageId() {
    return nextPageId;
  }

  public void setNextPageId(String nextPageId) {
    this.nextPageId = nextPageId;
  }

  public String getPrevPageId() {
    return prevPageId;
  }

  public void setPrevPageId(String prevPageId) {
    this.prevPageId = prevPageId;
  }

}
