/*
 * Watches one directory for every file event and records whether its contents changed. Create,
 * modify, delete and move events set the flag. Open, access, close and attribute events are only
 * logged. The flag is never cleared here; a caller reads it with isChanged and clears it with
 * setHasChanged(false).
 */
package gov.welbelio.nls.dtb.util;

import android.os.FileObserver;

import gov.welbelio.nls.dtb.log.Log4jHelper;

import java.io.File;

public class FileChangeObserver extends FileObserver {
	/**
	 * Volatile because onEvent runs on the observer's own thread while callers read and clear the
	 * flag from others.
	 */
	private volatile boolean hasChanged = false;
	/**
	 * Used only to build full paths in log messages.
	 */
	private String absolutePath;
	
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass().getSimpleName());
	
	public FileChangeObserver(File dir) {
		super(dir,FileObserver.ALL_EVENTS);
		absolutePath = dir.getAbsolutePath();
	}

	public FileChangeObserver(String dirPath) {
		super(dirPath,FileObserver.ALL_EVENTS);
		absolutePath = dirPath;
	}

	public boolean isChanged() {
		return hasChanged;
	}

	public void setHasChanged(boolean hasChanged) {
		this.hasChanged = hasChanged;
	}

	@Override
	public void onEvent(int event, String path) {
		// Events with a null path return here before any check, so the DELETE_SELF and MOVE_SELF
		// branches run only when a path comes with them.
		if (path == null) {
			return;
		} 
		// Each test is a bitwise mask, so one event value carrying several flags runs every
		// matching branch.
		if ((FileObserver.CREATE & event) != 0) { 
			hasChanged = true;
			log.debug(absolutePath + "/" + path + " is created\n"); 
		}
		if  ((FileObserver.OPEN & event) != 0) { 
			log.debug(path + " is opened\n"); 
		}
		if  ((FileObserver.ACCESS & event) != 0) { 
			log.debug(absolutePath + "/" + path + " is accessed/read\n"); 
		}
		if  ((FileObserver.MODIFY & event) != 0) { 
			hasChanged = true;
			log.debug(absolutePath + "/" + path + " is modified\n"); 
		}
		if  ((FileObserver.CLOSE_NOWRITE & event) != 0) { 
			log.debug(path + " is closed\n"); 
		}
		if  ((FileObserver.CLOSE_WRITE & event) != 0) { 
			log.debug(absolutePath + "/" + path + " is written and closed\n"); 
		}
		if  ((FileObserver.DELETE & event) != 0) { 
			hasChanged = true;
			log.debug(absolutePath + "/" + path + " is deleted\n"); 
		}
		if  ((FileObserver.DELETE_SELF & event) != 0) { 
			hasChanged = true;
			log.debug(absolutePath + "/ is deleted\n"); 
		}
		if  ((FileObserver.MOVED_FROM & event) != 0) { 
			hasChanged = true;
			log.debug(absolutePath + "/" + path + " is moved to somewhere \n"); 

		}
		if  ((FileObserver.MOVED_TO & event) != 0) { 
			hasChanged = true;
			log.debug("File is moved to " + absolutePath + "/" + path +"\n");

		}
		if  ((FileObserver.MOVE_SELF & event) != 0) { 
			hasChanged = true;
			log.debug(path + " is moved\n"); 
		}
		if  ((FileObserver.ATTRIB & event) != 0) {
			log.debug(absolutePath + "/" + path + " is changed (permissions, owner, timestamp)\n");
		}		
	}

}
