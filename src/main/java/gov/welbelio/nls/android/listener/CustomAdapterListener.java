/*
 * Callback for adapter events: item clicks and bookmark-deletion dialog requests by position.
 */
package gov.welbelio.nls.android.listener;

public interface CustomAdapterListener {
    void onClick(Object object);

    void showDeleteBookmarkDialog(int position);
}
