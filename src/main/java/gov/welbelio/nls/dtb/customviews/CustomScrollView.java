/*
 * Scroll view that acts on every scroll change once BookPlayHolder reports a fully initialized
 * book and an audio player control exists. It then cancels that control's forward and reverse
 * increasing and next and previous multiple actions, and passes false to
 * PlayFragment.isProgressRequestStillGood.
 */
package gov.welbelio.nls.dtb.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import gov.welbelio.nls.dtb.activity.PlayFragment;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.play.BookPlayHolder;

public class CustomScrollView extends ScrollView {

	/**
	 * Set in each constructor, since a final field must be assigned on every path.
	 */
	private final Log4jHelper log;

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		log = Log4jHelper.getLog4JLogger("CustomScrollView");
	}
	public CustomScrollView(Context context)
	{
		super(context);
		log = Log4jHelper.getLog4JLogger("CustomScrollView");
	}

	public CustomScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		log = Log4jHelper.getLog4JLogger("CustomScrollView");
	}


	@Override
	protected void onScrollChanged(final int scrollX, final int scrollY, final int oldX, final int oldY)
	{
		// The base call comes first so normal scroll handling runs even if the work below fails.
		super.onScrollChanged(scrollX, scrollY, oldX, oldY);

		try {
			BookPlayHolder bookInstance = BookPlayHolder.getInstance();
			AudioPlayerControl audioPlayerControl = AudioPlayerControl.getCurrentAudioPlayerControl();

			// All three checks must pass; before the book is fully initialized, a scroll only
			// logs.
			if (bookInstance != null && bookInstance.isBookCompletelyInitialized() && audioPlayerControl != null) {
				log.debug("onScrollChanged() - stop if any of these in progress.");
				PlayFragment.isProgressRequestStillGood(false);
				audioPlayerControl.stopForwardIncreasing();
				audioPlayerControl.stopReverseIncreasing();
				audioPlayerControl.stopNextMultiple();
				audioPlayerControl.stopPreviousMultiple();
				log.debug("*** on scrollchange, cancelled all.");
			}

		} catch (Exception ex) {
			log.error("error occurred on scroll view change - error:" + ex.getMessage(), ex);
		}

		log.debug("***** onScrollChanged() fired.");
	}
}
