package gov.welbelio.nls.dtb.swipelistview;

import android.view.View;

/**
 * These are the callbacks a swipe list view reports to its owner. Positions are the list positions
 * of the items involved. Every method is abstract, so an implementer must supply all sixteen
 * callbacks, even if it only needs a few of them.
 */
public interface SwipeListViewListener {

    /**
     * Called when open/close animation is changed to the swipe mode of the listView
     */
    int onChangeSwipeMode(int swipeMode);

    /**
     * Called when the choice state of an item changes
     */
    void onChoiceChanged(int position, boolean selected);

    /**
     * Called when user ends a choice mode
     */
    void onChoiceEnded();

    /**
     * Called when user opens a choice mode
     */
    void onChoiceStarted();

    /**
     * Called when user clicks on the back view (when it is visible)
     */
    void onClickBackView(int position);

    /**
     * Called when user clicks on the front view
     */
    void onClickFrontView(int position);

    /**
     * Called when an item has been closed
     * @param position Position that was closed
     */
    void onClosed(int position, boolean fromRight, View view);

    /**
     * Called when items are dismissed
     * @param reverseSortedPositions All dismissed positions
     */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * Called when user is on the first list item
     */
    void onFirstListItem();

    /**
     * Called when user is on the first visible list item
     */
    void onFirstVisibleListItem(int firstVisibleItem);

    /**
     * Called when user is on the last list item
     */
    void onLastListItem();

    /**
     * Called when the list changed
     */
    void onListChanged();

    /**
     * Called while user is moving
     * @param x Current displacement
     */
    void onMove(int position, float x);

    /**
     * Called when an item has been opened
     * @param position Position that was opened
     */
    void onOpened(int position, boolean toRight, View view);

    /**
     * Called when user starts close item
     */
    void onStartClose(int position, boolean right);

    /**
     * Called when user starts open item
     */
    void onStartOpen(int position, int action, boolean right);

}
