/*
 * Wraps a bound Android audio service and a book helper into one playback controller for a talking
 * book. The constructor starts and binds AudioPlaybackService, and the service reference only
 * arrives later in MyServiceConnection. Calls that touch the service therefore need the connection
 * first, which a caller can learn from the listener's connected() or by blocking in
 * bmWaitTillAudioServiceConnected. initializeWithBook then parses the book through BookPlayHelper
 * and hands its audio files and key to the service. Next/previous navigation resolves nav elements
 * through the helper, moves the service position, plays spoken labels as feedback and keeps a
 * timed undo window so a quick opposite move returns to where the burst of jumps began. Book
 * metadata, nav lists and the many bm-prefixed methods are thin pass-throughs to the helper or the
 * service.
 */
package gov.welbelio.nls.playbackengine;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import gov.welbelio.nls.playbackengine.audio.AudioFile;
import gov.welbelio.nls.playbackengine.audio.AudioPlayerState;
import gov.welbelio.nls.playbackengine.audio.BeepPlayer;
import gov.welbelio.nls.playbackengine.dao.Log4jHelperInterface;
import gov.welbelio.nls.playbackengine.exception.DTBPlayFileInitializationException;
import gov.welbelio.nls.playbackengine.exception.DTBPositionException;
import gov.welbelio.nls.playbackengine.helper.BookPlayHelper;
import gov.welbelio.nls.playbackengine.model.AOFile;
import gov.welbelio.nls.playbackengine.model.BookSkippableElementsEnum;
import gov.welbelio.nls.playbackengine.model.Bookmark;
import gov.welbelio.nls.playbackengine.model.LevelTypeEnum;
import gov.welbelio.nls.playbackengine.model.NavElement;
import gov.welbelio.nls.playbackengine.model.NavHolder;
import gov.welbelio.nls.playbackengine.model.NavLevel;
import gov.welbelio.nls.playbackengine.model.NavPage;
import gov.welbelio.nls.playbackengine.model.NavPoint;
import gov.welbelio.nls.playbackengine.model.NcxFile;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.model.ReadingPos;
import gov.welbelio.nls.playbackengine.security.SecurityUtil;
import gov.welbelio.nls.playbackengine.service.AudioPlaybackService;
import gov.welbelio.nls.playbackengine.util.AppUtils;

import java.security.Key;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calrilio.amrwp.AMRWP;

public class PlaybackEngine {
	
	private static final String TAG = "PBE";
	private static final boolean DBG = false;
	
	/**
	 * Seconds after a nav point's start during which previousOne skips to the element before it
	 * rather than restarting the current one.
	 */
	private static final int PREV_SINGLE_WAIT_TIME = 5; // seconds
	/**
	 * Seconds the undo window stays open after each next/previous jump; every further jump
	 * restarts the full period.
	 */
	private static final int NEXT_PREV_UNDO_WAIT_TIME = 10; // seconds

	/**
	 * Static, so the context from the most recently constructed engine is the one every instance
	 * uses.
	 */
	private static Context mContext;
	private BookPlayHelper mBookPlayHelper;
	/**
	 * Level used by next, previous, getNavPoint and the base-level bm lookups; it starts as book
	 * level 1 but setNavLevel can replace it with any level.
	 */
	private NavLevel mLevel1;
	/**
	 * Bound to the main looper, so undoWaitUpdater always runs on the main thread no matter which
	 * thread posted it.
	 */
	private final Handler undoHandler;
	/**
	 * True while an undoWaitUpdater callback is pending; nextOne and previousOne use it to decide
	 * whether an old callback must be removed before posting a new one.
	 */
	private boolean inUndoPeriod;
	/**
	 * Position held before the first jump of the current burst of next/previous moves; null
	 * outside an undo window or after stop.
	 */
	private ReadingPos undoStartPosition;
	private final Runnable undoWaitUpdater;
	
	private String mPath;
	private PrivateKey mPrivateKey;
	private String mKeyName;
	
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect.
	 */
	private AudioPlaybackService mAudioPlaybackService;
	private MyServiceConnection mConnection = new MyServiceConnection();
	
	private static Log4jHelperInterface mLog4jHelperInterface;
	
	private boolean isPlayingBookmarkClip;
	
	private PlaybackEngineListener mPBE_Listener = null;
	
