package gov.welbelio.nls.dtb.activity;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.audio.AudioPlayerControl;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.play.BookPlayHolder;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.service.BookmarkService;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlayAudioFragment extends Fragment implements
		AudioManager.OnAudioFocusChangeListener,
		TextToSpeech.OnInitListener {
	private static Context mContext;
	public static final Log4jHelper log = Log4jHelper.getLog4JLogger("PlayAudioFragment");
	private BookPlayHolder mHolder;
	private boolean autoPlay;
	public static AudioPlayerControl mAudioPlayerControl = null;
	protected String mBookId;
	List<NavLevel> jumpByLevels = null;
	public Timer durationTimer = null;
	private Object durationLockObj = new Object();
	public Timer sleepTimer = null;
	private int sleepTimerSelection = 0;
	long mBookTotalTimeInMS;
	ImageView play_duration_bookmark = null;
	TextView sleepText = null;
	boolean isPlaying = false;
	boolean seekBarTrackingTouch = false;

	private NotificationCompat.Builder notificationBuilder;
	private Notification notification;
	private RemoteViews remoteViews;
	private PendingIntent pendingIntent;
	private PendingIntent pendingRewindIntent;
	private PendingIntent pendingPlayPauseIntent;
	private PendingIntent pendingFastForwardIntent;

	MediaSessionCompat mediaSession;

	private void changeNotificationPlayPauseButton(Boolean playButton) {
		// Nothing to update while no notification has been set up.
		if (pendingIntent == null)
			return;

		try {
			if (useMediaSession()) {
				
				// From API 33 the notification buttons come from the media session's playback
				// state, so the state lists the play or pause action to show.
				if (Build.VERSION.SDK_INT >= 33){ //Android T
					if(playButton){
						PlaybackStateCompat stateCompat = new PlaybackStateCompat.Builder()
							.setActions(
								PlaybackStateCompat.ACTION_PLAY |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
							.setState(PlaybackStateCompat.STATE_STOPPED, -1,
									0.0f).build();
							mediaSession.setPlaybackState(stateCompat);
					}
					else{
						PlaybackStateCompat stateCompat = new PlaybackStateCompat.Builder()
							.setActions(
								PlaybackStateCompat.ACTION_PAUSE |
								PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
								PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
							.setState(PlaybackStateCompat.STATE_PLAYING, -1,
									0.0f).build();
						mediaSession.setPlaybackState(stateCompat);
					}
				}

				// With media session all the buttons are recreated,
				// not only the play button.
				if (notificationBuilder != null) {
					if (Build.VERSION.SDK_INT < 33) {
						// Actions are cleared first so rebuilding does not pile up buttons; the
						// order stays rewind, play or pause, fast forward.
						notificationBuilder.clearActions();
						notificationBuilder.addAction(
								android.R.drawable.ic_media_rew,
								getString(R.string.Rewind), pendingRewindIntent);
						if (playButton)
							notificationBuilder.addAction(
									android.R.drawable.ic_media_play,
									getString(R.string.play),
									pendingPlayPauseIntent);
						else
							notificationBuilder.addAction(
									android.R.drawable.ic_media_pause,
									getString(R.string.stop),
									pendingPlayPauseIntent);
						notificationBuilder.addAction(
								android.R.drawable.ic_media_ff,
								getString(R.string.Fast_forward),
								pendingFastForwardIntent);

					}
					notification = notificationBuilder.build();
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					notification.contentIntent = pendingIntent;
					// Reusing id 1231 replaces the current foreground notification instead of
					// adding another.
					mAudioPlayerControl.startForeground(1231,
							notification);
				}

			} else {
				if (remoteViews != null) {
					// remoteViews needs a special treatment.
					if (playButton) {

						remoteViews.setImageViewResource(
								R.id.status_bar_btn_play,
								android.R.drawable.ic_media_play);
						remoteViews.setContentDescription(
								R.id.status_bar_btn_play, getString(R.string.play));
					} else {
						remoteViews.setImageViewResource(
								R.id.status_bar_btn_play,
								android.R.drawable.ic_media_pause);
						remoteViews
								.setContentDescription(
										R.id.status_bar_btn_play, getString(R.string.stop));

					}
				}
				// The remote views are changed in place, so the notification is posted again for
				// the change to show.
				if (notification != null)
					mAudioPlayerControl.startForeground(1231,
							notification);
			}
		} catch (Exception ex) {
			// A failed notification update is not important enough to
			// disturb the user with an alert.
		}
	}

	class SleepTimerTask extends TimerTask {
		private long speedAdjSleepTime;
		public static final int SLEEP_PERIOD = 1000; // 1 sec
		/**
		 * 1000/1000 = 1. A SLEEP_PERIOD above 1000 would make this 0 and the modulo in run() would
		 * divide by zero.
		 */
		public static final int NUM_TICKS_IN_SEC = (int) (1000 / SLEEP_PERIOD);
		private int tick = 0;
		private int timerSelection = 0;
		private boolean isCancelled;
		private int playbackSpeed;
        final String sleep = new String(getString(R.string.Sleep));
		private boolean sleepTimeSet;

		public SleepTimerTask(int timerSelection) {
			this.timerSelection = timerSelection;
			this.isCancelled = false;
			this.sleepTimeSet = false;
			this.playbackSpeed = getPrevLocalSpeed();
		}

		public void resetSleepTime() {
			// Only "current segment" is recomputed, and it picks up the latest playback speed.
			if(timerSelection == 4) {
				// current segment
				sleepTimeSet = false;
				this.playbackSpeed = getPrevLocalSpeed();
			}
		}
		
		private double volume = 1.0;
		
		private void resetVolume() {
			volume = 1.0;
			if (mAudioPlayerControl != null) {
				mAudioPlayerControl.setVolume((float) this.volume);
			}
		}

		private void setSleepTime() {
			// Set time based on selection
			long sleepTime = 0;
			switch(timerSelection) {
			case(0):
				// 15 minute sleep time
				sleepTime = 1000*60*15;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(1):
				// 30 minute sleep time
				sleepTime = 1000*60*30;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(2):
				// 45 minute sleep time
				sleepTime = 1000*60*45;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(3):
				// 60 minute sleep time
				sleepTime = 1000*60*60;
				this.speedAdjSleepTime = sleepTime;
				break;
			case(4):
				// current segment
		 		 try {
					// Remember where user is.
					long currentPostion = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
					long totalTime = mBookTotalTimeInMS;
					// get current level
					NavLevel navLevel = getUserSelectedLevel();
					// Bookmark and phrase levels are swapped for the default navigation level
					// before the next segment is measured.
					if (navLevel.getLevelType() == LevelTypeEnum.BOOKMARK
							|| navLevel.getLevelType() == LevelTypeEnum.PHRASE) {
						int defaultNavLabel = getDefaultNavLabel();
						navLevel = jumpByLevels.get(defaultNavLabel);
					}
					// Need to check tone for page turn and if there is one no
					// need to find the current level just assume for now that 
					// navlevel is the correct page to jump to
					String toneLevelPlaying = mAudioPlayerControl.getToneLevel();
					if (toneLevelPlaying != null) {
						// A non-numeric tone level throws here and is handled by the catch below.
						int level = Integer.parseInt(toneLevelPlaying);
						// Only tone levels 1 to 6 pick a navigation level of the same number;
						// otherwise the user's level is kept.
						if(level >= 1 && level <= 6) {
							for (int i = 0; i < jumpByLevels.size(); i++) {
								NavLevel tmpNavLevel = jumpByLevels.get(i);
								if (tmpNavLevel.getLevel() == level) {
									navLevel = tmpNavLevel;
									break;
								}
							}
						}
					}
					ReadingPos nextPos = mAudioPlayerControl.next(navLevel, false);
					if (nextPos != null) {
						totalTime = mAudioPlayerControl.getPosition().getAbsolutePositionMS();
					}
					// Measuring the segment moves the player to the next segment's start, so the
					// saved position is restored below. If anything in this case throws,
					// speedAdjSleepTime keeps its previous value.
					sleepTime = totalTime - currentPostion;
					// playbackSpeed is treated as a percentage, 100 leaving times unchanged: 60000
					// ms of audio at speed 150 takes 60000*100/150 = 40000 ms.
					this.speedAdjSleepTime = Math.round((sleepTime * 100.0)
							/ playbackSpeed);
					mAudioPlayerControl.setAbsolutePosition(currentPostion);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				break;
			default:
				// Zero makes the first tick's remaining time 0, which stops playback at once.
				sleepTime = 1000*0;
				this.speedAdjSleepTime = sleepTime;
				break;
			}

			if (0 <= timerSelection && timerSelection <= 3) {
				// Check if time remaining < sleep time (ignore any speed adjustment)
				ReadingPos currentPosition = mAudioPlayerControl.getPosition();
				long pos = currentPosition.getAbsolutePositionMS();
				
				// Generate milliseconds to complete listening
				long timeRemaining = (mBookTotalTimeInMS - pos) * 100 / getPrevLocalSpeed();
				
				// Set the speed adjusted sleep time.
				this.speedAdjSleepTime = sleepTime > timeRemaining ? 
						timeRemaining : sleepTime;
			}
		}

		public void run() {
			tick++;

			PlayAudioFragment tmp = PlayAudioFragment.this;
			// With the activity gone no UI work is possible, so the timer cancels itself.
			if (tmp.getActivity() == null) {
				sleepTimer.cancel();
				sleepTimer.purge();
				sleepTimer = null;
				return;
			}

			if(isCancelled) {

				tmp.getActivity().runOnUiThread(new Runnable() {
					public void run() {
						Thread.yield();
						sleepText.setText(getString(R.string.Sleep_Off));
						sleepText.setContentDescription(getString(R.string.Sleep_Off));
					}
				});

				if(this.volume != 1.0) {
					
					// allow volume to be adjusted before starting playback
					try {
						// Runs on the timer thread, so this tick and the timer are held for one
						// second before the volume is restored.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// reset the volume
					resetVolume();
				}
				sleepTimer.cancel();
				sleepTimer.purge();
				sleepTimer = null;

				return;
			}

			// Runs on the first tick and again after resetSleepTime(); tick restarts at 0 so the
			// countdown begins from the new sleep time.
			if (!sleepTimeSet) {
				// The following code is to handle user changing back to
				// "current segment" after the "current segment" value was used
				// which adjusts media player's time so that it
				// is at the end of the "current segment"
				if (isPlaying) {
					mAudioPlayerControl.stop();
					isPlaying = false;
				} 

				setSleepTime();
				// reset ticks on sleep timer
				tick = 0;

				if(this.volume != 1.0) {
					resetVolume();
				}
				
				// The block above always leaves isPlaying false here, so this always posts
				// playPause(false).
				if(!isPlaying) {
					tmp.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							playPause(false);
						} 
					});
				}
				sleepTimeSet = true;
			}
			// Milliseconds left, with one tick per SLEEP_PERIOD: a 15-minute timer after 3 ticks
			// gives 900000 - 3*1000 = 897000.
			final long remainingTime = speedAdjSleepTime - (tick * SLEEP_PERIOD);
			log.debug("SleepTimerTask: tick = " + tick + " remaining time = " + remainingTime);

			// Playback stops at the first tick with 100 ms or less remaining; the next run sees
			// isCancelled and shuts the timer down.
			if (remainingTime <= 100) {
				tmp.getActivity().runOnUiThread(new Runnable() {
	                public void run() {
	                	if (isPlaying) {
							playPause(false);
	                	}
						// Do not autoplay again, when a user says to stop
						autoPlay = false;
	                }
	            });
				// Cancel timer on next iteration
				setCancelled(true);
			} else {
				// Once five seconds have run, sleepTimerSelection returns to 0.
				if (tick*SLEEP_PERIOD >= 5000){
					sleepTimerSelection = 0;
				}
				// Lower volume over 10s while sleep time remaining.
				if (remainingTime < 10000) {
					// Linear fade over the last 10 s: 4000 ms remaining gives volume 0.4.
					volume = remainingTime/10000.0;
					mAudioPlayerControl.setVolume((float) volume);
				}
				// With SLEEP_PERIOD 1000, NUM_TICKS_IN_SEC and 1/NUM_TICKS_IN_SEC are both 1, so
				// the label updates on every tick.
				if (tick % (1/NUM_TICKS_IN_SEC) == 0) {
					tmp.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							sleepText.setText(sleep + AppUtils.MSToHHMMSS(remainingTime));
							sleepText.setContentDescription(sleep + AppUtils.MSToTimeString(remainingTime));
						}
					});
				}
			}
		}

		public double getVolume() {
			return volume;
		}

		public boolean isCancelled() {
			return isCancelled;
		}

		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}

		/**
		 * Updates the text label of the current sleep timer task
		 */
		public void updateLabel() {
			
			long remainingTime = speedAdjSleepTime - (tick * SLEEP_PERIOD);
			sleepText.setText(sleep + AppUtils.MSToHHMMSS(remainingTime));
			sleepText.setContentDescription(sleep + AppUtils.MSToTimeString(remainingTime));
		}
	}

	class DurationTimerTask extends TimerTask {
		private boolean isCancelled;
		private long currentPosition = 0;
		/**
		 * -2 means not looked up yet; -1 means no matching bookmark was found.
		 */
		private long prevBookmark = -2;
		private long nextBookmark = -2;
		BookmarkService bookmarkService = BookmarkService.getInstance(mContext);
		
		public void run() {
			
			if(isCancelled) {
				durationTimer.cancel();
				durationTimer.purge();
				durationTimer = null;
				return;
			}

			// While the seek bar is dragged, the timer leaves the displayed position alone.
			if(!seekBarTrackingTouch) {
				updateDuration(false);
			}
		}

		public void updateDuration(Boolean force) {
			ReadingPos pos = mAudioPlayerControl.getPosition();
			if (pos != null) {
				updateDuration(force, pos.getAbsolutePositionMS());
			}
		}

		public void updateDuration(final Boolean force,
				long currTimeInMS) {
			// Forced updates can come from outside the timer thread, so bookmark state and
			// currentPosition are changed under this lock.
			synchronized (durationLockObj) {
				// The bookmark lookup runs on the first update, when forced, and below once the
				// position has moved past a known bookmark.
				if(force || nextBookmark ==-2){
					// Only do this on startup and after clicks
					updateNearBookmark(currTimeInMS);
				}
				// If current position changed since last update process
				if (force || currentPosition != currTimeInMS) {
					currentPosition = currTimeInMS;
					final Boolean markVisible;
					Boolean updateNearBookmark = false;
					//checking if we are before or after bookmark and it is in range
					Boolean markTouching = false;
					if (prevBookmark >= 0) {
						// A bookmark counts as touching within 5000 ms either side, clamped at 0:
						// a mark at 3000 covers 0 to 8000.
						long lowerBound = Math.max(prevBookmark - 5000, 0);
						long upperBound = prevBookmark + 5000;
						if (lowerBound <= currentPosition && currentPosition <= upperBound) {
							markTouching = true;
							// Being before the previous bookmark or after the next one means the
							// neighbours are stale and are looked up again.
							if(prevBookmark > currentPosition) {
								updateNearBookmark = true;
							}
						}
					}
					
					if (nextBookmark >= 0) {
						long lowerBound = Math.max(nextBookmark - 5000, 0);
						long upperBound = nextBookmark + 5000;
						if (lowerBound <= currentPosition && currentPosition <= upperBound) {
							markTouching =  true;
							if(nextBookmark < currentPosition) {
								updateNearBookmark = true;
							}
						}
					}
					// Copied to a final so the UI-thread runnable can read it.
					markVisible = markTouching;
					
					PlayAudioFragment.this.getActivity().runOnUiThread(
							new Runnable() {
								public void run() {
									updateTotalPlayback(currentPosition);
									
									if (markVisible) {
										play_duration_bookmark
												.setVisibility(View.VISIBLE);
									} else {
										play_duration_bookmark
												.setVisibility(View.INVISIBLE);
									}
								}
							});
						
					if(updateNearBookmark) {
						updateNearBookmark(currTimeInMS);
					}
				}
			}
		}
		private void updateNearBookmark(long pageTime) {
			String iBookId = mBookId;
			boolean partialBook = mHolder.isFacadeBook();
			Bookmark upcomingBookmark = bookmarkService
					.getNextBookmark(iBookId, partialBook,
							pageTime);
			// System bookmarks never show the marker.
			if (upcomingBookmark != null && !upcomingBookmark.getTypeOfBookmark().equals("system")) {
				nextBookmark = upcomingBookmark.getAbsolutePositionMS();
			} else {
				nextBookmark = -1;
			}
			Bookmark prevBookmarkObj = bookmarkService.getBookmark(
					iBookId, partialBook, pageTime);
			if (prevBookmarkObj != null && !prevBookmarkObj.getTypeOfBookmark().equals("system")) {
				prevBookmark = prevBookmarkObj.getAbsolutePositionMS();
			} else {
				// check if we are sitting at a prev bookmark else unset
				//this is not the same as above because user might remove all bookmarks close on the top of each other
				prevBookmarkObj = bookmarkService
						.getPreviousBookmark(iBookId,
								partialBook, pageTime);
				if (prevBookmarkObj != null && !prevBookmarkObj.getTypeOfBookmark().equals("system")) {
					prevBookmark = prevBookmarkObj.getAbsolutePositionMS();
				} else {
					prevBookmark = -1;
				}
			}

		}


		public boolean isCancelled() {
			return isCancelled;
		}

		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}
	}


}
