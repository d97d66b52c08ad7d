/*
 * Shows the files and folders at the root of each removable storage device and imports a chosen
 * book from them into the app's bookshelf. onResume rebuilds the list from DeviceManager in three
 * cases: the observer list was dropped, a FileChangeObserver reports a change, or a time limit has
 * passed. It then registers the USB receiver and asks permission for each device that lacks it.
 * The receiver drops the observers and relaunches the activity on attach, grant or detach, so the
 * next onResume rebuilds the list. A move-to result arrives in the result callback, which saves
 * the destination folder and runs ProgressTask; that copies the book through finishBookCopy on a
 * worker thread and shows alertMessage on the UI thread.
 */
package gov.welbelio.nls.dtb.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.adapter.RemovableDevicesNestedListAdapter;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.BookshelfItem;
import gov.welbelio.nls.dtb.model.FolderRemovable;
import gov.welbelio.nls.dtb.model.HelpScreen;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.UserActivityService;
import gov.welbelio.nls.dtb.util.AppUtils;
import gov.welbelio.nls.dtb.util.DeviceManager;
import gov.welbelio.nls.dtb.util.DownloadUtils;
import gov.welbelio.nls.dtb.util.FileChangeObserver;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.parser.OpfFileParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity displaying the hierarchy of files and folders at the root folder
 * of each removable device
 */
public class RemovableDevicesActivity extends BaseActivity {


	/**
	 * The action of the PendingIntent passed to requestPermission; the receiver's filter listens
	 * for this same action, and setPackage keeps the broadcast inside this app.
	 */
	private static final String ACTION_USB_PERMISSION = "gov.welbelio.nls.dtb.USB_PERMISSION";
	/**
	 * Written on the worker thread by finishBookCopy or doInBackground, and read by onPostExecute
	 * on the UI thread to decide whether to show a dialog.
	 */
	protected String alertMessage=null;
	private final Log4jHelper log = Log4jHelper.getLog4JLogger(getClass()
			.getSimpleName());
	private ListView mListView;
	/**
	 * Static, replaced on every reload in onResume and set to null in onDestroy.
	 */
	private static RemovableDevicesNestedListAdapter mAdapter;
	/**
	 * Becomes false after any Throwable during USB setup in onResume; from then on onResume skips
	 * USB handling and onPause skips unregistering.
	 */
	private boolean attemptUSB = true;	// assume it will be available. disable if a problem occurs
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed, so a newer instance keeps its own value.
	 */
	public static Context context;
	TextView title;
	/**
	 * Null means "rebuild on the next onResume": onResume then makes a new list and forces a
	 * reload, and the USB receiver sets it to null to trigger that.
	 */
	private ArrayList<FileChangeObserver> filesystemObservers;
	/**
	 * Time in milliseconds of the last reload, compared in onResume against 29000 ms or 300000 ms.
	 */
	private long lastReload = 0;
	/**
	 * When true, onResume waits 300000 ms instead of 29000 ms before a timed reload; it is reset
	 * to false at the end of every onResume.
	 */
	private boolean showedMoveToDialog = false;
	public int removableRequestCode;
	
	
	PendingIntent mPermissionIntent;