	/**
	 * Created only by bmSetContentsAesKey; the encrypt and decrypt methods rely on that call
	 * having run first.
	 */
	AMRWP mBmCodec = null;
	
	
    public PlaybackEngine(Context ctx) {
        mContext = ctx;
        
		// The service is started as well as bound, so it keeps running on its own even after the
		// binding is dropped.
		Intent audioPlayerServiceIntent = new Intent( ctx, AudioPlaybackService.class );
		ctx.startService(audioPlayerServiceIntent);
		Log4jDebug(TAG, "startService");
		ctx.bindService(audioPlayerServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		Log4jDebug(TAG, "bindService");

        undoHandler = new Handler( Looper.getMainLooper() );
        inUndoPeriod = false;
        undoStartPosition = null;
        
		// Fires when the undo window expires and ends the undo period, so later jumps record a
		// fresh start position.
		undoWaitUpdater = new Runnable() {
		    public void run() {
		        inUndoPeriod = false;
		        undoStartPosition = null;
		    }
		};
        
        mLevel1 = new NavLevel();
        mLevel1.setLevel(1);
        mLevel1.setLevelName("Level 1");
        mLevel1.setLevelType(LevelTypeEnum.BOOKLEVEL);
        
        // Loads the contents key spec with the current encryption setting from the context;
        // bmSetUseContentsEncryption repeats the same call after changing that setting.
        SecurityUtil.getContentsSecurityKeySpec(ctx);
    }
    
    /**
     * A listener set after the connection already exists gets connected() at once; one set earlier
     * is called from onServiceConnected instead, so either order yields exactly one notification
     * per connection event.
     */
    public void setOnPlaybackEngineListener(PlaybackEngineListener listener) {
    	mPBE_Listener = listener;
		if (mConnection.connected) {
			mPBE_Listener.connected();
		}
    }
    
    /**
     * Clearing mConnection after unbinding makes a second call do nothing instead of unbinding
     * twice.
     */
    private void unbindMyServiceConnection(Context ctx) {
		Log4jDebug(TAG, "unbindService");
    	if (mConnection != null) {
    		ctx.unbindService(mConnection);
    		mConnection = null;
    	}
    }
    
    public void stopPlaybackEngine() {
    	mAudioPlaybackService.stopService();
        unbindMyServiceConnection(mContext);
    }
    
    /**
     * Builds the helper first and only then pushes its audio file list and AES key into the
     * service; any exception along the way, including one from the helper constructor, is logged
     * and reported as false.
     */
    public boolean initializeWithBook(String opfPath, String OpfOrAoPath, PrivateKey privateKey, String keyName, Boolean isUseContentsEncryption) {   
        
    	mPath = OpfOrAoPath;
    	mPrivateKey =  privateKey;
    	mKeyName = keyName;
    	
    	try {
    		mBookPlayHelper = new BookPlayHelper(mContext, opfPath, mPath, mPrivateKey, mKeyName,
    												true, isUseContentsEncryption);
    		
    		ArrayList<AudioFile> afList = mBookPlayHelper.getAllAudioFiles();
    		byte[] audioKey = mBookPlayHelper.getAudioAESKey();

    		mAudioPlaybackService.setBookInformation(mPath, afList, audioKey);
    		
    		return true;
    	} catch (Exception e) {
    		Log4jError(TAG, e.toString());
    	}
    	
    	return false;
    }
    
    /**
     * Refuses to start when the current position equals the end-of-book position in both filename
     * and clip offset; it then sets the end-of-book position again and returns false.
     */
    public boolean play() { 
        try {
        	// Make sure label is not playing
			mAudioPlaybackService.stopLabel();

        	ReadingPos pos = getPosition();
        	ReadingPos eobPos = mAudioPlaybackService.getEndOfBookPosition();
        	if (pos != null && pos.getFilename().equals(eobPos.getFilename())
        			&& (pos.getPositionMS() == eobPos.getPositionMS())) {
        		doEndOfBook();
        		return false;
        	}
        	mAudioPlaybackService.play();
        	return true;
		} catch (DTBPlayFileInitializationException e) {
			Log4jError(TAG, "play() error:" + e.toString());
			return false;
		}
    }

    public void pause() {
    	mAudioPlaybackService.stopLabel();
		mAudioPlaybackService.stop();
    }
    
    /**
     * Dropping undoStartPosition means the next jump records a new start; the timer callback
     * already posted still fires later and clears inUndoPeriod.
     */
    public void stop() {
    	mAudioPlaybackService.stopLabel();
		mAudioPlaybackService.stop();
		
        if (undoStartPosition != null) {
	    	// Cancel any pending undo
	        undoStartPosition = null;
	    }
    }
    
    /**
     * Seeks by absolute book time: at 60000 ms with time 30000 the service is asked for 90000.
     * Position and initialization errors are swallowed, so a failed seek leaves the position
     * unchanged.
     */
    public void forward(int time) {
    	ReadingPos pos = getPosition();
    	if (pos == null)
    		return;
    	long nowPosition = pos.getAbsolutePositionMS();
		try {
			Log4jDebug(TAG, "nowPosition=" + nowPosition + ", time=" + time);
            mAudioPlaybackService.setAbsolutePosition(nowPosition + time);
		} catch (DTBPlayFileInitializationException e) {
		} catch (DTBPositionException e) {
		}
    }
    
	public void reverse(int time) {
		ReadingPos pos = getPosition();
		if (pos == null)
			return;
		// Clamped at zero: at 3000 ms a reverse of 5000 asks for position 0 rather than -2000.
		long nowPosition = pos.getAbsolutePositionMS() - time;
		if (nowPosition < 0)
			nowPosition = 0;
		try {
            mAudioPlaybackService.setAbsolutePosition(nowPosition);
		} catch (DTBPlayFileInitializationException e) {
		} catch (DTBPositionException e) {
		}
	}
    
    public void setNavLevel(NavLevel level) {
    	mLevel1 = level;
    }
    
    public NavLevel getNavLevel() {
    	return mLevel1;
    }

    /**
     * Moves forward the given number of nav points
     * @param offset
     *
     */
    public void next(int offset) {
        // Each step starts from the position the previous step left, and runs without label
        // feedback; an offset of zero or less moves nothing.
        for (int i = 0; i < offset; i++) {
        	nextOne(mLevel1, false);
        }
    }
    
    /**
     * Moves back some number of nav points
     */
    public void previous(int offset) {
        for (int i = 0; i < offset; i++) {
        	previousOne(mLevel1, false);
        }
    }

    /**
     * Check in the SMIL for an audio file, set the Player position, and set it playing
     * @param navPoint
     */
    public boolean playAtNavPoint(NavPoint navPoint) {
    	// Only the first audio clip listed for the referenced SMIL id is used; playback starts at
    	// that clip's start offset.
    	return playAtNavPoint(navPoint.getSmilFileNameAndId());
    }
    
    /**
     * Check in the SMIL for an audio file, set the Player position, and set it playing
     * @param refId
     */
    public boolean playAtNavPoint(String refId) {
    	List<AudioFile> files = mBookPlayHelper.getSmil().getAudioFiles(refId);
        if (files == null || files.size() == 0) {
        	Log4jError(TAG, "playAtNavPoint() error, no audio file for nav holder");
        	return false;
        }
        AudioFile af = files.get(0);
        try {
            mAudioPlaybackService.playFile(af.getFilename(), af.getStartMS());
            return true;
        } catch (DTBPlayFileInitializationException e) {
			Log4jError(TAG, "" + e.toString());
			return false;
        } catch (DTBPositionException e) {
			Log4jError(TAG, "" + e.toString());
			return false;
		}
    }
    
    /**
     * Starts playback at the bookmark's file and clip offset; both failure kinds are logged and
     * give false.
     */
    public boolean playAtBookmark(Bookmark bookmark) {
		try {
			mAudioPlaybackService.playFile(bookmark.getAudioFileName(), bookmark.getPositionMS());
			return true;
		} catch (DTBPositionException e) {
            Log4jError(TAG, "playAtBookmark() can't set position, not initialized: " + e.getMessage());
            return false;
        } catch (DTBPlayFileInitializationException e) {
            Log4jError(TAG, "playAtBookmark() can't initialize, not initialized: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * The argument is an absolute book time in milliseconds, not an offset inside one audio file.
     */
    public boolean playAtReadingPosition(long readingPosition) {
    	try {
    		mAudioPlaybackService.setAbsolutePosition(readingPosition);
    		return true;
        } catch (DTBPlayFileInitializationException e) {
            Log4jError(TAG, "playAtReadingPosition error:" + e.toString());
            return false;
        } catch (DTBPositionException e) {
            Log4jError(TAG, "playAtReadingPosition error:" + e.toString());
            return false;
        }
    }
    
    public int setVolume(float vol) {
        return mAudioPlaybackService.setVolume(vol);
    }

    /**
     * Any exception from the service, not only the declared ones, turns into false.
     */
    public boolean setTone(int val) {
        try {
            mAudioPlaybackService.setTone(val);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setPlaybackSpeed(float speed) {
        try {
            mAudioPlaybackService.setRate(speed);
        } catch (Exception e) {
        }
    }
    //
    // Getter methods for the client to use for display.
    //
    
    public NavPoint getNavPoint()  {
    	ReadingPos position = getPosition();
    	// Resolves against mLevel1, so the answer follows whatever level setNavLevel last
    	// installed.
    	return mBookPlayHelper.getCurrentReadingNavPointAtTheRequestedLevel(mLevel1, position);
    }

    /**
     * @return NavPage target or null if none.
     */
    public NavPage getPageTarget() {
    	ReadingPos position = getPosition();
        return mBookPlayHelper.getReadingLevelNavPage(position);
    }
    
    public Bookmark getBookmark() {
      	ReadingPos position = getPosition();
      	// Returns the bookmark of the nav holder just before the current position.
      	NavHolder navHolder = mBookPlayHelper.getPreviousBookmark(position);
      	return navHolder.getBookmark();
    }
    
    public List<Bookmark> getBookmarks() {
    	return mBookPlayHelper.getBookmarks();
    }

    public float getVolume() {
        return mAudioPlaybackService.getVolume();
    }

    public int getTone() {
        return mAudioPlaybackService.getTone();
    }

    public float getPlaybackSpeed() {
        return mAudioPlaybackService.getRate();
    }

    public AudioPlayerState getPlayerStatus() {
    	return mAudioPlaybackService.getAudioPlayerState();
    }
    
    public boolean parseOPF(String opfPath) {
    	if (mBookPlayHelper == null) {
    		mBookPlayHelper = new BookPlayHelper(mContext, null, opfPath, null, null, true, false);
    	}
    	return mBookPlayHelper.parseOpfFile(opfPath);
    }
    
    public String getTitle() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getTitle();
    }
    
    public String getAuthor() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getAuthor();
    }
    
    /**
     * -1 signals that no OPF has been parsed, separating it from a genuine zero length.
     */
    public long getTotalReadingTime() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return -1;
    	}
        return opf.getTotalTimeInMS();
    }
    
    public String getBookId() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getIdentifier();
    }
    
    public String getAnnotation() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getAnnotation();
    }

