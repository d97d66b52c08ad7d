/*
 * Callbacks a list fragment exposes: back-press flag, scroll position, page size, container view,
 * list refresh and now-reading selection.
 */
package gov.welbelio.nls.dtb.Interfaces;

import gov.welbelio.nls.dtb.model.BardBook;

public interface ListFragmentInterface {

	void setBackPressed(boolean isBackPressed);

	void saveScrollPosition(int scrollPos);

	int getPageSize();

	int getContainerViewID();

	void updateNewList(BardBook bookitem);

	void onBookSelectedToNowReading(String fromFragmentLayoutID);
}
