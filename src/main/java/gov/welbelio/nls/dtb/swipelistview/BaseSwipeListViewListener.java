/*
 * Each void callback has an empty body and onChangeSwipeMode returns -1, so a subclass that
 * overrides nothing reacts to no swipe, click, choice or list event.
 */
package gov.welbelio.nls.dtb.swipelistview;

import android.view.View;

/**
 * A SwipeListViewListener that does nothing, so an owner overrides only the callbacks it needs.
 */
public class BaseSwipeListViewListener implements SwipeListViewListener {

    @Override
    public int onChangeSwipeMode(int swipeMode) {
        // Returns -1 whatever swipeMode is passed; a subclass overrides this to answer with a mode
        // of its own.
        return -1;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {
    }

    @Override
    public void onChoiceEnded() {
    }

    @Override
    public void onChoiceStarted() {
    }

    @Override
    public void onClickBackView(int position) {
    }

    @Override
    public void onClickFrontView(int position) {
    }

    @Override
    public void onClosed(int position, boolean fromRight, View view) {
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {
    }

    @Override
    public void onFirstListItem() {
    }

    @Override
    public void onFirstVisibleListItem(int firstVisibleItem) {
    }

    @Override
    public void onLastListItem() {
    }

    @Override
    public void onListChanged() {
    }

    @Override
    public void onMove(int position, float x) {
    }

    @Override
    public void onOpened(int position, boolean toRight, View view) {
    }

    @Override
    public void onStartClose(int position, boolean right) {
    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {
    }
}