    public String getNarrator() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getNarrator();
    }
    
    public String getSubject() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getSubject();
    }

    public String getSeries() {
    	OpfFile opf = mBookPlayHelper.getOpfInstance();
    	if (opf == null) {
    		return null;
    	}
        return opf.getSeries();
    }

    public String getToneLevel() {
        return mBookPlayHelper.getToneLevel();
    }
    
    //
    // Lists of nav points, pages and levels
    //
    
    public List<NavPoint> getNavMaps() {
    	NcxFile ncx = mBookPlayHelper.getNcxInstance();
    	if (ncx == null) {
    		return null;
    	}
        // The NCX groups nav points by level number; only the level 1 list is returned.
        return ncx.getLevelBasedNavPoints().get(1);
    }
    
    public List<NavPage> getNavPages() {
    	NcxFile ncx = mBookPlayHelper.getNcxInstance();
    	if (ncx == null) {
    		return null;
    	}
    	// Builds the page list by following each page's next-page id, starting from whatever key
    	// the map's iterator yields first; the loop is capped at the map size and stops early when
    	// a page has no next id.
    	Map<String, NavPage> map = ncx.getPageRefBasedNavPages();
    	String key = map.keySet().iterator().next();
        List<NavPage> list = new ArrayList<NavPage>();
        for (int i=0; i<map.size(); i++) {
            NavPage page = map.get(key);
            list.add(page);
            key = page.getNextPageId();
            if (key == null) {
            	return list;
            }
        }
        return list;
    }
    
    public List<NavLevel> getNavLevels() {
        return mBookPlayHelper.getJumpByLevels(null);
    }
    
    public Key getAudioKey() {
    	AOFile ao = mBookPlayHelper.getAoInstance();
    	if (ao == null) {
    		return null;
    	}
    	return ao.getAudioAESKey();
    }
    
    public void setAudioKey(Key key) {
    	AOFile ao = mBookPlayHelper.getAoInstance();
    	if (ao == null) {
    		return;
    	}
    	ao.setAudioAESKey(key);
    } 
    
    public Key getTextKey() {
    	AOFile ao = mBookPlayHelper.getAoInstance();
    	if (ao == null) {
    		return null;
    	}
        return ao.getTextAESKey();
    }
    
    public void setTextKey(Key key) {
    	AOFile ao = mBookPlayHelper.getAoInstance();
    	if (ao == null) {
    		return;
    	}
        ao.setTextAESKey(key);
    }
    
	public boolean isPlaying() {
        return mAudioPlaybackService.isPlaying();
	}
	
	/**
	 * Returns null instead of throwing when the service cannot report a position, so callers check
	 * for null before using the result.
	 */
	public ReadingPos getPosition() {
        try {
			return mAudioPlaybackService.getPosition();
		} catch (DTBPositionException e) {
		}
	    return null;
	}
    
    //
    // Private methods
    //
    
    private void doStartOfBook() {
        // Beginning of book
        try {
            mAudioPlaybackService.setAbsolutePosition(0);
		} catch (DTBPositionException e) {
        } catch (DTBPlayFileInitializationException e) {
        }
    }

    /**
     * Any exception while seeking to the end is ignored, so the caller continues as if the seek
     * succeeded.
     */
    private void doEndOfBook() {
        // End of book
        try {
        	mAudioPlaybackService.setAbsolutePositionEndOfBook();
        } catch (Exception e) {
        	// End of book
        }
    }
    
    /**
     * Moves to the next nav element at the given level, or returns to the undo start when the user
     * is undoing an earlier backward jump. Example: at 120000 ms a previous jump lands at 90000
     * and records undoStartPosition 120000; a next within 10 s whose target lies at 150000 (at or
     * past 120000) instead seeks back to 120000. It returns the holder reached, or null on end of
     * book or error.
     */
    public NavHolder nextOne(NavLevel level, boolean giveFeedback) {
    	NavHolder navHolder;
    	// Make sure label is not playing
		mAudioPlaybackService.stopLabel();
		
		// Look for next point
		ReadingPos position = getPosition();
		navHolder = mBookPlayHelper.getNextNavElement(level, position);
		
		// No next element: it goes back to the undo start only if that start lies ahead of the
		// current position; otherwise it returns null, and with feedback on it first moves to the
		// end of the book.
		if (navHolder == null) {
			// under certain conditions there are no more nav points
			// but position should be set to previous undo point, and
			// feedback given
			if (undoStartPosition == null || !isUndoPointAfterCurrentPosition()) {
				if (giveFeedback) {
					doEndOfBook();
				}
				return null;
			}
		} else {
			// check if nav point is past undo point
			if (undoStartPosition == null || !isNavPointPastUndoPointNext(navHolder)) {
				// Labels are spoken only while paused with feedback on; in every other case a
				// bookmark level still goes through doBookmarkPlayingFeedback.
				if (!mAudioPlaybackService.isPlaying() && giveFeedback) {
					doNavHolderFeedback(level, navHolder);
				}
				else
					if (level.getLevelType().equals(LevelTypeEnum.BOOKMARK))
 						doBookmarkPlayingFeedback(level, navHolder);
				AudioFile af = navHolder.getFirstAudioFile();
				if (af == null) {
					Log4jError(TAG, "next() error, no audio file for nav holder");
					return null;
				}
				try {
					// restart the undo period, remembering where we started from
					if (inUndoPeriod) {
						undoHandler.removeCallbacks(undoWaitUpdater);
					} else {
						inUndoPeriod = true;
					}
					// Only the first jump of a burst records the start, so an undo returns to
					// where the user was before the whole series of jumps.
					if (undoStartPosition == null)
						undoStartPosition = getPosition();
					// Posting the updater again after removing any pending one restarts the 10 s
					// window from this jump.
					undoHandler.postDelayed(undoWaitUpdater, NEXT_PREV_UNDO_WAIT_TIME * 1000L);
					
					 Log4jDebug(TAG, "NextOn() StartMS()=" + af.getStartMS());
					 mAudioPlaybackService.setPosition(af.getFilename(), af.getStartMS());
		            return navHolder;
				} catch (DTBPlayFileInitializationException e) {
		            Log4jError(TAG, "next() can't set position, not initialized: " + e.getMessage());
		            doEndOfBook();
			    } catch (DTBPositionException e) {
			        Log4jError(TAG, "next() can't set position, bad position: " + e.getMessage());
		            doEndOfBook();
			    }
			    return null;
		    }
		}
		// go back to the undo start position
		try {
            mAudioPlaybackService.setAbsolutePosition(undoStartPosition.getAbsolutePositionMS());
			if (inUndoPeriod) {
				undoHandler.removeCallbacks(undoWaitUpdater);
			} else {
				inUndoPeriod = true;
			}
			undoHandler.postDelayed(undoWaitUpdater, NEXT_PREV_UNDO_WAIT_TIME * 1000L);
	        // The holder is looked up at the undo start, so feedback and the return value describe
	        // where playback now sits.
	        navHolder = mBookPlayHelper.getCurrentReadingNavElement(level, undoStartPosition);
   			boolean isPlaying = mAudioPlaybackService.isPlaying();
	        if (navHolder != null && !isPlaying && giveFeedback) {
	        	doNavHolderFeedback(level, navHolder);
	        }
	        return navHolder;
		} catch (DTBPlayFileInitializationException e) {
            Log4jError(TAG, "next() can't set position, not initialized: " + e.getMessage());
            doEndOfBook();
	    } catch (DTBPositionException e) {
	        Log4jError(TAG, "next() can't set position, bad position: " + e.getMessage());
            doEndOfBook();
	    }
	    return null;
    }
    
    /**
     * For a normal level, it first finds the element the position is in; within
     * PREV_SINGLE_WAIT_TIME of that element's start it steps one further back. For bookmark levels
     * it starts from the bookmark before the position. It then applies the same undo rules as
     * nextOne in the opposite direction.
     */
    public NavHolder previousOne(NavLevel level, boolean giveFeedback) {
    	// Make sure label is not playing
		mAudioPlaybackService.stopLabel();
		
		// Look for previous point
		ReadingPos position = getPosition();
		NavHolder navHolder;
	    if (!level.getLevelType().equals(LevelTypeEnum.BOOKMARK)) {
	        navHolder = mBookPlayHelper.getCurrentReadingNavElementAtTheRequestedLevel(level, position);
		} else {
		    // Get the bookmark previous to where we are now.
	        navHolder = mBookPlayHelper.getPrevNavElement(level, position);
		}
        
        // If we are within PREV_SINGLE_WAIT_TIME seconds forward of this, get previous.
        if (navHolder != null && navHolder.getFirstAudioFile() != null) {
        	// Example: the element starts at 12000 ms in the same file and playback is at 15000;
        	// 12000 + 5000 = 17000 is at least 15000, so the element before it is wanted.
        	int initialMS = navHolder.getFirstAudioFile().getStartMS();
			int clipMS = position.getPositionMS();
			String clipFileName = position.getFilename();
			if (navHolder.getFirstAudioFile().getFilename().equals(clipFileName) &&
					(initialMS + (1000 * PREV_SINGLE_WAIT_TIME)) >= clipMS) {
				// get next one behind
				ReadingPos posPrev = new ReadingPos(clipFileName, clipMS);
				// The probe position is moved back by 15000 - 12000 = 3000 ms in absolute time so
				// it sits exactly on the current element's start, and the previous-element lookup
				// then returns the one before.
				posPrev.setAbsolutePositionMS(position.getAbsolutePositionMS() - (clipMS - initialMS));
	            navHolder = mBookPlayHelper.getPrevNavElement(level, posPrev);
			}
        }
        
		// No earlier element: it returns to the undo start only if the current position is more
		// than 2000 ms past it; otherwise it goes to the start of the book.
		if (navHolder == null) {
			// under certain conditions there are no more nav points
			// but position should be set to previous undo point, and
			// feedback given
			if (undoStartPosition == null || !isUndoPointBeforeCurrentPosition()) {
		        doStartOfBook();
				return null;
			}
		} else {
			// check if nav point is past undo point
			if (undoStartPosition == null || !isNavPointPastUndoPointPrevious(navHolder)) {
	   			boolean isPlaying = mAudioPlaybackService.isPlaying();
		        if (!isPlaying && giveFeedback)
		        	doNavHolderFeedback(level, navHolder);
      		    else
		        	if (level.getLevelType().equals(LevelTypeEnum.BOOKMARK)) 
		        		doBookmarkPlayingFeedback(level, navHolder);	
				AudioFile af = navHolder.getFirstAudioFile();
				if (af == null) {
					Log4jError(TAG, "previous() error, no audio file for nav holder");
					return null;
				}
				try {
					// restart the undo period, remembering where we started from
					if (inUndoPeriod) {
						undoHandler.removeCallbacks(undoWaitUpdater);
					} else {
						inUndoPeriod = true;
					}
					if (undoStartPosition == null)
						undoStartPosition = getPosition();
					undoHandler.postDelayed(undoWaitUpdater, NEXT_PREV_UNDO_WAIT_TIME * 1000L);
		            mAudioPlaybackService.setPosition(af.getFilename(), af.getStartMS());
		            return navHolder;
				} catch (DTBPlayFileInitializationException e) {
		            Log4jError(TAG, "previous() can't set position, not initialized: " + e.getMessage());
			        doStartOfBook();
			    } catch (DTBPositionException e) {
			        Log4jError(TAG, "previous() can't set position, bad position: " + e.getMessage());
			        doStartOfBook();
			    }
			    return null;
		    }
		}

		// go back to the undo start position
		boolean noPreviousNavHolder = (navHolder == null);
		try {
            mAudioPlaybackService.setAbsolutePosition(undoStartPosition.getAbsolutePositionMS());
			if (inUndoPeriod) {
				undoHandler.removeCallbacks(undoWaitUpdater);
			} else {
				inUndoPeriod = true;
			}
			undoHandler.postDelayed(undoWaitUpdater, NEXT_PREV_UNDO_WAIT_TIME * 1000L);
            navHolder = mBookPlayHelper.getCurrentReadingNavElementAtTheRequestedLevel(level, undoStartPosition);
   			boolean isPlaying = mAudioPlaybackService.isPlaying();
	        if (navHolder != null && !isPlaying && giveFeedback) {
	        	doNavHolderFeedback(level, navHolder);
	        }
	        return navHolder;
		} catch (DTBPlayFileInitializationException e) {
            Log4jError(TAG, "previous() can't set position, not initialized: " + e.getMessage());
            if (noPreviousNavHolder)
            	doStartOfBook();
            else
            	doEndOfBook();
	    } catch (DTBPositionException e) {
	        Log4jError(TAG, "previous() can't set position, bad position: " + e.getMessage());
            if (noPreviousNavHolder)
            	doStartOfBook();
            else
            	doEndOfBook();
	    }
	    return null;
    }

    /**
     * Every path past the null and system-bookmark checks ends the same way, with
     * isPlayingBookmarkClip set and the service stopped; the neighbour lookups only add a log
     * entry when the neighbour is not a bookmark.
     */
    private void doBookmarkPlayingFeedback(NavLevel level, NavHolder navHolder) {
    	Bookmark bm = navHolder.getBookmark();
    	if (bm == null) {
    		Log4jError(TAG, "doBookmarkPlayingFeedback: bookmark is null");
	    	return;
    	}
    	
    	// report re-entrance
    	if (isPlayingBookmarkClip) {
    		Log4jError(TAG, "doBookmarkPlayingFeedback: should not be playing bookmark clip already!");
    	}
    	
    	// no feedback for system bookmarks at the beginning or end of the book
    	if (isBookmarkAtStartOfBook(bm))
    		return;
    	
        if (isBookmarkAtEndOfBook(bm))
           	return;
        
    	NavHolder nbHolder;
    	if ((nbHolder = mBookPlayHelper.getPrevNavElement(level, bm.getReadingPos()))!= null)
    		if (nbHolder.getBookmark() != null) {
    			// Neighbours are matched on their HH:MM text, so two bookmarks in the same minute
    			// count as matching.
    			if (nbHolder.getBookmark().getHHMM().equals(bm.getHHMM())) {
    				isPlayingBookmarkClip = true;
    				mAudioPlaybackService.stop();
    				return;
    			}
    	    }
    	    else
        	    Log4jError(TAG, "doBookmarkPlayingFeedback: previous not a bookmark");

    	if ((nbHolder = mBookPlayHelper.getNextNavElement(level, bm.getReadingPos())) != null)
    		if (nbHolder.getBookmark() != null) {
    			if (nbHolder.getBookmark().getHHMM().equals(bm.getHHMM())) {
    				isPlayingBookmarkClip = true;
    				mAudioPlaybackService.stop();
    				return;
    			}
    	    }
    	    else
        	    Log4jError(TAG, "doBookmarkPlayingFeedback: next not a bookmark");

   		// If we got here no next bookmark with the same time
    	isPlayingBookmarkClip = true;  
    	mAudioPlaybackService.stop();
    }

    /**
     * A system bookmark at absolute position 0 counts as the start of the book;
     * isBookmarkAtEndOfBook takes every other system bookmark, so each system bookmark falls into
     * exactly one of the two.
     */
    private boolean isBookmarkAtStartOfBook(Bookmark bm) {
    	if (bm == null)
    		return false;
    	return (bm.getTypeOfBookmark().equals("system") && bm.getAbsolutePositionMS() == 0);
    }

    private boolean isBookmarkAtEndOfBook(Bookmark bm) {
    	if (bm == null)
    		return false;
    	return (bm.getTypeOfBookmark().equals("system") && bm.getAbsolutePositionMS() != 0);
    }
    
    /**
     * True only when the undo start is ahead of the current position and the target's absolute
     * position is at or past it. When the undo start is at or behind the current position, or no
     * position is known, the result is false.
     */
    private boolean isNavPointPastUndoPointNext(NavHolder navPoint) {
    	if (undoStartPosition == null)
    		return false;
    	ReadingPos position = getPosition();
    	if (position == null) {
    		Log4jError(TAG, "isNavPointPastUndoPointNext(): couldn't get current position");
    		return false;
    	}
    	if (undoStartPosition.getAbsolutePositionMS() <= position.getAbsolutePositionMS())
    		return false;
    	AudioFile af = navPoint.getFirstAudioFile();
    	if (af == null) {
    		Log4jError(TAG, "isNavPointPastUndoPointNext(): nav point has no audio file");
    		return false;
    	}
    	if (af.getAbsolutePos() >= undoStartPosition.getAbsolutePositionMS())
    		return true;
    	return false;
    }
    
    private boolean isNavPointPastUndoPointPrevious(NavHolder navPoint) {
    	if (undoStartPosition == null)
    		return false;
    	ReadingPos position = getPosition();
    	if (position == null) {
    		Log4jError(TAG, "isNavPointPastUndoPointPrevious(): couldn't get current position");
    		return false;
    	}
    	// The 2000 ms margin means an undo start less than two seconds behind the current position
    	// never triggers a return, and a plain previous is done instead.
    	if ((position.getAbsolutePositionMS() - undoStartPosition.getAbsolutePositionMS()) <= 2000)
    		return false;
    	AudioFile af = navPoint.getFirstAudioFile();
    	if (af == null) {
    		Log4jError(TAG, "isNavPointPastUndoPointPrevious(): nav point has no audio file");
    		return false;
    	}
    	if (af.getAbsolutePos() <= undoStartPosition.getAbsolutePositionMS())
    		return true;
    	return false;
    }
    
    /**
     * True when the undo start lies strictly ahead of the current position; that is the condition
     * for nextOne to return there when there is no next element.
     */
    private boolean isUndoPointAfterCurrentPosition() {
    	if (undoStartPosition == null)
    		return false;
    	ReadingPos position = getPosition();
    	if (position == null) {
    		Log4jError(TAG, "isUndoPointAfterCurrentPosition(): couldn't get current position");
    		return false;
    	}
    	if (undoStartPosition.getAbsolutePositionMS() > position.getAbsolutePositionMS())
    		return true;
    	return false;
    }
    
    /**
     * Uses the same 2000 ms margin as isNavPointPastUndoPointPrevious, so previousOne with no
     * earlier element returns to the undo start only when it is more than two seconds back.
     */
    private boolean isUndoPointBeforeCurrentPosition() {
    	if (undoStartPosition == null)
    		return false;
    	ReadingPos position = getPosition();
    	if (position == null) {
    		Log4jError(TAG, "isUndoPointBeforeCurrentPosition(): couldn't get current position");
    		return false;
    	}
    	if ((position.getAbsolutePositionMS() - undoStartPosition.getAbsolutePositionMS()) > 2000)
    		return true;
    	return false;
    }
    
    /**
     * Builds the spoken clip for a bookmark, between 5 and 10 seconds of audio starting at the
     * bookmark's offset and continuing into following SMIL ids when needed. Returns null when the
     * SMIL data is missing or runs out mid-collection, and a possibly short list when there is no
     * next SMIL id.
     */
    private ArrayList<AudioFile> buildBookmarkClipFiles(NavHolder bmNavPoint) {
    	String refid = bmNavPoint.getSmilFileNameWithId();
    	if (refid == null) {
    		Log4jError(TAG, "buildBookmarkClipFiles(): no SMIL file");
    		return null;
    	}
    	AudioFile af = bmNavPoint.getFirstAudioFile();
    	if (af == null) {
    		Log4jError(TAG, "buildBookmarkClipFiles(): no first audio file");
    		return null;
    	}
    	List<AudioFile> afList = mBookPlayHelper.getSmil().getAudioFiles(refid);
        if (afList == null || afList.size() == 0) {
        	Log4jError(TAG, "buildBookmarkClipFiles(): SMIL file had no audio files");
        	return null;
        }
        
        // remove audio files on front of list before the bookmark audio filename
        int beg;
        // Stops at the first clip from the bookmark's file whose end is at or after the bookmark
        // offset; when none matches, beg equals the list size and every entry is removed.
        for (beg=0; beg<afList.size(); beg++) {
            AudioFile thisAf = afList.get(beg);
            if (af.getFilename().equals(thisAf.getFilename())) {
                if (af.getStartMS() <= thisAf.getEndMS()) {
                    break;
                }
            }
        }
        for (int i=0; i<beg; i++) {
            // remove in numerical order
            afList.remove(0);
        }
        if (afList.size() == 0) {
        	Log4jError(TAG, "buildBookmarkClipFiles(): SMIL file had no audio files after the bookmark position");
        	return null;
        }
        
        // first audio file starts at the bookmark position
        AudioFile afNew = afList.get(0);
        // The first kept clip is rebuilt so it begins at the bookmark's own offset instead of the
        // clip's start.
        af = new AudioFile(afNew.getFilename(), af.getStartMS(), afNew.getEndMS(),
        		afNew.isSkippable(), afNew.isSkipDefaultState());
        afList.set(0, af);
        
    	ArrayList<AudioFile> bmClipList = new ArrayList<AudioFile> (4);
    	int totMS = 0;
    	int idx = 0;
    	// collect at least 5 seconds of audio, but no more than 10
    	while (totMS < 5000) {
    		if (idx >= afList.size()) {
    			refid = mBookPlayHelper.getSmil().getNextSmilFileNameWithId(refid);
    			if (refid == null)
    				return bmClipList;
    	        afList = mBookPlayHelper.getSmil().getAudioFiles(refid);
    			if (afList == null || afList.size() == 0) {
    				return null;
    			}
        		idx = 0;
    		}
    		af = afList.get(idx);
    		totMS += (af.getEndMS() - af.getStartMS());
		    if (totMS >= 5000) {
			    if (totMS <= 10000) {
		    	   bmClipList.add(af);
		    	   return bmClipList;
			    }
			    else {
			      // trim this one so the clip totals 10 seconds
			      AudioFile trimmedEnd = new AudioFile(af.getFilename(), af.getStartMS(), 
					af.getEndMS() - (totMS - 10000), af.isSkippable(), af.isSkipDefaultState());
			      bmClipList.add(trimmedEnd);
			      return bmClipList;
			    }
			}
			else {
				bmClipList.add(af);
				idx++;
			}
    	} // end while
    	return null;
    }
    
    /**
     * Plays a bookmark clip for bookmark levels, skipping system bookmarks, and the heading audio
     * for other levels. A label that cannot be built or initialized is logged or skipped, never
     * thrown.
     */
    private void doNavHolderFeedback(NavLevel level, NavHolder navHolder) {
    	if (level.getLevelType().equals(LevelTypeEnum.BOOKMARK)) {
    		if (!isBookmarkAtStartOfBook(navHolder.getBookmark())
    				&& !isBookmarkAtEndOfBook(navHolder.getBookmark())) {
    			ArrayList<AudioFile> bmClipList = buildBookmarkClipFiles(navHolder);
    			if (bmClipList != null && bmClipList.size() > 0) { 
    				try {
						mAudioPlaybackService.setLabelFiles(bmClipList);
		        	    mAudioPlaybackService.playLabel();
					} catch (DTBPlayFileInitializationException e) {
						Log4jError(TAG, "doNavHolderFeedback(): error initializing player for label");
					}
    			} else {
    				Log4jError(TAG, "doNavHolderFeedback(): no audio files for label");
    			}
    		}
    	} else {
    		NavElement navElement = navHolder.getNavElement();
    		if (navElement == null) {
    			return;
    		}
    		AudioFile af = navElement.getHeadingsFile();
    		if(af != null) {
	    		try {
					mAudioPlaybackService.setLabelFile(af);
	        	    mAudioPlaybackService.playLabel();
				} catch (DTBPlayFileInitializationException e) {
					Log4jError(TAG, "doNavHolderFeedback(): error initializing player for label");
				}
	    	}
    	}
    }
	
	/**
	 * Blocks the calling thread until onServiceConnected has run; an interrupted wait is logged
	 * and returns without a connection.
	 */
	public void bmWaitTillAudioServiceConnected() {
		try {
			mConnection.waitUntilConnected();
		} catch (Exception e) {
			Log4jError(TAG, "Unable to connect to audio playback service:", e);
		}
	}
	
	/**
	 * Both failures are logged under previous() messages and move the position to the start of the
	 * book.
	 */
	public void bmSetPosition(String filename, int offsetMS) {
		try {
			mAudioPlaybackService.setPosition(filename, offsetMS);
		} catch (DTBPlayFileInitializationException e) {
            Log4jError(TAG, "previous() can't set position, not initialized: " + e.getMessage());
            doStartOfBook();
	    } catch (DTBPositionException e) {
	        Log4jError(TAG, "previous() can't set position, bad position: " + e.getMessage());
            doStartOfBook();
	    }		
	}
	
	
	public List<NavLevel> bmGetJumpByLevels() {
		ReadingPos rpos = getPosition();
        return mBookPlayHelper.getJumpByLevels(rpos);
	}
	
	/**
	 * Walks SMIL ids backwards from the position until one is a nav point, and falls back to the
	 * first nav point when none is. It returns null only when the position maps to no SMIL id.
	 */
	private NavPoint getReadingLevelNavPoint(ReadingPos rpos) {
		String refid;
		NavPoint navPoint; 
		if ((refid = mBookPlayHelper.getSmil().getSmilFileNameWithId(rpos)) == null)
			return null;
		do {
			if ((navPoint=mBookPlayHelper.getNavigableBook().getNavPoint(refid))!=null)
				break;
			refid = mBookPlayHelper.getSmil().getPrevSmilFileNameWithId(refid);
		}
		while(refid != null);
		if (navPoint == null)
			return mBookPlayHelper.getNavigableBook().getFirstNavPoint();
		else
			return navPoint;
	}
	
	public String bmGetUserSelectedLevelUtteranceText(NavLevel level, ReadingPos rpos) {
		// Always returns an empty string, whatever the level and position.
		return "";
	}
	
	/**
	 * Uses the nav point's class only when that nav point sits at the requested level; otherwise
	 * it falls back to the most frequently used class at that level. An exception returns whatever
	 * class was found before it.
	 */
	public String bmGetUserSelectedLevelNavClassName(NavLevel userSelectedNavLevel,
			ReadingPos rpos) {
		String className = null;
		try {
			NavPoint navPointAtRequestedLevel = getReadingLevelNavPoint(rpos);
				
			if (navPointAtRequestedLevel == null)
				return "";
			
			int requestedLevel = userSelectedNavLevel.getLevel();
			
				if (requestedLevel == navPointAtRequestedLevel.getLevel())
					className = navPointAtRequestedLevel.getNavClass();
				
			if (className == null)
				className = mBookPlayHelper.getNavigableBook().getMostFrequentlyUsedClassName(requestedLevel);
		}
		catch (Exception e) {
			return className;
		}
		return className;
	}
	
	public String bmGetSmilFileNameWithId(ReadingPos rpos) {
	    return mBookPlayHelper.getSmil().getSmilFileNameWithId(rpos);
	}
	
	public NavHolder bmGetCurrentReadingNavElement(NavLevel userSelectedNavLevel,
			ReadingPos rpos) {
		return mBookPlayHelper.getCurrentReadingNavElement(userSelectedNavLevel, rpos);
	}
	
	public void bmSetEnableSkip(boolean enableSkip) {
		mAudioPlaybackService.setEnableSkip(enableSkip);
	}
	
	public long bmGetBookTotalTimeInMS() {
		// Returns 0 when no book has been loaded, rather than failing.
		if (mBookPlayHelper != null)
			return mBookPlayHelper.getBookTotalTimeInMS();
		else
			return 0;
	}

	public BookSkippableElementsEnum bmGetSkippableElementStatus() throws DTBPositionException {
		return mAudioPlaybackService.getSkippableElementStatus();
	}
	
	public void bmStopLabel() {
		mAudioPlaybackService.stopLabel();
	}
	
	public boolean bmIsEndOfBook() {
		return mAudioPlaybackService.isEndOfBook();
	}
	
	public void bmDoBeep() {
		mAudioPlaybackService.doBeep();
	}
	
	public void bmDoDullBeep() {
		mAudioPlaybackService.doDullBeep();
	}
	
	public void bmDoDoubleBeep() {
		mAudioPlaybackService.doDoubleBeep();
	}
	
	public void bmSetAbsolutePosition(long positionMS) {
		try {
			mAudioPlaybackService.setAbsolutePosition(positionMS);
		} catch (DTBPlayFileInitializationException e) {
			e.printStackTrace();
		} catch (DTBPositionException e) {
			e.printStackTrace();
		}
	}
	
	public ReadingPos bmGetEndOfBookPosition() throws DTBPlayFileInitializationException  {
		return mAudioPlaybackService.getEndOfBookPosition();
	}

	/**
	 * Whether audio is playing at this moment is passed to the helper as its stop-sound flag.
	 */
	public String bmCreateBookmark(boolean isSystemGenerated) throws Exception {
		ReadingPos pos = getPosition();
		boolean isStopSound = mAudioPlaybackService.isPlaying();
		String id = mBookPlayHelper.createBookmark(pos, isStopSound, isSystemGenerated);
		return id;
	}
	
	public void bmStopAudioPlayerControl() {
		mAudioPlaybackService.stopService();
	}
	
	public void bmPlayFile(String filename, int offsetMS) throws DTBPlayFileInitializationException, DTBPositionException {
		mAudioPlaybackService.playFile(filename, offsetMS);
	}
	
	public void bmSetRelativePosition(long relPositionMS) throws DTBPositionException {
		mAudioPlaybackService.setRelativePosition(relPositionMS);
	}
	
	public void bmUnbindService(Context ctx) {
    	if (mConnection != null) {
    		ctx.unbindService(mConnection);
    		mConnection = null;
    	}
	}
	
	public float bmGetMinVolume() {
		return mAudioPlaybackService.getMinVolume();
	}
	
	public float bmGetMaxVolume() {
		return mAudioPlaybackService.getMaxVolume();
	}
	
	public void bmPlayAtBeginning() throws DTBPlayFileInitializationException {
		mAudioPlaybackService.playAtBeginning();
	}
	
	public NavHolder bmGetNextNavElement(NavLevel userSelectedNavLevel,
			ReadingPos rpos) {
		return mBookPlayHelper.getNextNavElement(userSelectedNavLevel, rpos);
	}
	
	public NavHolder bmGetCurrentReadingNavElementAtTheRequestedLevel(NavLevel userSelectedNavLevel,
			ReadingPos rpos) {
		return mBookPlayHelper.getCurrentReadingNavElementAtTheRequestedLevel(userSelectedNavLevel, rpos);
	}
	
	public NavHolder bmGetPrevNavElement(NavLevel userSelectedNavLevel,
			ReadingPos rpos) {
		return mBookPlayHelper.getPrevNavElement(userSelectedNavLevel, rpos);
	}
	
	public NcxFile bmGetNavigableBook() {
		return mBookPlayHelper.getNavigableBook();
	}
	
	public void bmPlayFileForMS(String filename, int offsetMS, int runLengthMS) throws DTBPlayFileInitializationException, DTBPositionException {
		mAudioPlaybackService.playFileForMS(filename, offsetMS, runLengthMS);
	}
	
	public void bmSetAbsolutePositionEndOfBook() throws DTBPlayFileInitializationException, DTBPositionException {
		mAudioPlaybackService.setAbsolutePositionEndOfBook();
	}
	
	public void bmSetLabelFiles(ArrayList<AudioFile> labelFiles) throws DTBPlayFileInitializationException {
		mAudioPlaybackService.setLabelFiles(labelFiles);
	}
	
	public void bmPlayLabel() throws DTBPlayFileInitializationException {
		mAudioPlaybackService.playLabel();
	}
	
	public void bmSetLabelFile(AudioFile af) throws DTBPlayFileInitializationException {
		mAudioPlaybackService.setLabelFile(af);
	}
	
	public List<AudioFile> bmGetAudioFiles(String refid) {
		return mBookPlayHelper.getSmil().getAudioFiles(refid);
	}
	
	public String bmGetNextSmilFileNameWithId(String refid) {
		return mBookPlayHelper.getSmil().getNextSmilFileNameWithId(refid);
	}
	
	// Navigation at the base level

	public NavHolder bmGetNextNavElement(ReadingPos rpos) {
		return mBookPlayHelper.getNextNavElement(mLevel1, rpos);
	}
	
	public NavHolder bmGetCurrentReadingNavElementAtTheRequestedLevel(ReadingPos rpos) {
		return mBookPlayHelper.getCurrentReadingNavElementAtTheRequestedLevel(mLevel1, rpos);
	}
	
	public NavHolder bmGetPrevNavElement(ReadingPos rpos) {
		return mBookPlayHelper.getPrevNavElement(mLevel1, rpos);
	}
	
	//
	// Pass any encrypt/decrypt strings and keys to the codec.
	//
	public void bmSetContentsAesKey(byte[] contentsAESKey) {
		// Each call makes a new codec, so a later key replaces the earlier codec rather than
		// updating it.
		mBmCodec = new AMRWP();
		mBmCodec.get3GPFileHandleSize();
		mBmCodec.setContentsAesKey(contentsAESKey);
	}
	
	public void bmEncryptContents(byte[] inData, byte[] inIv, byte[] outData) {
		mBmCodec.encryptContents(inData, inIv, outData);
	}
	
	public void bmDecryptContents(byte[] inData, byte[] inIv, byte[] outData) {
		mBmCodec.decryptContents(inData, inIv, outData);
	}
	
	/**
	 * The contents key spec is loaded again after the flag changes, so the loaded spec follows the
	 * new setting.
	 */
	public static void bmSetUseContentsEncryption(boolean useEncryption, Context ctx) {
		AppUtils.setUseContentsEncryption(useEncryption);
		SecurityUtil.getContentsSecurityKeySpec(ctx);
	}

	//
	// Some public static methods for logging
	//
	public static void bmSetLog4jInterface(Log4jHelperInterface l4jHInt) {
		mLog4jHelperInterface = l4jHInt;
	}
	
	public static void Log4jError(String TAG, String msg) {
		if (mLog4jHelperInterface == null) {
			return;
		}
		mLog4jHelperInterface.Log4jError(TAG, msg);
		return;
	}
	
	public static void Log4jError(String TAG, String msg, Throwable e) {
		if (mLog4jHelperInterface == null) {
			return;
		}
		mLog4jHelperInterface.Log4jError(TAG, msg, e);
		return;
	}
	
	public static void Log4jDebug(String TAG, String msg) {
		if (mLog4jHelperInterface == null) {
			return;
		}
		mLog4jHelperInterface.Log4jDebug(TAG, msg);
		return;
	}
	
	//
	// Allow the app to set beep resource
	//
	
	public void bmSetBeepResource(int beepRes, int dullBeepRes, int dblBeepRes) {
		BeepPlayer.setBeepResource(beepRes, dullBeepRes, dblBeepRes);
	}
	
	//
	// Foreground service control and empty stubs
	//
	public void serviceStartForeground(int id, Notification sn) {
		mAudioPlaybackService.startForeground(id, sn);
	}

	/**
	 * Does nothing; this and the partial-book and notification methods below return at once.
	 */
	public void bmMarkBookInitializationCompleted() {
		return;
	}

	public void bmAddAudioFilesToBeginningOfPartialBook(
			ArrayList<AudioFile> currStartAudioFileElements) throws DTBPlayFileInitializationException {
		return;
	}

	public void bmAddAudioFilesToEndOfPartialBook(
			ArrayList<AudioFile> currEndAudioFileElements) throws DTBPlayFileInitializationException {
		return;
	}

	public void bmFinishedAddingPartialAudioFiles() throws DTBPlayFileInitializationException {
		return;
	}

	public void bmUpdateNotification() {
		return;
	}

	public void serviceStopForeground(Boolean removeNotification) {
		// True removes the notification when leaving the foreground; false detaches it so it stays
		// shown.
		mAudioPlaybackService.stopForeground(removeNotification?Service.STOP_FOREGROUND_REMOVE:Service.STOP_FOREGROUND_DETACH);
	}

	private class MyServiceConnection implements ServiceConnection {

		private boolean connected = false;
		private Object lock = new Object();
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log4jDebug(TAG, "onServiceConnected");
			// The binder is cast to the service's own binder type, which only succeeds for a
			// service running in this process.
			mAudioPlaybackService = null;
			AudioPlaybackService.MyBinder playerBinder = (AudioPlaybackService.MyBinder) binder;
			mAudioPlaybackService = playerBinder.getService();
			// Only a listener already set here is called; one set later gets connected() from
			// setOnPlaybackEngineListener instead.
			if (mPBE_Listener != null) {
				mPBE_Listener.connected();
			}
			// The forwarding listener reads mPBE_Listener at each event, so a listener swapped in
			// later still receives progress and finish results.
			mAudioPlaybackService.setOnAudioPlaybackServiceListener(new AudioPlaybackService.AudioPlaybackServiceListener() {

				@Override
				public void didFinishWithResult(Long result) {
					if (mPBE_Listener != null) {
						mPBE_Listener.didFinishWithResult(result);
					}
				}
				
				@Override
				public void updateProgress(AudioPlayerState aps) {
					if (mPBE_Listener != null) {
						mPBE_Listener.updateProgress(aps);
					}
				}
			});
			// Set before notifying, so a waiter woken by notifyAll, or one checking afterwards,
			// sees the connection.
			connected = true;
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log4jDebug(TAG, "onServiceDisconnected");
			// Until onServiceConnected runs again the engine holds no service instance.
			mAudioPlaybackService = null;
			connected = false;
		}
		
		public void waitUntilConnected() throws InterruptedException {
			// The flag is read under the lock, so a connection completing after the check still
			// finds the caller waiting for its notify.
			synchronized (lock) {
				if (!connected) {
					lock.wait();
				}
			}
		}
	}
	
    /**
     * Callbacks the engine forwards to the host: connection established, playback finished with a
     * result value, and periodic player state.
     */
    public interface PlaybackEngineListener {
    	void connected();
    	
    	void didFinishWithResult(Long result);

    	void updateProgress(AudioPlayerState aps);
    }
    
}