	/**
	 * Runs when the launched picker returns; a result with no data intent is ignored, whatever its
	 * result code.
	 */
	public ActivityResultLauncher<Intent> startActivityForResult  = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			new ActivityResultCallback<ActivityResult>() {
				@Override
				public void onActivityResult(ActivityResult o) {
					Intent data = o.getData();

					log.debug("***** onActivityResult() is called, requestCode:" + o.getResultCode());

					log.debug("***** onActivityResult() is called, data:" + data);

					if (data != null) {
						// Bundle.getInt gives 0 when the extra is absent, and that 0 is then saved
						// and used as the parent folder id.
						Integer moveToFolder = data.getExtras().getInt(
								"BOOKSHELF_MOVE_TO_FOLDER_ID");
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(context);
						if (prefs != null) {
							SharedPreferences.Editor prefsEditor = prefs.edit();
							// Stores the last chosen destination folder; commit writes it
							// synchronously before the copy starts.
							prefsEditor.putInt("LAST_REMOVABLE_FOLDER_TO",
									moveToFolder);
							prefsEditor.commit() ;
						}
						String selectedBookId = data.getExtras().getString(
								"BOOKSHELF_SELECTED_MOVEABLE_BOOK_ID");
						log.debug(">>>>>>>> move to destination folder id:"
								+ moveToFolder);
						String filename = data.getExtras().getString("BOOKSHELF_BOOK_FILENAME");
						String bookpath = data.getExtras().getString("BOOKSHELF_EXTSTORAGE_PATH");
						// The copy runs off the UI thread; any exception thrown while starting it
						// is discarded.
						ProgressTask async = new ProgressTask(bookpath, selectedBookId, filename, moveToFolder);
						try {
							async.execute();
						} catch (Exception e) {
						}
					}

				}
			});


	/**
	 * An attached or granted device, a granted accessory and a detach relaunch this activity.
	 * CLEAR_TOP brings the running instance back, and its onResume rebuilds the list. A refusal
	 * does not, as onResume would ask for the permission again.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {


			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)
					|| UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

				// Locks on the receiver object itself, so concurrent deliveries to this receiver
				// run one at a time.
				synchronized (this) {
					UsbDevice device = null;
					// From API 33 the typed getParcelableExtra is used; older levels go through
					// the deprecated untyped lookup in the helper.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
					} else {
						device = getUsbDeviceBeforeS(intent);
					}

					// An attach broadcast is enough on its own, but a permission broadcast must
					// carry EXTRA_PERMISSION_GRANTED as true before the device name is added to
					// DeviceManager.
					if (device != null && (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)
							|| intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))) {
						String deviceName = device.getDeviceName();

						filesystemObservers = null; // new set next resume
						DeviceManager.getManager().add(deviceName);

						Intent iRestart = new Intent(context, RemovableDevicesActivity.class);


						iRestart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						iRestart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(iRestart);
					}
					// The same intent is also checked for an accessory; when a device permission
					// is granted and the intent has no accessory extra, accessory stays null and
					// nothing more happens.
					UsbAccessory accessory = null;

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
						accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY, UsbAccessory.class);
					} else {
						accessory = getUsbAccessoryBeforeS(intent);
					}


					// Example: a granted broadcast with an accessory registers the accessory URI
					// string; a refused permission broadcast shows the alert; an attach broadcast
					// has no grant extra, but its action is not the permission action, so no alert
					// appears.
					if (intent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (accessory != null) {
							filesystemObservers = null; // new set next resume
							DeviceManager.getManager().add(accessory.getUri().toString());
							Intent iRestart = new Intent(context, RemovableDevicesActivity.class);
							iRestart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							iRestart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(iRestart);
						}
					} else if (ACTION_USB_PERMISSION.equals(action)) {
						// The alert goes to the activity recorded in AppData, not necessarily this
						// one.
						AppUtils.showAlertMessage(AppData.getCurrentActivity(),
								"Permission denied for USB accessory " + "",
								"");
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				// Every root is cleared, not only the detached device's; the relaunched instance's
				// onResume reads them again.
				DeviceManager.getManager().clearRootElements();
				filesystemObservers = null; // new set next resume

				Intent iRestart = new Intent(context, RemovableDevicesActivity.class);
				iRestart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				iRestart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(iRestart);
			}
		}
	};

	/**
	 * Sets up only the layout and toolbar; the list contents are loaded in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static context is used later by the result callback.
		context = this;

		setContentView(R.layout.removable_devices);

		Toolbar toolbar = (Toolbar) findViewById(R.id.removableDevicestoolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();

		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setIcon(R.drawable.ic_launcher);

		// for back navigation inside the activities
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.browse_removable_media_title);

		mListView = (ListView) findViewById(R.id.removableDeviceslist);
		HelpScreen.CURRENT_SCREEN_ID = "removable_media_help";

	}

	/**
	 * Runs on ProgressTask's worker thread. It finds a book file under bookpath, checks space,
	 * copies it into app storage (unzipping zip input), and takes the title and id from an .opf
	 * file or the name from a .brf folder. It then renames the copied folder to the id and adds a
	 * BookshelfItem unless that id is already shelved. The result is reported only through
	 * alertMessage; an IOException propagates to doInBackground.
	 */
	protected void finishBookCopy(String bookpath, final String book_id, final String filename, int moveToFolderId) throws IOException {
		log.debug("finish copying from " +  bookpath + " to " + book_id);
		String aBookPath = AppUtils.getABookPath(bookpath);
		if (aBookPath == null) {
			alertMessage = ("No books found at " +  bookpath) ;
		} else {
			// Space is checked against the length of the single file that getABookPath returned.
			if (!AppUtils.isEnoughSpace(new File(aBookPath).length())) {
				alertMessage = getString(R.string.not_enough_internal);
			} else
			{
				String idNumber   = extractBookIdNumber(aBookPath);
				String bundleFile = null;
				String loweraBookPath = aBookPath.toLowerCase();
				// The test is on the lowercased path and on "zip" without a dot.
				if ( loweraBookPath.endsWith("zip"))
				{
					AppUtils.copyUnzipDelete( aBookPath, book_id, filename, book_id);
					// The unzipped folder is the storage root plus filename without its last four
					// characters, for example "12345.zip" becomes root/12345.
					bundleFile = AppUtils.getAppExternalStorageRoot() + File.separator + filename;
					if (bundleFile.toLowerCase().endsWith("zip")) {
						bundleFile =  bundleFile.substring(0, bundleFile.length()-4);
						bundleFile.substring(0, bundleFile.length()-4);
					}
					// Looks for a book inside the unzipped folder; if none is found, the output is
					// deleted and the method returns with only the alert set.
					aBookPath = AppUtils.getABookPath(bundleFile);
					if (aBookPath == null)
					{
						log.debug("Incoming book was not named with book id. So cannot import at thsi time");
						alertMessage = ("No books found in that zip at " +  bookpath) ;
						// since failed, delete the output folder
						String fieldBar = filename;
						if (fieldBar.toLowerCase().endsWith("zip")) {
							fieldBar = fieldBar.substring(0, fieldBar.length() - 4);
						}
						AppUtils.deleteBookFiles(fieldBar, filename);

						return;
					}
				}
				else {
					log.debug("Copying " +  bookpath + " with book_id=" + book_id + " to " + book_id);
					// For input that is not a zip, the copy's returned path becomes the folder
					// that is later renamed.
					bundleFile = AppUtils.copyFileOrDirectory(bookpath, book_id, null, book_id);
				}

				// add the book to shelf
				BookshelfItem reference = new BookshelfItem();

				// Fields shared by every format; the book's location is always the app storage
				// root.
				reference.setFileParentId(moveToFolderId);
				reference.setFileType("File");
				reference.setBookType("book");
				reference.setBookLocation(AppUtils.getAppExternalStorageRoot());
				reference.setBookAvailableFlag("Y");

				// The id is derived again from the path found after unzipping, which can differ
				// from the first one.
				idNumber   = extractBookIdNumber(aBookPath); // sometimes complex path
				loweraBookPath = aBookPath.toLowerCase();
				// For .opf, the title and author come from OpfFileParser, the id from
				// AppUtils.getBookId replaces the one derived from the name, and the copied folder
				// is renamed to that id.
				if  (loweraBookPath.endsWith("opf")) {
					idNumber   = extractBookIdNumber(loweraBookPath);
					File fXmlFile = new File(aBookPath);

					FileInputStream fis;
					fis = new FileInputStream(fXmlFile);
					OpfFile parsedBookMetadata;
					try {
						parsedBookMetadata = new OpfFileParser()
								.parse(fis);
					} finally {
						fis.close();
					}
					reference.setFileName(parsedBookMetadata.getTitle());
					reference.setFileAuthor(parsedBookMetadata.getAuthor());
					reference.setBookFormat("audio");
					fis.close();
					idNumber = AppUtils.getBookId(fXmlFile);
					log.debug("** in audio flow, bookId:" + idNumber);
					log.debug("** in audio flow, filename:" + reference.getFileName());
					log.debug("** in audio flow, bookfolder:" + bundleFile);
					String srcFolderName = bundleFile;
					renameDirectory(srcFolderName, idNumber);

				} else if  (loweraBookPath.endsWith("brf")) {
					//for the braille, we show the current folder name
					idNumber   = extractBookIdNumber(loweraBookPath);
					// Drops one trailing separator and keeps the last path segment as the display
					// name, e.g. "/mnt/usb/Books/ABC123.zip/" gives "ABC123.zip" and then the name
					// "ABC123".
					int nPathSplit = bookpath.lastIndexOf(File.separator);
					if (nPathSplit == bookpath.length() -1) {
						bookpath = bookpath.substring(0, nPathSplit);
						nPathSplit = bookpath.lastIndexOf(File.separator);
					}
					if (nPathSplit < bookpath.length() -1) {
						bookpath = bookpath.substring(nPathSplit + 1, bookpath.length());
					}
					if (bookpath.toLowerCase().endsWith(".zip")) {
						reference.setFileName(bookpath.substring(0, bookpath.length()-4));
					} else {
						reference.setFileName(bookpath);
					}
					reference.setBookId(idNumber);
					reference.setFileAuthor("");
					reference.setBookFormat("braille");
					String bookId = reference.getBookId();
					log.debug("** in brf flow, bookId:" + bookId);
					log.debug("** in brf flow, filename:" + bookpath);
					log.debug("** in brf flow, bookfolder:" + bundleFile);
					String srcFolderName = bundleFile;
					renameDirectory(srcFolderName, bookId);

				} else {
					// For any other extension, the name and author are both built from the id
					// derived from the file name.
					reference.setFileName(idNumber);
					reference.setFileAuthor("From SDCard: " + idNumber);
					reference.setBookFormat("audio");
				}
				// The id is set for every branch; the brf branch has already set the same value.
				reference.setBookId(idNumber);
				BookshelfService bookshelfService = BookshelfService.getInstance(this);
				// Duplicates are detected by book id; an existing id leaves the shelf unchanged
				// and only sets the message.
				BookshelfItem existingBook =  bookshelfService.getBook(reference.getBookId());

				if (existingBook != null) {
					alertMessage = "This book is already on the Bookshelf";
				} else {
					// After adding, the item's folder is recorded as the last download folder and
					// downloadAOIfRequired is asked about this book id.
					bookshelfService.addFile(reference);
					String addedMessage = "Added " + reference.getFileName();
					UserActivityService userActivityService = UserActivityService
							.getInstance(mContext);
					userActivityService
							.updateLastDownloadedFolderId(reference);

					DownloadUtils
							.downloadAOIfRequired(mContext,
									reference.getBookId());
					alertMessage =  addedMessage + " to the Bookshelf." ;
				}
			}
		}
	}

	/**
	 * Strips a lowercase ".zip" suffix from the source, then moves it to storage root/newName;
	 * File.renameTo returns false on failure, which is only logged, and the caller carries on.
	 */
	private void renameDirectory(String srcFolderName, String newName){
		if (srcFolderName.endsWith(".zip"))
			srcFolderName = srcFolderName.substring(0,  srcFolderName.length() - 4);
		File srcFolder = new File(srcFolderName);
		File destFolder = new File(AppUtils.getAppExternalStorageRoot() + File.separator + newName);
		log.debug("Renaming " + srcFolder.getAbsolutePath() + " to " + destFolder.getAbsolutePath());
		boolean success = srcFolder.renameTo(destFolder);
		if (!success) {
			log.debug("Failure renaming folder. May not work");
		}
	}

	// extract the leading book id number from the book file name
	public String  extractBookIdNumber(String bookpath)
	{
		// Drops the last four characters (the extension) and the directory part. The leading
		// digits are kept only if more than four digits are followed by a non-digit:
		// "/mnt/usb/12345abc.brf" gives "12345", "abc123.opf" stays "abc123", "123456.brf" stays
		// "123456". Input shorter than four characters throws inside the try, and the input is
		// returned unchanged.
		String bookID = bookpath;
		try {
			bookID = bookpath.substring(0, bookpath.length() -4);
			if (bookID.contains("/"))
				bookID = bookID.substring(bookID.lastIndexOf("/")+1);
			String regEx = "[^0-9]";
			String[] bookIdParts  = bookID.split(regEx, -1);
			if (bookIdParts.length > 1) {
				if (bookIdParts[0].length() > 4)
					bookID = bookIdParts[0];
			}
		} catch (Exception e) {}
		return bookID;
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean currentlyEmpty = false;
		// A null list, as after the receiver fires, forces a reload.
		if (filesystemObservers == null) {
			filesystemObservers = new ArrayList<FileChangeObserver>(1);
			currentlyEmpty = true;
		}
		// The first observer reporting a change has its flag cleared and forces a reload.
		for (FileChangeObserver o  : filesystemObservers) {
			if (o.isChanged()) {
				o.setHasChanged(false);
				currentlyEmpty = true;
				break;
			}
		}
		// Example: resuming 40 s after the last reload reloads when showedMoveToDialog is false,
		// but with it true nothing reloads until more than 300 s have passed.
		if (currentlyEmpty || (!showedMoveToDialog && (System.currentTimeMillis()-lastReload) > 29000) || (showedMoveToDialog && (System.currentTimeMillis()-lastReload) > 300000)) { // 5 minute refresh
			lastReload=System.currentTimeMillis();
			// reload contents
		DeviceManager.getManager().clearRootElements();

		// When no roots are found the alert is shown, but the adapter is still built below with
		// whatever getRootElements returns.
		List<FolderRemovable> roots = DeviceManager.getManager().getRootElements(this) ;
		if (roots == null || roots.size() < 1){
			AppUtils.showAlertMessage(this, R.string.no_removable_media);
		}
		for (FolderRemovable r : DeviceManager.getManager().getRootElements(this) ) {
			FileChangeObserver o;
			// Below Android Q the observer is built from the path string; from Q, from a File.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				o = new FileChangeObserver(r.getPath());
			} else {
				o = new FileChangeObserver(new File(r.getPath()));
			}
			// Observers are appended to the current list; the list is emptied only by being
			// replaced when it is null.
			filesystemObservers.add(o);
			// also observe each subfolder of the root
			try {
				File f = new File(r.getPath());
				// Only the direct subfolders of each root are watched; File.list returns null for
				// an unreadable root, the loop then throws, and the exception is logged, leaving
				// only the root observer.
				String[] l = f.list();
				for (String p : l) {
					String pa = r.getPath() + File.separator + p;
					File f2 = new File(pa);
					if (f2.isDirectory()) {
						FileChangeObserver o2 = new FileChangeObserver(pa);
						filesystemObservers.add(o2);
					}
				}
			} catch (Exception e) {
				log.debug("not listening on a subdir due to exception: " + e.getMessage());
			}
		}
		String currentTheme = AppUtils.getCurrentTheme(mContext);
		log.debug("currentTheme:" + currentTheme);

		mAdapter = new RemovableDevicesNestedListAdapter(
				this,
				DeviceManager.getManager().getRootElements(this), currentTheme);
		// A layout without the list view gets an unsupported screen size alert instead of the
		// adapter.
		if (mListView == null) {
			AppUtils.showAlertMessage(this,
					R.string.unsupported_screen_size_layout);
		} else {
			mListView.setAdapter(mAdapter);
			mListView.invalidate();
		}
		}
		showedMoveToDialog = false;


		if (attemptUSB) {
			boolean registered = false;
			try {
				UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);


				// The PendingIntent is mutable from Android S so that UsbManager can add the
				// device and grant extras to the broadcast.
				mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
				IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
				filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
				// Registered on every resume and unregistered in onPause, so the receiver lives
				// only while the activity is in the foreground.
				registerReceiver(mUsbReceiver, filter,
						Context.RECEIVER_NOT_EXPORTED);
				registered = true;


				HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
				if (deviceList != null) {
					UsbDevice[] devices = deviceList.values().toArray(new UsbDevice[0]);


					// Requests permission for each device that lacks it; each answer comes back as
					// an ACTION_USB_PERMISSION broadcast to mUsbReceiver.
					for (UsbDevice device : devices) {
						if (!usbManager.hasPermission(device)) {
							Log.d("MountTask", "No permission granted to access this device, requesting... : " + device.getDeviceName());
							// Don't have permission, request it
							usbManager.requestPermission(device, mPermissionIntent);
						}
					}
				}
			} catch (Throwable t) {
				// Any failure turns USB handling off for this instance, and unregisters the
				// receiver if it was already registered.
				log.error("Unable to manage USB. Ignoring USB.", t);
				if (registered) {
					unregisterReceiver(mUsbReceiver);
				}
				attemptUSB = false;
			}
		}

	}

	/**
	 * The untyped extra lookup used below API 33.
	 */
	@SuppressWarnings("deprecation")
	private UsbDevice getUsbDeviceBeforeS(Intent intent) {
		return intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
	}

	@SuppressWarnings("deprecation")
	private UsbAccessory getUsbAccessoryBeforeS(Intent intent) {
		return intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
	}

	@Override
	protected void onPause() {
		super.onPause();
		log.debug("onpause");
		// Unregisters only while USB handling is on, matching the registration in onResume.
		if (attemptUSB) { 
			unregisterReceiver(mUsbReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (context == this) {
			context = null;
		}
		mAdapter = null;
	}

	/**
	 * Setting this to true makes the next onResume wait five minutes rather than 29 seconds before
	 * a timed reload.
	 */
	public void setShowedMoveToDialog(boolean b) {
		showedMoveToDialog = b;
	}



	/**
	 * Only logs a switch to landscape; the layout is not rebuilt here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			log.debug("Changed to landscape");
		}
	}


	/**
	 * Runs a book copy in the manner of AsyncTask: the pre and post steps are posted to the UI
	 * thread, and the work runs on a new single-thread executor. The pre step is posted before the
	 * post step, so the progress bar exists by the time onPostExecute hides it.
	 */
	class ProgressTask  {

		private Boolean result;
		String bookpath;
		String book_id;
		String filename;
		Integer moveToFolderId;
		private ProgressBar mProgressBar;

		public ProgressTask(String bookpath, String book_id, String filename, Integer moveToFolderId) {
			this.bookpath = bookpath;
			this.book_id = book_id;
			this.filename = filename;
			this.moveToFolderId = moveToFolderId;
		}

		public void execute() throws Exception {
			onExecute();
		}

		private void onExecute() throws Exception {
			ExecutorService executorService = Executors.newSingleThreadExecutor();
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					// view changes must happen on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPreExecute();
						}
					});
					result = doInBackground();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onPostExecute(result);
						}
					});
				}
			});
			// shutdown lets the submitted task finish and then releases the thread; each task gets
			// its own executor.
			executorService.shutdown();
		}

		protected void onPreExecute() {
			// Adds a centered 200 by 200 pixel spinner to the layout; onPostExecute hides it but
			// does not remove it.
			RelativeLayout RLayout = (RelativeLayout) findViewById(R.id.removabledevices_layout);
			mProgressBar = new ProgressBar(mContext, null,
					android.R.attr.progressBarStyleLarge);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					200, 200);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			RLayout.addView(mProgressBar, params);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		/**
		 * When AppData.getReset() is true, returns false without copying. An IOException or
		 * RuntimeException is logged and turned into the copy failure message; the Boolean
		 * returned is not read by onPostExecute.
		 */
		protected Boolean doInBackground(final String... args) {
			try {
				if (AppData.getReset()) {
					return false;
				}
				   finishBookCopy(bookpath, book_id, filename, moveToFolderId);
			} catch (IOException | RuntimeException e) {
				String message = getString(R.string.unsuccessful_copying_book_from_external_device);
				alertMessage = message;
				log.error("Unable to move file from device or to update bookshelf", e);
			}
			return true;
		}

		/**
		 * Hides the progress bar and shows the outcome of the copy, if any.
		 */
		protected void onPostExecute(final Boolean result) {
			mProgressBar.setVisibility(View.INVISIBLE);
			if (alertMessage != null) {
			AppUtils.showAlertMessage(RemovableDevicesActivity.this,(RemovableDevicesActivity.this.alertMessage) , "");
			}

		}
	}




}
