package gov.welbelio.nls.dtb.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import gov.welbelio.nls.dtb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list whose rows open with a swipe to the right. Each row holds a back view and, above it, a
 * front view with the id R.id.front; opening a row slides the front view right until only
 * offsetRight pixels of the row's width are left uncovered by it, which shows the back view at the
 * left. A swipe to the left closes it again. Swipe mode 0 turns swiping off; any other mode allows
 * it. The listener hears onStartOpen, onOpened, onStartClose, onClosed (with the front view), onMove
 * and onFirstVisibleListItem.
 */
public class SwipeListView extends ListView {

    private int swipeMode = 0;
    private float offsetRight = 0;
    private SwipeListViewListener swipeListViewListener;

    private final List<Integer> openedPositions = new ArrayList<Integer>();
    private final int touchSlop;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downFrontView;
    private boolean swiping = false;
    private int lastFirstVisibleItem = -1;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setOffsetRight(float offsetRight) {
        this.offsetRight = offsetRight;
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    public void closeOpenedItems() {
        for (Integer position : new ArrayList<Integer>(openedPositions)) {
            closeAnimate(position);
        }
    }

    /**
     * Slides the front view of an open row back over its back view. A row that is not open is left
     * as it is.
     */
    public void closeAnimate(int position) {
        if (!openedPositions.remove(Integer.valueOf(position))) {
            return;
        }
        if (swipeListViewListener != null) {
            swipeListViewListener.onStartClose(position, true);
        }
        moveFrontView(position, getFrontView(position), 0);
    }

    private View getFrontView(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        return row == null ? null : row.findViewById(R.id.front);
    }

    private float openedOffset(View frontView) {
        return Math.max(0, frontView.getWidth() - offsetRight);
    }

    /**
     * Animates the front view to x (0 closed, openedOffset open) and then tells the listener that
     * the row is open or closed, as openedPositions says.
     */
    private void moveFrontView(final int position, final View frontView, float x) {
        Runnable done = new Runnable() {
            @Override
            public void run() {
                if (swipeListViewListener == null) {
                    return;
                }
                if (openedPositions.contains(position)) {
                    swipeListViewListener.onOpened(position, true, frontView);
                } else {
                    swipeListViewListener.onClosed(position, true, frontView);
                }
            }
        };
        if (frontView == null) {
            done.run();
        } else {
            frontView.animate().translationX(x).setDuration(150).withEndAction(done);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeMode == 0) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                downFrontView = downPosition == INVALID_POSITION ? null : getFrontView(downPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                boolean open = openedPositions.contains(downPosition);
                // A closed row opens to the right and an open row closes to the left.
                if (downFrontView != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && (open ? dx < 0 : dx > 0)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    if (swipeListViewListener != null) {
                        if (open) {
                            swipeListViewListener.onStartClose(downPosition, true);
                        } else {
                            swipeListViewListener.onStartOpen(downPosition, 0, true);
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swiping) {
            return super.onTouchEvent(ev);
        }
        float opened = openedOffset(downFrontView);
        float start = openedPositions.contains(downPosition) ? opened : 0;
        float x = Math.max(0, Math.min(opened, start + ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                downFrontView.setTranslationX(x);
                if (swipeListViewListener != null) {
                    swipeListViewListener.onMove(downPosition, x);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                swiping = false;
                // The row ends open when the front view was let go past half of its way.
                openedPositions.remove(Integer.valueOf(downPosition));
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && x > opened / 2) {
                    openedPositions.add(downPosition);
                    moveFrontView(downPosition, downFrontView, opened);
                } else {
                    moveFrontView(downPosition, downFrontView, 0);
                }
                break;
        }
        return true;
    }

    /**
     * Rows are reused for other positions, so after each layout every front view is put where the
     * open state of its current position says.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        for (int i = 0; i < getChildCount(); i++) {
            View frontView = getChildAt(i).findViewById(R.id.front);
            if (frontView != null && !(swiping && frontView == downFrontView)) {
                frontView.setTranslationX(openedPositions.contains(getFirstVisiblePosition() + i)
                        ? openedOffset(frontView) : 0);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (swipeListViewListener != null && getChildCount() > 0 && getFirstVisiblePosition() != lastFirstVisibleItem) {
            lastFirstVisibleItem = getFirstVisiblePosition();
            swipeListViewListener.onFirstVisibleListItem(lastFirstVisibleItem);
        }
    }
}
