/*
 * A ViewPager that can block horizontal swipes on its first page in one chosen direction, and
 * reports touch activity to its hosting MainActivity. Both onTouchEvent and onInterceptTouchEvent
 * ask IsSwipeAllowed before passing the event to ViewPager. IsSwipeAllowed keeps the x position of
 * the last ACTION_DOWN so that a later ACTION_MOVE can tell which way the finger went. The view's
 * Context must be a MainActivity, or the cast in onTouchEvent fails.
 */
package gov.welbelio.nls.dtb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import gov.welbelio.nls.dtb.activity.MainActivity;

public class CustomViewPager extends ViewPager {

	private boolean pagingEnabled = true;
	private float initialXValue;
	private SwipeDirection direction;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Disabling paging does not block every swipe. It sets direction to right, which blocks only
	 * rightward finger moves on the first page.
	 */
	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
		if(pagingEnabled)
			setAllowedSwipeDirection(SwipeDirection.all);
		else
			setAllowedSwipeDirection(SwipeDirection.right);
	}

	/**
	 * Rules in order: direction all, or any page but the first, always allows; none blocks.
	 * Otherwise a down event records x, and a move is blocked when it goes the named way. Example:
	 * down at x=100, then a move to x=150, gives diffX=50; with direction right that returns
	 * false.
	 */
	private boolean IsSwipeAllowed(MotionEvent event)
	{
		if(this.direction == SwipeDirection.all) return true;

		if(getCurrentItem()!=0) return true;

		if(direction == SwipeDirection.none)//disable any swipe
			return false;

		if(event.getAction()==MotionEvent.ACTION_DOWN)
		{
			initialXValue = event.getX();
			return true;
		}

		if(event.getAction()==MotionEvent.ACTION_MOVE)
		{
			try
			{
				float diffX = event.getX() - initialXValue;
				if (diffX > 0 && direction == SwipeDirection.right)
				{
					return false;
				}
				else if (diffX < 0 && direction == SwipeDirection.left)
				{
					return false;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		((MainActivity)getContext()).setNowReading(false);
		if(getCurrentItem() == 2) {
			((MainActivity) getContext()).setNowReading(true);
		}
		if(IsSwipeAllowed(event))
		{
			if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE && getCurrentItem() == 2){
				((MainActivity) getContext()).cancelAllPlayFragmentTimers();
			}
			return super.onTouchEvent(event);
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(IsSwipeAllowed(event))
		{
			return super.onInterceptTouchEvent(event);
		}

		return false;
	}

	public void setAllowedSwipeDirection(SwipeDirection direction) {
		this.direction = direction;
	}

	public enum SwipeDirection {
		all, left, right, none ;
	}
}
