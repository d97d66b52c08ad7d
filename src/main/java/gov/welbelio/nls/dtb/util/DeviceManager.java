/*
 * Builds and holds a tree of folders for each removable storage root, through one shared instance
 * returned by getManager. Root paths come either from parsing /proc/mounts or from the platform's
 * per-volume app directories. Each path is handed to add, which first drops any root with the same
 * path and then walks the whole directory tree into linked FolderRemovable nodes. The add and
 * remove methods are synchronized on the instance, so mount broadcasts and list rebuilds do not
 * interleave their edits.
 */
package gov.welbelio.nls.dtb.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.FolderRemovable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceManager {
	/**
	 * Created lazily by getManager; every caller that goes through getManager shares this one
	 * instance.
	 */
	private static DeviceManager manager;
	/**
	 * Root nodes only, each at level 0; deeper folders hang off each root's children.
	 */
	public List<FolderRemovable> rootElements;
	private static final Log4jHelper log = Log4jHelper.getLog4JLogger("DeviceManager");
	
	public static DeviceManager getManager() {
		if(manager == null) {
			manager = new DeviceManager();
		}
		return manager; 
	}
	
	public DeviceManager() {
		if(rootElements == null) {
			rootElements = new ArrayList<FolderRemovable>();
		}
		
	}
	
	/**
	 * Replaces the list instead of emptying it, so a list handed out earlier keeps its old
	 * entries.
	 */
	public void clearRootElements() {
		rootElements = null;
		rootElements = new ArrayList<FolderRemovable>();
	}
	
	/**
	 * Adds each mount found in /proc/mounts to the shared manager, replacing an existing entry for
	 * the same path rather than duplicating it. It returns this instance's list, which is the
	 * shared one when called through getManager().
	 */
	public List<FolderRemovable> getRootElements() {
		for(String path: DeviceManager.getExternalStorageDevices()) {
			getManager().add(path);
		}
		return rootElements;
	}
	public List<FolderRemovable> getRootElements(Context context) {
		for(String path: DeviceManager.getExternalStorageDevicesEx(context)) {
			getManager().add(path);
		}
		return rootElements;
	}
	
	/**
	 * Removing first means re-adding a path refreshes its tree. A path that is missing, unreadable
	 * or empty is not added at all, and any entry it had is dropped.
	 */
	public synchronized void add(String path) {
		remove(path);
		File fPath = new File(path);
		if(fPath.exists() && fPath.list() != null && fPath.list().length > 0) {
			FolderRemovable root = new FolderRemovable();
			root.setPath(path);
			root.setSelf(fPath);
			root.setLevel(0);
			root.setName(fPath.getName());
			root.setChildren(getChildren(root, fPath));
			rootElements.add(root);
		}
	}
	public synchronized void remove(String path) {
		// Matching ignores case. Stepping p back after a removal keeps the element that slid into
		// slot p from being skipped.
		for(int p = 0; p < rootElements.size(); p++) {
			if(rootElements.get(p).getPath().equalsIgnoreCase(path)) {
				rootElements.remove(p);
				p--;
			}
		}
	}
	
	/**
	 * Recurses to full depth, giving each node its parent's level plus one and a parent link.
	 * Files produce nodes with empty child lists, and unreadable folders give an empty list.
	 */
	private List<FolderRemovable> getChildren(FolderRemovable parent, File f) {
		List<FolderRemovable> children = new ArrayList<FolderRemovable>();
		if(f.isDirectory()) {
			File[] files = f.listFiles();
			if(files != null) {
				for(int fl = 0; fl < files.length; fl++) {
					FolderRemovable folderRemovable= new FolderRemovable();
					File file = files[fl];
					folderRemovable.setPath(file.getPath());
					folderRemovable.setSelf(file);
					folderRemovable.setLevel(parent.getLevel() + 1);
					folderRemovable.setName(file.getName());
					folderRemovable.setChildren(getChildren(folderRemovable, file));
					folderRemovable.setParent(parent);
					children.add(folderRemovable);
				}
			}
			
		}
		return children;
	}
	
	/**
	 * Gathers mount points from /proc/mounts, leaving out /mnt/sdcard. The Hashtable drops
	 * duplicates, so the output order follows the hash keys, not the order in the mounts file.
	 */
	public static ArrayList<String> getExternalStorageDevices() {
	    String primary = Environment.getExternalStorageDirectory().toString();
	    Log.d("DevicesList: primary:", primary);
	    final ArrayList<String> out = new ArrayList<String>(2);
	    Hashtable<String,String> h = new Hashtable<String,String>();
	    File primaryRoot = new File(primary);
	    primaryRoot.exists();
	    for (String s : getStorageDirectories()) {
	        Log.d("DevicesList: proc mnt:", s);
	        if (!s.equals("/mnt/sdcard"))
	            h.put(s, s);
	    }
	    Set<String> set = h.keySet();
	    for (String s : set) {
	        out.add(s);
	    }
	    return out;
	}

	/**
	 * Returns null for a null, empty or '#' comment line. Otherwise it gives a set of at most one
	 * /mnt/ path.
	 */
	private static HashSet<String> parse(String line) {
	    if (line == null)
	        return null;
	    if (line.length() == 0)
	        return null;
	    if (line.startsWith("#"))
	        return null;
	    HashSet<String> retinfo =new HashSet<String>();
	    // Takes a /mnt/ path followed by spaces and either the word auto or a run of digits. The
	    // second pattern is used only when this one fails, and its match keeps the trailing
	    // spaces.
	    Pattern pattern1 = Pattern.compile("(/mnt/[^ ]+?)((?=[ ]+auto[ ]+)|(?=[ ]+(\\d*[ ]+)))");
	    Pattern pattern2 = Pattern.compile("(/mnt/.+?[ ]+)");
	    Matcher matcher = pattern1.matcher(line);
	    boolean r1 = matcher.find();
	    if(r1) {
	        retinfo.add(matcher.group(1));
	    }
	    matcher = pattern2.matcher(line);
	    boolean r2 = matcher.find();
	    if (r2 && !r1) {
	        retinfo.add(matcher.group(1));
	    }
	    return retinfo;
	}


	/**
	 * Reads /proc/mounts, where a line such as "/dev/block/vold/179:1 /mnt/extSdCard vfat rw 0 0"
	 * yields its second field, /mnt/extSdCard. A line is kept if its mount point is the primary
	 * external storage path, or if it comes from a vold block device and is not a secure, asec,
	 * obb, device-mapper or tmpfs mount.
	 */
	public static  String[] getStorageDirectories() {
        BufferedReader bufReader = null;
        List<String>  list = new ArrayList<String>();
        String[] result = null;
        
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = bufReader.readLine()) != null) {

                // This pre-filter applies to every line, so a mount that mentions neither vfat nor
                // /mnt is skipped even when it is the primary storage path.
                if (line.contains("vfat") || line.contains("/mnt")) {

                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    // skip the device field
                    tokens.nextToken();
                    String mount = tokens.nextToken();
                    
                    if(mount.equals(Environment.getExternalStorageDirectory().getPath())) {
                    	list.add(mount);
                    } else if(line.contains("/dev/block/vold")){
                        if (!line.contains("/mnt/secure")
                                && !line.contains("/mnt/asec")
                                && !line.contains("/mnt/obb")
                                && !line.contains("/dev/mapper")
                                && !line.contains("tmpfs")) {
                            list.add(mount);
                        }
                    }
                }
            }

            result = new String[list.size()];
            for(int i=0;i<list.size();i++) {
                result[i] = list.get(i);
            }
        } catch (FileNotFoundException e) {
            // Returns null when the mounts file cannot be opened or read.
            result = null;
        } catch (IOException e) {
            result = null;
        } finally {
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }
	
    /**
     * Same filtering and de-duplication as getExternalStorageDevices, fed by the storage API
     * instead of /proc/mounts.
     */
    private static ArrayList<String> getExternalStorageDevicesEx(Context context) {
        final ArrayList<String> out = new ArrayList<String>(2);
        Hashtable<String,String> h = new Hashtable<String,String>();
        for (String s : getStorageDirectoriesEx(context)) {
            Log.d("DevicesList: proc mnt:", s);
            if (!s.equals("/mnt/sdcard"))
                h.put(s, s);
        }
        Set<String> set = h.keySet();
        for (String s : set) {
            out.add(s);
        }
        return out;
    }
	
    private static  String[] getStorageDirectoriesEx(Context con) {
        List<String>  list = new ArrayList<String>();
    	// getExternalFilesDirs returns this app's own directory on each storage volume. Entries
    	// can be null for volumes that are not available, hence the per-entry null check.
    	File[] dirs = con.getExternalFilesDirs(null);

    	if(dirs != null) {
    		for(File dir: dirs) {
            	if(dir != null && Environment.getExternalStorageState(dir).equals(Environment.MEDIA_MOUNTED)) {
            		// Keeps only mounted, removable volumes. The stored paths are the app-specific
            		// folders inside each volume, not the volume roots.
            		if(Environment.isExternalStorageRemovable(dir)) {
            			list.add(dir.getAbsolutePath());
            		}
            	}
    		}
    	}
        
        String[] result = null;
        result = new String[list.size()];
        for(int i=0;i<list.size();i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
