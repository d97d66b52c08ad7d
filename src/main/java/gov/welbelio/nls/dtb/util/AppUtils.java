/*
 * Provides the app's shared static helpers: it caches the theme, API server and storage root from
 * preferences, builds the app folders under the chosen storage volume, and finds, reads, unzips,
 * copies, encrypts and deletes book files there. Most file helpers start from
 * getAppExternalStorageRoot, which lazily fills the static storage field from preferences, so a
 * storage volume must be chosen through getStorageSelection and then setAppStoragePreference
 * before book paths resolve. Network helpers check the active network's transport, and some then
 * run a probe task that can take up to 27000 ms. One single-thread scheduler polls for pending
 * downloads every 30 seconds and for queued download messages every second. The downloadMessage
 * flag keeps a second message from appearing until the user taps OK on the first. Content
 * encryption sends 16-byte blocks through AMRWP, with padding in encryptoByte and zero fill in
 * EncryptByC.
 */
package gov.welbelio.nls.dtb.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import gov.welbelio.nls.dtb.CustomApplication;
import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.BookshelfFragment;
import gov.welbelio.nls.dtb.activity.PlayFragment;
import gov.welbelio.nls.dtb.activity.PreferenceConnector;
import gov.welbelio.nls.dtb.dao.BookdownloadDao;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.model.Bookdownload;
import gov.welbelio.nls.dtb.security.SecurityUtil;
import gov.welbelio.nls.dtb.service.BookdownloadService;
import gov.welbelio.nls.dtb.service.BookshelfService;
import gov.welbelio.nls.dtb.service.BookshelfSideLoadTask;
import gov.welbelio.nls.dtb.service.VerifyConnectionServiceTask;
import gov.welbelio.nls.playbackengine.exception.DTBErrorCode;
import gov.welbelio.nls.playbackengine.exception.DTBRuntimeException;
import gov.welbelio.nls.playbackengine.model.OpfFile;
import gov.welbelio.nls.playbackengine.parser.OpfFileParser;

import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.crypto.spec.SecretKeySpec;

import calrilio.amrwp.AMRWP;

/**
 * Almost every member is static; only the user-agent accessors and deleteDirectory need the object
 * that getInstance returns, and the private constructor keeps m_instance the only one.
 */
public class AppUtils {
    private static final String DIR_ANDROID = "Android";
    private static final String DIR_CACHE = "cache";
    private static final String DIR_DATA = "data";
    private static final String DIR_FILES = "files";
    private static final String DIR_OBB = "obb";
    private static final String TAG = "AppUtils";
    /**
     * Placeholder in a raw URL that getBARDUrlString replaces with the value from
     * getDeviceIDForLogging.
     */
    public static final String URL_TOKEN_DEVICE_ID = "[DEVICE_ID]";
    /**
     * Placeholder that getBARDUrlString replaces with the four-digit value from getNewSeqNumber,
     * so each built URL uses up one sequence number.
     */
    public static final String URL_TOKEN_SEQ_NUMBER = "[SEQ_NUMBER]";

    private static final Log4jHelper log = Log4jHelper.getLog4JLogger(TAG);


    private static AlertDialog levelDialog;


    /**
     * A single worker thread runs both periodic tasks started by
     * scheduleBookDownloadBackgroundService, so a slow run of one task delays the other.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Null until scheduleBookDownloadBackgroundService runs; each call to it schedules a new task
     * and overwrites this handle, which getScheduleBookDownloadServiceHandle returns.
     */
    private static ScheduledFuture<?> scheduleBookDownloadServiceHandle = null;

    private static AppUtils m_instance = new AppUtils();
    public static String THEME_BLACK = "THEME_BLACK";
    public static String THEME_BLUE = "THEME_BLUE";
    public static String USER_THEME_KEY = "USER_THEME_KEY";

    /**
     * In-memory copy of the chosen theme; null means getCurrentTheme reads preferences on its next
     * call, which resetCurrentTheme forces.
     */
    private static String CURRENT_THEME = null;

    /**
     * Static, so the value set through any instance is the one every caller of getUserAgentString
     * sees.
     */
    private static String userAgentString;


    private AppUtils() {
        super();
    }

    public static AppUtils getInstance() {
        return m_instance;
    }

    public static void resetCurrentTheme() {
        CURRENT_THEME = null;
    }

    public void setUserAgentString(String userAgentString) {
        AppUtils.userAgentString = userAgentString;
    }

    public String getUserAgentString() {
        return userAgentString;
    }

    /**
     * Persists the theme under USER_THEME_KEY in the default preferences and then updates the
     * in-memory copy that getCurrentTheme returns first.
     */
    public static void updateCurrentTheme(Context context, String theme) {

        try {
            // Without a context nothing can be persisted, so only the in-memory theme changes and
            // the old stored value returns after resetCurrentTheme or a new process.
            if (context == null) {
                log.error("context is empty. conext cannot be empty. can't persist the theme.");
                CURRENT_THEME = theme;
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(USER_THEME_KEY, theme);
                // commit writes synchronously on the calling thread, so the theme is stored before
                // this method returns.
                editor.commit();
                log.debug("current theme " + theme + " is persisted.");
            } else {
                log.debug("shared pref is empty.");
            }

        } catch (Exception gex) {
            log.error("unable to update the current theme..", gex);
        }

        // Reached after both a successful write and a caught failure, so the in-memory theme
        // changes even when persisting it failed.
        CURRENT_THEME = theme;
    }

    /**
     * Returns the cached theme when present, otherwise the stored preference with THEME_BLUE as
     * default, and caches what it read. Example: nothing stored gives THEME_BLUE, and later calls
     * return it without reading preferences.
     */
    public static String getCurrentTheme(Context context) {
        if (CURRENT_THEME != null) return CURRENT_THEME;

        // A null context returns the default without caching it, so a later call with a context
        // still reads the stored value.
        if (context == null) {
            log.error("context is empty. conext cannot be empty. returning default.");
            return THEME_BLUE;
        }

        String theme = null;
        if (CURRENT_THEME == null) {
            try {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPreferences != null) {
                    theme = sharedPreferences.getString(USER_THEME_KEY, THEME_BLUE);
                } else {
                    log.debug("**** shared pref is null.");
                }

            } catch (Exception gex) {
                log.error("Error occurred while getting the current theme.", gex);
            }

            // Both a failed read (theme still null) and a stored empty string fall back to
            // THEME_BLUE before caching.
            if (theme == null || theme.equals("")) {
                theme = THEME_BLUE;
            }

            CURRENT_THEME = theme;
        }
        log.debug("*** current theme:" + CURRENT_THEME);
        return CURRENT_THEME;
    }


    /**
     * Uses the older NetworkInfo API; any exception while getting the service or the info, such as
     * a null context, leaves the info null and the result false.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetworkInfo = null;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {

        }
        // True only when there is an active network and it reports connected; no probe of the
        // server is made here.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }


    /**
     * Only spaces are encoded, each as %20, so "my book" gives "my%20book"; other reserved
     * characters pass through unchanged. Null or empty input returns null.
     */
    public static String getEncodedUrlParameter(String parameter) {
        String encodedStr = null;
        try {
            if (parameter != null && parameter.length() > 0) {
                // replaceAll takes a regex, but a single space has no special meaning there, so
                // every space is replaced literally.
                encodedStr = parameter.replaceAll(" ", "%20");
            }
        } catch (Exception ex) {
            log.error("unable to encode url, error:" + ex.getMessage(), ex);
        }

        log.debug("encoded url:" + encodedStr);

        return encodedStr;
    }


    /**
     * Returns the system accessibility manager's enabled state; any failure, including a null
     * context, is logged and reported as false.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        boolean isAccessibilityEnabled = false;
        try {
            AccessibilityManager accessibilityManager
                    = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            isAccessibilityEnabled = accessibilityManager.isEnabled();
        } catch (Exception e) {
            log.error("Error in isAccessibilityEnabled(), ex:" + e.getMessage(), e);
        }

        return isAccessibilityEnabled;
    }


    /**
     * Verbose is the default; only a stored verbosity_value of "Low", in any letter case, turns it
     * off. A failure while reading keeps the result true.
     */
    public static boolean getVerbositySettings(Context context) {
        boolean isVerbose = true;

        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (sharedPreferences != null) {
                // The value is read through PreferenceConnector, with "Normal" as default, while
                // the default preferences object above only gates whether the read happens.
                String verbosityValue = PreferenceConnector.readString(context,
                        "verbosity_value", "Normal");
                if (verbosityValue.equalsIgnoreCase("Low"))
                    isVerbose = false;
            }
        } catch (Exception gex) {
            log.error("Error occurred while reading verbosity setting.", gex);
        }

        return isVerbose;
    }


    /**
     * Only when accessibility is enabled, asks the accessibility manager to interrupt, which stops
     * the feedback that accessibility services are giving at that moment.
     */
    public static void stopTalkBack(Context context) {
        if (isAccessibilityEnabled(context)) {

            try {
                AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                {
                    accessibilityManager.interrupt();
                }
            } catch (Exception e) {
                log.error("Error in isAccessibilityEnabled(), ex:" + e.getMessage(), e);
            }
        }
    }


    public static void launchNowReadingScreen(Activity currentActivity) {
        // When PlayFragment reports no playback screen running, the user gets a no-book message
        // and the method returns.
        if (!PlayFragment.isRunning()) {
            showAlertMessage(currentActivity, "There is currently no book to play", "");
            return;
        }

        if (!PlayFragment.isRunning()) {
            if (!BookshelfFragment.isRunning) {
            }


        }
    }


    /**
     * Creates one ToneGenerator on the notification stream at volume 100 of its 0 to 100 range on
     * first use and reuses it for every later beep.
     */
    public static void playToneNotification(Context context) {

        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        // startTone plays the short beep tone on the shared generator; the context argument plays
        // no part.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    private static ToneGenerator toneGenerator;


    /**
     * True only when the path exists, is a folder and is readable; a null path makes new File
     * throw, which is caught and gives false.
     */
    public static boolean folderExistsAtPath(String pathString) {
        boolean folderExists = false;
        try {
            File folder = new File(pathString);

            if (folder.exists() && folder.isDirectory() && folder.canRead()) {
                folderExists = true;
            }
        } catch (Exception ex) {
            log.error("AppUtilserror occurred while checking folder path:" + pathString);
        }
        return folderExists;
    }

    /**
     * Returns true while currentTime is before a fixed end time parsed from a literal date in the
     * default time zone, and false from that moment on.
     */
    public static boolean checkTrialAvailability(long currentTime) {

        Date date = null;
        long trialPeriod = 0;
        boolean result = true;
        // The month abbreviation is parsed with the default locale; a ParseException is only
        // printed and leaves the result true.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

        try {

            date = dateFormat.parse("31-Dec-2015");
            trialPeriod = date.getTime();
            log.debug("Current Time = " + currentTime + " trial end time = " + trialPeriod);

            // The comparison is inclusive: a currentTime equal to the parsed end time already
            // gives false.
            if (currentTime >= trialPeriod) {
                result = false;
            }

        } catch (ParseException e) {

            e.printStackTrace();
        }

        return result;

    }

    /**
     * Cached storage volume path; null until getAppStoragePreference or setAppStoragePreference
     * fills it, and every root getter below builds on it.
     */
    private static String storage = null;
    public static boolean storageSelected =false;

    /**
     * Preference key of the counter that getNewSeqNumber increments for each built URL.
     */
    private static String BARD_API_REQUEST_SEQ_NO = "BardApiRequestSeqNumber";
    static boolean usePreferenceConnector = true;
    /**
     * Display labels for the mounted volumes; label i describes storagePath entry i, and both
     * lists are rebuilt together by getStorageSelection.
     */
    static final List<String> storageList = new ArrayList<String>();
    /**
     * Absolute paths matching storageList by index; setAppStoragePreference reads the entry at the
     * index the user picked.
     */
    static final List<String> storagePath = new ArrayList<String>();


    /**
     * Reads application_storage from the default preferences of the application context and
     * overwrites the cached storage field, even with null.
     */
    public static String getAppStoragePreference() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        storage = sharedPref.getString("application_storage", null);
        return storage;
    }

    /**
     * Stores and caches the path at the given index of storagePath, so getStorageSelection must
     * run first; an index outside the list throws IndexOutOfBoundsException.
     */
    public static void setAppStoragePreference(int index) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        String TEMP = storagePath.get(index);
        if (TEMP != null) {
            storage = TEMP;
            // commit stores the choice synchronously so the next getAppStoragePreference in any
            // component sees it.
            sharedPref.edit().putString("application_storage", storage).commit();
        }
    }



    /**
     * Putting null for a key removes it from SharedPreferences; the cached storage field is left
     * as it is, so root paths keep using it in this process.
     */
    public static void clearAppStoragePreference() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CustomApplication.getContext());
        sharedPref.edit().putString("application_storage", null).commit();

    }

    public static String getStorage() {
        return storage;
    }

    /**
     * Uses decimal gigabytes with one digit. Example: 12,345,678,901 bytes gives 12.345678901 and
     * the label "12.3 GB free".
     */
    private static String getFreeSpaceString(long freeSpaceBytes) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        String result = decimalFormat.format((double) freeSpaceBytes / 1000 / 1000 / 1000) + " GB free";
        return result;
    }



    /**
     * Rebuilds the file under the canonical form of its parent so that only a link in the last
     * path component changes the canonical path. Example: /a/link pointing to /a/target has
     * canonical path /a/target, unequal to /a/link, so the result is true.
     */
    public static boolean isSymlink(File file) throws IOException {

        if (file.getParent() != null) {
            File parentFile = file.getParentFile();
            File parentCanonicalFile = parentFile.getCanonicalFile();
            file = new File(parentCanonicalFile, file.getName());
        }

        // A plain file in a folder has equal canonical and absolute paths, giving false;
        // IOException from resolving paths reaches the caller.
        return !file.getCanonicalFile().equals(file.getAbsoluteFile());
    }

    /**
     * Joins segments onto base; a null segment is skipped, and with a null base the first segment
     * starts the path. Example: (null, "a", null, "b") gives a/b.
     */
    private static File buildPath(File base, String... segments) {
        File cur = base;
        for (String segment : segments) {
            if (cur == null) {
                cur = new File(segment);
            } else if (segment != null) {
                cur = new File(cur, segment);
            }
        }
        return cur;
    }



    /**
     * Rebuilds storageList and storagePath from the app-specific files folder on each volume,
     * keeping only mounted ones, and returns storageList itself, not a copy.
     */
    public static List<String> getStorageSelection(Context context) {

        storageList.clear();
        storagePath.clear();

        // getExternalFilesDirs returns one folder per volume; a volume that is not available
        // appears as a null entry, which the loop skips.
        File[] files = context.getExternalFilesDirs(null);
        if(files==null) return null;

        for (File file : files) {
            if (file != null) {
                String state = Environment.getExternalStorageState(file);
                // MEDIA_MOUNTED means readable and writable, so read-only or unmounted volumes are
                // left out of both lists.
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    String storageLabel;
                    // An emulated volume is labelled Internal and a removable one External, for
                    // example "Internal (12.3 GB free)"; any other volume is labelled by its full
                    // path.
                    if (Environment.isExternalStorageEmulated(file)) {
                        storageLabel = "Internal (" + getFreeSpaceString(file.getFreeSpace()) + ")";
                    } else if (Environment.isExternalStorageRemovable(file)) {
                        storageLabel = "External (" + getFreeSpaceString(file.getFreeSpace()) + ")";
                    } else {
                        storageLabel = file.getAbsolutePath()+ " (" + getFreeSpaceString(file.getFreeSpace()) + ")";
                    }
                    storageList.add(storageLabel);
                    // The path is added in the same step as its label, which keeps the two lists
                    // aligned by index.
                    storagePath.add(file.getAbsolutePath());
                }
            }
        }

        return storageList;
    }



    /**
     * Returns storage + "/nls-dtb", creating it when the storage folder exists, or null when no
     * storage is chosen, the storage folder is missing, or creation fails.
     */
    public static String getAppExternalStorageRoot() {

        if (storage == null) {
            storage = getAppStoragePreference();
        }
        if (storage == null) {
            return null;
        }
        String root = storage + File.separator + "nls-dtb" ;
        // folderExistsAtPath also needs the folder to be readable, so an existing unreadable
        // folder goes down the create path, where mkdirs returns false and the root becomes null.
        if (!AppUtils.folderExistsAtPath(root)) {
            File f = new File(storage);
            if (f.exists()) {
                root = createAppFolder(root);
            } else {
                root = null;
            }
        }

        // Runs on every successful call; createNoMediaFile only creates the marker file when it is
        // missing.
        if (root != null) {
            createNoMediaFile(root);
        }
        return root;
    }

    /**
     * Creates the folder and any missing parents, returning null in place of the path when mkdirs
     * reports failure.
     */
    private static String createAppFolder(String root) {
        File f = new File(root);
        // mkdirs also returns false when the folder already exists, so callers only reach this
        // after checking that it does not.
        boolean succeed = f.mkdirs();
        if (!succeed) {
            root = null;
            log.debug("nls-dtb folder could not be created|!! " + f.getAbsolutePath());
        } else {
            log.debug("nls-dtb folder is created successfully!!");
        }
        return root;
    }

    /**
     * A .nomedia file tells Android media scanners to skip the folder; a failure to create it is
     * only logged.
     */
    private static void createNoMediaFile(String root) {
        try {
            File f = new File(root + File.separator + ".nomedia");
            if (!f.exists()) {
                f.createNewFile();
                log.debug(".nomedia file created");
            }
        } catch (IOException e) {
            log.error(".nomedia file was not created");
        }
    }


    /**
     * Joins the book id onto the contents folder or the app root, chosen by useContentsEncryption.
     * Example: root /v/nls-dtb and id DB123 give /v/nls-dtb/DB123.
     */
    public static String getBookAbsolutePath(String bookId) {

        String filesRoot = null;
        if(useContentsEncryption()) {
            filesRoot = getAppExternalStorageContents() + File.separator + bookId;
        }
        else {
            filesRoot = getAppExternalStorageRoot() + File.separator + bookId;
        }
        return filesRoot;
    }

    /**
     * Returns an open stream for the book's first file ending in .ppf, or decrypts the whole
     * .ppf.en file into memory when content encryption is on. Every failure becomes a
     * DTBRuntimeException with PPF_FILE_NOT_FOUND_ERROR, and the caller owns and closes the
     * stream.
     */
    public static InputStream getPpfFile(String bookId) {
        if(useContentsEncryption()) {
            InputStream ppfInputStream = null;
            try {
                File file = findFile(bookId, ".ppf.en");
                if (file == null) {
                    // This exception is itself caught just below and replaced with a new one
                    // carrying the same code.
                    throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
                }

                // DecryptBytes returns null on failure, and ByteArrayInputStream then throws,
                // which the catch turns into the PPF error.
                byte[] buffer = DecryptBytes(file.getPath());
                ppfInputStream = new ByteArrayInputStream(buffer);
            } catch (Exception e) {
                throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
            }

            return ppfInputStream;
        }

        InputStream ppfInputStream = null;
        try {
            File file = findFile(bookId, ".ppf");
            if (file == null) {
                throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
            }

            // The Sentry factory wraps the stream so that file reads are recorded by Sentry's file
            // instrumentation.
            ppfInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
        } catch (Exception e) {
            throw new DTBRuntimeException(DTBErrorCode.PPF_FILE_NOT_FOUND_ERROR);
        }

        return ppfInputStream;
    }



    /**
     * Same lookup and error handling as getPpfFile for the .opf package file, with
     * OPF_FILE_NOT_FOUND_ERROR.
     */
    public static InputStream getOpfFile(String bookId) {
        if(useContentsEncryption()) {
            InputStream opfInputStream = null;
            try {
                File file = findFile(bookId, ".opf.en");
                if (file == null) {
                    throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
                }

                byte[] buffer = DecryptBytes(file.getPath());
                opfInputStream = new ByteArrayInputStream(buffer);
            } catch (Exception e) {
                throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
            }

            return opfInputStream;
        }

        InputStream opfInputStream = null;
        try {
            File file = findFile(bookId, ".opf");
            if (file == null) {
                throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
            }

            opfInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
        } catch (Exception e) {
            throw new DTBRuntimeException(DTBErrorCode.OPF_FILE_NOT_FOUND_ERROR);
        }

        return opfInputStream;
    }



    /**
     * findFile returns only the first .ao file that listFiles lists; its name must equal
     * audioFileName ignoring case, else AO_FILE_NOT_FOUND_ERROR is thrown even if another .ao file
     * in the folder matches.
     */
    public static InputStream getAOFile(String bookId, String audioFileName) {
        if(useContentsEncryption()) {
            InputStream AOFileInputStream = null;
            try {
                File file = findFile(bookId, ".ao.en");
                String encAudioFileName = audioFileName + ".en";
                // The encrypted copy is expected to be named audioFileName plus ".en", for example
                // book.ao.en for book.ao.
                if (file != null && file.getName().equalsIgnoreCase(encAudioFileName)) {
                    byte[] buffer = DecryptBytes(file.getPath());
                    AOFileInputStream = new ByteArrayInputStream(buffer);
                } else {
                    throw new DTBRuntimeException(DTBErrorCode.AO_FILE_NOT_FOUND_ERROR);
                }
            } catch (Exception e) {
                throw new DTBRuntimeException(DTBErrorCode.AO_FILE_NOT_FOUND_ERROR);
            }

            return AOFileInputStream;
        }

        InputStream AOFileInputStream = null;
        try {
            File file = findFile(bookId, ".ao");
            if (file != null && file.getName().equalsIgnoreCase(audioFileName)) {
                AOFileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            } else {
                throw new DTBRuntimeException(DTBErrorCode.AO_FILE_NOT_FOUND_ERROR);
            }
        } catch (Exception e) {
            throw new DTBRuntimeException(DTBErrorCode.AO_FILE_NOT_FOUND_ERROR);
        }

        return AOFileInputStream;
    }

    /**
     * Applies the same first-match and name test as getAOFile but returns a boolean, and any
     * exception, such as a missing folder, gives false.
     */
    public static boolean isAOFileExist(String bookId, String audioFileName){
        boolean isAoExists = false;
        try {
            File file;
            String aoFileName;
            if(useContentsEncryption()) {
                file = findFile(bookId, ".ao.en");
                aoFileName = audioFileName + ".en";
            }
            else {
                file = findFile(bookId, ".ao");
                aoFileName = audioFileName;
            }
            if (file != null && file.getName().equalsIgnoreCase(aoFileName)) {
                isAoExists = true;
            }
        } catch (Exception e) {
        }
        log.debug("isAoExists:"+ isAoExists);
        return isAoExists;
    }

    /**
     * Parses the OPF file and returns its identifier without a leading "US-NLS-". Example:
     * "US-NLS-DB12345" gives "DB12345". Parse errors and a null identifier are logged and return
     * null.
     */
    public static String getBookId(File originalFile) {
        String uid = null;
        try {
            OpfFileParser opfFileParser = new OpfFileParser();
            OpfFile opdfFile;
            // try-with-resources closes the file stream as soon as parsing ends, before the
            // identifier is used.
            try (FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(originalFile), originalFile)) {
                opdfFile = opfFileParser.parse(fileInputStream);
            }
            if (opdfFile != null) {
                uid = opdfFile.getIdentifier();
                // The prefix test is case-sensitive, so "us-nls-DB12345" is returned unchanged.
                if (uid.startsWith("US-NLS-")) {
                    uid = uid.substring(7);
                }
                log.debug("book id from opf file is :" + uid);
            }
        } catch (Exception ex) {
            log.error("error occurred in parsing opf file, error:" + ex.getMessage(), ex);
        }
        return uid;
    }


    /**
     * Parses the OPF file and passes its identifier to isAudioMagazine; any parse or read failure
     * is logged and gives false.
     */
    public static boolean isBookAMagazine(File originalFile) {
        boolean isMagazine = false;
        try {
            OpfFileParser opfFileParser = new OpfFileParser();
            OpfFile opdfFile;
            try (FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(originalFile), originalFile)) {
                opdfFile = opfFileParser.parse(fileInputStream);
            }
            if (opdfFile != null) {
                String bookId = opdfFile.getIdentifier();
                isMagazine = isAudioMagazine(bookId);
            }
        } catch (Exception ex) {
            log.error("error occurred in parsing opf file, error:" + ex.getMessage(), ex);
        }
        return isMagazine;
    }


    public static boolean isAudioMagazine(String identifier) {
        boolean isMagazine = false;
        try {
            if (identifier != null) {
                // Upper-casing with Locale.US makes the test ignore case, so "us-nls-dm0123" gives
                // true; a null identifier gives false.
                isMagazine = identifier.toUpperCase(Locale.US).contains("US-NLS-DM");
                log.debug("isAudioMagazine - " + isMagazine + ", for book identifier:" + identifier);
            }
        } catch (Exception ex) {
            log.error("error occurred in parsing opf file, error:" + ex.getMessage(), ex);
        }

        log.debug("isAudioMagazine:" + isMagazine);
        return isMagazine;
    }


    /**
     * Lists the book folder and returns the first entry whose name ends with ext ignoring case, or
     * null when the folder is missing or nothing matches. Which match comes first depends on
     * listFiles order, which is not sorted.
     */
    public static File findFile(String bookId, final String ext) {
        String path = getBookAbsolutePath(bookId);
        log.debug("finding opf file in directory " + path);
        File file = new File(path);
        // The filter matches suffixes, so ".opf" does not match "x.opf.en" or "x.bopf", which
        // keeps the plain and encrypted lookups apart.
        File[] files = file.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                if (name.endsWith(ext.toLowerCase())) {
                    return true;
                }
                return false;
            }

        });

        // listFiles returns null when the path is not a readable folder, which is handled like an
        // empty listing.
        if (files != null && files.length > 0) {
            file = files[0];
            log.debug("found the required file :" + file.getName());
            return file;
        } else {
            return null;
        }
    }


    /**
     * Same suffix search as the book-id version, but on a folder given directly; getABookPath uses
     * it through findBookFile.
     */
    public static File findFile(File path, final String ext) {
        File file = path;
        File[] files = file.listFiles(new FileFilter() {

            public boolean accept(File pathname) {
                String name = pathname.getName().toLowerCase();
                if (name.endsWith(ext.toLowerCase())) {
                    return true;
                }
                return false;
            }

        });

        if (files != null && files.length > 0) {
            file = files[0];
            log.debug("found the required file :" + file.getName());
            return file;
        } else {
            return null;
        }
    }


    /**
     * A file, such as a zip, is returned as it is. For a folder, the first book file found in it
     * or in its sub-folders is returned: an OPF, else a BRF, else a SMIL file. Null when there is
     * none.
     */
    public static String getABookPath(String path) {
        File file = new File(path);
        // A non-folder path is returned only when it exists, so a missing zip path gives null.
        if (!file.isDirectory()) {
            return file.exists() ? path : null;
        }
        // Each extension is searched across the whole tree before the next is tried, so an OPF
        // anywhere wins over a BRF in the top folder.
        for (String ext : new String[]{".opf", ".brf", ".smil"}) {
            File found = findBookFile(file, ext);
            if (found != null) {
                return found.getPath();
            }
        }
        return null;
    }

    /**
     * Depth-first: the folder's own files are checked first, then each sub-folder in sorted path
     * order, returning the first match. Example: with a/x.opf and b/y.opf and none on top, a/x.opf
     * is found.
     */
    private static File findBookFile(File folder, String ext) {
        File found = findFile(folder, ext);
        if (found != null) {
            return found;
        }
        File[] files = folder.listFiles();
        if (files != null) {
            // Sorting makes the sub-folder visit order repeatable, since listFiles gives no fixed
            // order.
            java.util.Arrays.sort(files);
            for (File sub : files) {
                if (sub.isDirectory() && (found = findBookFile(sub, ext)) != null) {
                    return found;
                }
            }
        }
        return null;
    }


    /**
     * Converts a clock value to milliseconds, first removing an "npt=" prefix. Example:
     * "npt=0:01:05.2" goes to HHMMSSToMS and gives 65200, while "3.5s" goes to SSToMS and gives
     * 3500. Null gives 0.
     */
    public static int convertToMS(String convertTimeString) {
        int time = 0;
        if (convertTimeString == null) {
            return 0;
        }
        if (convertTimeString.startsWith("npt=")) {
            convertTimeString = convertTimeString.substring("npt=".length());
        }
        try {
            // Any "s" after the first character selects the seconds format; a string with no "s"
            // is treated as a clock value.
            int index = convertTimeString.indexOf("s");
            if (index > 0) {
                time = SSToMS(convertTimeString);
            } else {
                time = HHMMSSToMS(convertTimeString);
            }
        } catch (Exception ex) {
            log.error("unable to converttoMS:input-" + convertTimeString, ex);
        }

        return time;
    }

    /**
     * "12.345s" gives 12 * 1000 + 345 = 12345, and "12s" gives 12000. The digits after the dot are
     * a decimal fraction of a second, so "12.5s" gives 12500; digits past the third are dropped.
     */
    public static int SSToMS(String convertTimeString) {
        int time = 0;

        // Without an "s", the whole string is read as seconds, so "7.25" gives 7250.
        int index = convertTimeString.indexOf("s");
        String tempStr = null;
        if (index > 0) {
            tempStr = convertTimeString.substring(0, index);
        } else {
            tempStr = convertTimeString;
        }
        try {
            String strArr[] = tempStr.split("\\.");
            int arrSize = strArr.length;
            // A non-numeric part makes parseInt throw; the catch logs it and the result stays 0.
            int sVal = Integer.parseInt(strArr[0]);
            int msVal = 0;
            if (arrSize > 1) {
                msVal = Integer.parseInt((strArr[1] + "00").substring(0, 3));
            }

            // A negative field leaves the result at 0, so "-3.5s" gives 0; the int product also
            // wraps for values above 2147483 seconds.
            if (sVal >= 0 && msVal >= 0) {
                time = time + (sVal * 1000 + msVal);
            }
        } catch (Exception ex) {
            log.error("Error occurred while converting to MS, error:" + ex.getMessage(), ex);
        }

        return time;
    }

    /**
     * Three fields are H:M:S and two are M:S; any other count is logged and returns 0. Example:
     * "1:02:03.500" gives (3600 + 120 + 3) * 1000 + 500 = 3723500, and "02:03" gives 123000. A
     * fraction is a decimal part of a second, as in SSToMS.
     */
    public static int HHMMSSToMS(String tempStr) {
        int time = 0;
        // A single number with no colon gives one field and falls into the unknown-format branch,
        // so "45" gives 0 here.
        String strArr[] = tempStr.split(":");
        int arrSize = strArr.length;
        if (arrSize == 3) {
            try {
                int hVal = Integer.parseInt(strArr[0]);
                int mVal = Integer.parseInt(strArr[1]);
                String mssArr[] = strArr[2].split("\\.");
                int sVal = Integer.parseInt(mssArr[0]);
                int msVal = 0;
                if (mssArr.length >= 2) {
                    msVal = Integer.parseInt((mssArr[1] + "00").substring(0, 3));
                }
                // Any negative field leaves the result 0 rather than a negative time.
                if (hVal >= 0 && mVal >= 0 && sVal >= 0 && msVal >= 0) {
                    time = time + ((hVal * 3600 + mVal * 60 + sVal) * 1000 + msVal);
                }
            } catch (Exception ex) {
                log.error("HHMMSSToMS: Error occurred while converting <" + tempStr + "> to MS, error:" + ex.getMessage(), ex);
            }

        } else if (strArr.length == 2) {
            try {
                int mVal = Integer.parseInt(strArr[0]);
                String msarr[] = strArr[1].split("\\.");
                int sVal = Integer.parseInt(msarr[0]);
                int msVal = 0;
                if (msarr.length >= 2) {
                    msVal = Integer.parseInt((msarr[1] + "00").substring(0, 3));
                }
                if (mVal >= 0 && sVal >= 0 && msVal >= 0) {
                    time = time + ((mVal * 60 + sVal) * 1000 + msVal);
                }
            } catch (Exception ex) {
                log.error("HHMMSSToMS: Error occurred while converting <" + tempStr + "> to MS, error:" + ex.getMessage(), ex);
            }
        } else {
            log.error("HHMMSSToMS: Error occurred while converting <" + tempStr + "> to MS, unknown format");
        }
        return time;
    }

    /**
     * Formats milliseconds as zero-padded hours, minutes and seconds, dropping leftover
     * milliseconds. Hours are not wrapped at 24, so 90000000 gives "25:00:00" and 3723500 gives
     * "01:02:03".
     */
    public static String MSToHHMMSS(long millis) {

        String formattedTime = null;

        try {

            // Each lower field subtracts the whole units already counted in the field above, which
            // keeps minutes and seconds within 0 to 59.
            formattedTime = String.format(Locale.US, "%02d:%02d:%02d",

                    TimeUnit.MILLISECONDS.toHours(millis),

                    TimeUnit.MILLISECONDS.toMinutes(millis) -

                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),

                    TimeUnit.MILLISECONDS.toSeconds(millis) -

                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        } catch (Exception ex) {
            log.error("Error occurred while converting from MS, error:" + ex.getMessage(), ex);
        }
        return formattedTime;

    }


    /**
     * Builds spoken-style text, leaving the hours part out under one hour. Example: 125000 gives
     * "2 minutes 5 seconds" and 3723500 gives "1 hours 2 minutes 3 seconds".
     */
    public static String MSToTimeString(long millis) {

        String formattedTime = null;

            try {
                if (TimeUnit.MILLISECONDS.toHours(millis) > 0) {
                    formattedTime = String.format(Locale.US, "%d hours %d minutes %d seconds",
                            TimeUnit.MILLISECONDS.toHours(millis),
                            TimeUnit.MILLISECONDS.toMinutes(millis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                } else {
                    // With zero hours the subtracted term is 0, so the minutes shown are the total
                    // minutes.
                    formattedTime = String.format(Locale.US, "%d minutes %d seconds",
                            TimeUnit.MILLISECONDS.toMinutes(millis) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                            TimeUnit.MILLISECONDS.toSeconds(millis) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
                }
            } catch (Exception ex) {
                log.error("Error occurred while converting from MS, error:" + ex.getMessage(), ex);
            }
            return formattedTime;

    }


    /**
     * Unlike folderExistsAtPath, does not need the folder to be readable; a null path is caught
     * and gives false.
     */
    public static boolean isFolderExists(String rootFolderPath) {
        try {
            File imgRoot = new File(rootFolderPath);
            if (imgRoot != null && imgRoot.isDirectory()) {
                return true;
            }
        } catch (Exception ex) {
            log.error("unable to check if folder exists ", ex);
        }
        return false;
    }


    /**
     * Counts entries in the zip's central directory, directory entries included, or returns -1
     * when the file cannot be opened as a zip.
     */
    public static int numberOfFilesInZip(String path) {

        int zipSize = -1;

        try {
            ZipFile zipFile = new ZipFile(path);
            zipSize = zipFile.size();

            zipFile.close();


        } catch (Exception ex) {


            log.error("Error occurred while measuring the number of files in zip.", ex);
            zipSize = -1;

        }
        return zipSize;
    }






    /**
     * Extracts with entry paths kept and no progress broadcasts, because the download record is
     * null.
     */
    public static boolean unzipFile(String directory, String zipfile) {
        return unzipFile(directory, zipfile, null);
    }

    /**
     * Extracts directory/zipfile into a sibling folder named after the zip without its last four
     * characters, then deletes the zip. Example: "DB123.zip" goes into directory/DB123. Returns
     * true only when the number of extracted entries equals the zip's entry count.
     */
    public static boolean unzipFile(String directory, String zipfile, Bookdownload bookdownload) {
        log.debug("unzipping the file.. " + zipfile);
        // The zip name is joined to directory, so zipfile must be a bare name and not a path.
        String source = directory + File.separator + zipfile;

        int BUFFER = 4096;
        ZipInputStream zin = null;
        BufferedOutputStream out = null;
        boolean success = false;


        try {
            // resolves the app storage root before extracting
            getAppExternalStorageRoot();
            // A name shorter than four characters makes substring throw, which the general catch
            // turns into false.
            String zipFolderName = zipfile.substring(0, (zipfile.length() - 4));
            log.debug("src zip file name:" + source + ", zipFolderName:" + zipFolderName);
            File destFolder = new File(directory + File.separator + zipFolderName);

            String destFolderPath = destFolder.getPath();
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            } else {
                log.debug("folder already exists: " + destFolderPath);
            }

            String entry;
            // Streaming with ZipInputStream reads local headers in file order; unzipFile2 is the
            // fallback that reads the central directory instead.
            FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(source), source);
            zin = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze = null;
            int count = 0;
            int unknowSize = 0;
            int percentComplete = 0;

            while ((ze = zin.getNextEntry()) != null) {
                long size = ze.getSize();
                // Both sizes unknown ends the loop at once; the count check below then sends the
                // zip to unzipFile2 when fewer entries were extracted than the zip holds.
                if (size == -1 && ze.getCompressedSize() == -1) {
                    unknowSize = 1;
                    break;
                }
                count++;
                percentComplete++;
                // With a download record, a progress broadcast goes out after every second entry;
                // the counter then restarts at 0.
                if (bookdownload != null && percentComplete >= 2) {
                    sendDownloadProgress(bookdownload.getBookID(), CustomApplication.getContext().getString(R.string.Unzip_is_in_progress_));
                    percentComplete = 0;
                }

                entry = ze.getName();
                if (bookdownload != null) {
                    // Entry paths are flattened for downloads: "DB123/book.opf" becomes
                    // "/book.opf", which new File joins as destFolder/book.opf.
                    int lastIndex = entry.lastIndexOf("/");
                    if (lastIndex != -1) {
                        entry = entry.substring(lastIndex);
                    }
                }
                File file = new File(destFolderPath, entry);



                // Canonical paths resolve "..", so an entry such as "../x" ends up outside
                // destFolder and is refused; the SecurityException reaches the general catch,
                // which returns false and keeps the zip.
                String canonicalPath = file.getCanonicalPath();
                // The separator added to both sides keeps a sibling such as DB123x from passing as
                // inside DB123.
                if (!(canonicalPath + File.separator).startsWith(destFolder.getCanonicalPath() + File.separator)) {
                    log.debug("unzip destination path is incorrect. "+canonicalPath );
                    throw new SecurityException("Zip path traversal attack?");
                }

                log.info("Extracting the file: " + canonicalPath);
                // Directory entries were already counted above, matching numberOfFilesInZip, which
                // counts them too.
                if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parentFolder = file.getParentFile();
                if (parentFolder != null && !parentFolder.exists()) {
                    parentFolder.mkdirs();
                }
                // An existing file is deleted first; when it cannot be deleted the entry is
                // skipped, though it was already counted.
                boolean deleteFile = file.exists();
                if (deleteFile) {
                    log.debug("file already exists, so delete this file, so new file can be overwritten.");
                    boolean isFileDeleted = file.delete();
                    if (!isFileDeleted) {
                        log.debug("unable to delete the file, skip this file and continue with next file.");
                        continue;
                    } else {
                        log.debug("file got deleted successfully.");
                    }
                }
                log.debug(">> zipEntry is a file.. " + ze.getName() + ", size is:" + ze.getSize());
                byte[] buffer = new byte[BUFFER];
                // A new output stream is opened for each entry and closed in the finally below,
                // while zin stays open for the next entry.
                FileOutputStream fos = new FileOutputStream(file);
                out = new BufferedOutputStream(SentryFileOutputStream.Factory.create(fos, file), BUFFER);

                try {
                    int readNumOfBytes;
                    while ((readNumOfBytes = zin.read(buffer, 0, BUFFER)) != -1) {
                        out.write(buffer, 0, readNumOfBytes);
                    }
                    log.info("successfull extracted file " + ze.getName());
                } finally {
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception ex) {
                        log.error("Unable to close the zip stream " + ex.getMessage(), ex);
                    }
                }
            }
            // Opens the zip again with ZipFile to get the central-directory count that the
            // extracted count is checked against.
            int actualFilesInZipSize = numberOfFilesInZip(source);
            if (unknowSize != 0 && actualFilesInZipSize != count) {
                return unzipFile2(directory, zipfile, bookdownload);
            } else {
                log.info("actualFilesInZipSize:" + actualFilesInZipSize + ", extractedFilesInZipSize:" + count);
                // The zip is deleted before the counts are compared, so it is gone even when the
                // result is false.
                deleteFile(directory, zipfile);
                if (actualFilesInZipSize != count) {
                    log.warn("number of files in zip not matching with extracted files.");
                    success = false;
                } else {
                    log.debug("successfully unzipped the file.");
                    success = true;
                }
            }

        } catch (ZipException e) {
            // A ZipException from the stream reader, for example on entries it cannot read,
            // retries the whole extraction through unzipFile2, whose result is returned.
            return unzipFile2(directory, zipfile, bookdownload);
        } catch (FileNotFoundException e) {
            log.error("File not found, unable to extract the zip, error:" + e.getMessage(), e);
            success = false;
        } catch (Exception ex) {
            log.error("Error occurred while unzipping the file, error:" + ex.getMessage(), ex);
            success = false;
        } finally {
            // Closes the stream on every path; errors while closing are ignored.
            if (zin != null) {
                try {
                    zin.closeEntry();
                    zin.close();
                } catch (Exception ex) {
                }
            }

        }
        log.debug("<<< returning from the method:" + success);
        return success;
    }

    /**
     * Extracts like unzipFile but reads entries through ZipFile's central directory, so entry
     * sizes are known and no streaming fallback is needed. The same naming, flattening, path
     * check, overwrite rule and count check apply, and the zip is deleted once the loop completes.
     */
    public static boolean unzipFile2(String folderName, String zipName, Bookdownload bookdownload) {
        log.debug("unzipping the file (2).. " + zipName);
        String fileName = folderName + File.separator + zipName;
        ZipFile zipFile = null;

        String destinationDir = null;
        File destDir = null;

        int BUFFER = 4096;
        InputStream is = null;
        BufferedOutputStream out = null;
        boolean success = false;

        try {
            // Same four-character trim as unzipFile: "DB123.zip" extracts into folderName/DB123.
            String zipFolderName = zipName.substring(0, (zipName.length() - 4));
            log.debug("src zip file name:" + fileName + ", zipFolderName:" + zipFolderName);
            destDir = new File(folderName + File.separator + zipFolderName);

            destinationDir = destDir.getPath();
            if (!destDir.exists()) {
                destDir.mkdirs();
            }

            zipFile = new ZipFile(fileName);

            int count = 0;
            int percentComplete = 0;
            // Entries come from the central directory, so count ends equal to the zip's size
            // unless an exception stops the loop.
            for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                count++;
                percentComplete++;
                if (bookdownload != null && percentComplete >= 2) {
                    sendDownloadProgress(bookdownload.getBookID(), CustomApplication.getContext().getString(R.string.Unzip_is_in_progress_));
                    percentComplete = 0;
                }
                String entry_name = entry.getName();

                if (bookdownload != null) {
                    int lastIndex = entry_name.lastIndexOf("/");
                    if (lastIndex != -1) {
                        entry_name = entry_name.substring(lastIndex);
                    }
                }

                File file = new File(destinationDir, entry_name);


                // Same canonical containment check as in unzipFile; a refused entry ends the
                // extraction with false and the zip is not deleted.
                String canonicalPath = file.getCanonicalPath();
                if (!(canonicalPath + File.separator).startsWith(destDir.getCanonicalPath() + File.separator)) {
                    log.debug("unzip destination path is incorrect. "+canonicalPath );
                    throw new SecurityException("Zip path traversal attack?");
                }

                log.info("Extracting the file: " + canonicalPath);
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                File parentFolder = file.getParentFile();
                if (parentFolder != null && !parentFolder.exists()) {
                    parentFolder.mkdirs();
                }
                boolean isFileDeleted = false;
                boolean deleteFile = file.exists();
                if (deleteFile) {
                    log.debug("file already exists, so delete this file, so new file can be overwritten.");
                    isFileDeleted = file.delete();
                    if (!isFileDeleted) {
                        log.debug("unable to delete the file, skip this file and continue with next file.");
                        continue;
                    } else {
                        log.debug("file got deleted successfully.");
                    }
                }


                log.debug(">> zipEntry is a file.. " + entry.getName() + ", size is:" + entry.getSize());
                byte[] buffer = new byte[BUFFER];

                is = zipFile.getInputStream(entry);
                // Each entry gets its own input stream from the ZipFile; both it and the output
                // are closed in the finally below.
                out = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(file), file), BUFFER);

                try {
                    int readNumOfBytes;

                    while ((readNumOfBytes = is.read(buffer, 0, BUFFER)) != -1) {
                        out.write(buffer, 0, readNumOfBytes);
                    }

                    log.info("successfull extracted file " + entry.getName());
                } finally {
                    try {
                        out.flush();
                        out.close();
                        is.close();
                    } catch (Exception ex) {
                        log.error("Unable to close the zip stream " + ex.getMessage(), ex);
                    }
                }

            }
            // Compared with count, which includes skipped entries, since count is incremented
            // before any skip.
            int actualFilesInZipSize = numberOfFilesInZip(fileName);
            log.info("actualFilesInZipSize:" + actualFilesInZipSize + ", extractedFilesInZipSize:" + count);
            deleteFile(folderName, zipName);
            if (actualFilesInZipSize != count) {
                log.warn("number of files in zip not matching with extracted files.");
                success = false;
            } else {
                log.debug("successfully unzipped the file.");
                success = true;
            }

        } catch (FileNotFoundException e) {
            log.error("File not found, unable to extract the zip, error:" + e.getMessage(), e);
            success = false;
        } catch (Exception ex) {
            log.error("Error occurred while unzipping the file, error:" + ex.getMessage(), ex);
            success = false;
        } finally {
            if (zipFile != null) {

                try {
                    zipFile.close();
                } catch (Exception ex) {
                }
            }

        }
        log.debug("<<< returning from the method:" + success);
        return success;
    }

    /**
     * Sends a local broadcast with action download-progress-update-broadcasted-message and the
     * extras bookid and status, reaching only receivers registered with LocalBroadcastManager in
     * this process.
     */
    private static void sendDownloadProgress(String bookId, String message) {
        Intent intent = new Intent("download-progress-update-broadcasted-message");

        intent.putExtra("bookid", bookId);
        intent.putExtra("status", "" + message);
        LocalBroadcastManager.getInstance(CustomApplication.getContext()).sendBroadcast(intent);
    }


    /**
     * Streams the zip and returns info for the first non-folder entry whose name ends with ext,
     * ignoring case, or null when none matches or reading fails.
     */
    public static ZipFilBookInfo findFileInZip(String path, String ext) {
        log.debug("Searching zipped file.. " + path);
        String source = path;
        ZipInputStream zin = null;
        FileInputStream fis = null;
        boolean isBook = true;
        ZipFilBookInfo result = null;
        try {
            fis = SentryFileInputStream.Factory.create(new FileInputStream(source), source);
            zin = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                if (!entry.isDirectory()) {

                    String name = entry.getName();
                    // Entries are checked in stored order, and the method returns at the first
                    // match.
                    if (name.toLowerCase().endsWith(ext.toLowerCase())) {
                        result = new ZipFilBookInfo();
                        // For an OPF entry, the entry is read into memory and parsed; the
                        // identifier becomes bookId, and isBook is false when isAudioMagazine
                        // accepts it.
                        if (name.toLowerCase().endsWith("opf")) {
                            int BUFFER = 4096;
                            byte[] buffer = new byte[BUFFER];

                            int readNumOfBytes;

                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this loop copies only the OPF entry.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            while ((readNumOfBytes = zin.read(buffer, 0, BUFFER)) != -1) {
                                baos.write(buffer, 0, readNumOfBytes);
                            }
                            baos.close();
                            InputStream bis = new ByteArrayInputStream(baos.toByteArray());

                            OpfFileParser opfFileParser = new OpfFileParser();
                            OpfFile opdfFile = opfFileParser.parse(bis);
                            String uid = opdfFile.getIdentifier();
                            if (isAudioMagazine(uid)) {
                                isBook = false;
                            }

                            zin.closeEntry();
                            result.bookId = uid;
                            result.isBook = isBook;
                        } else {
                            zin.closeEntry();
                            // For any other extension, bookId holds the entry's full name inside
                            // the zip, folders included, and isBook keeps its default true.
                            result.bookId = name;
                        }
                        // The finally block still runs after this return and closes both streams.
                        return result;
                    }
                    zin.closeEntry();
                }
            }
        } catch (FileNotFoundException e) {
            log.error("File not found, unable to extract the zip, error:" + e.getMessage(), e);

        } catch (Exception ex) {
            log.error("Error occurred while unzipping the file, error:" + ex.getMessage(), ex);
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception e1) {
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ex) {

                }
            }

        }
        return null;
    }

    /**
     * Result of findFileInZip: the OPF identifier or the matched entry name, and whether the
     * content counts as a book rather than a magazine.
     */
    public static class ZipFilBookInfo {
        public String bookId = null;
        public boolean isBook = true;
    }



    /**
     * Copies the file at srcDir to <root>/<srcFileName> and then extracts it under the root, where
     * unzipFile deletes the copied zip; the result of the extraction is not returned.
     */
    public static void copyUnzipDelete(String srcDir, String destDir, String srcFileName, String rootDir) throws IOException {
        AppUtils.copyFileOrDirectory(srcDir, null, srcFileName, null);
        AppUtils.unzipFile(getAppExternalStorageRoot(), srcFileName);
    }


    /**
     * Deletes one file, or an empty folder, at path/fileName; a failed delete is only logged.
     */
    public static void deleteFile(String path, String fileName) {

        try {
            File file = new File(path + File.separator + fileName);
            if (file.delete()) {
                log.debug("file " + fileName + " got deleted successfully!!");
            } else {
                log.debug("file " + fileName + " was failed to delete.");
            }
        } catch (Exception ex) {
            log.error("failed to delete the zip file." + ex.getMessage(), ex);
        }

    }


    /**
     * Deletes a folder tree bottom-up and returns the result of deleting the top folder; failures
     * inside nested folders are only logged. A missing path counts as deleted and returns true.
     */
    public boolean deleteDirectory(File path) {
        if (path.exists()) {
            boolean status = false;
            log.debug("file exists.");
            // Write permission is checked on this folder only, and each nested folder repeats the
            // check in its own call.
            if (path.canWrite()) {
                log.debug("file is writable..");
                File[] files = path.listFiles();
                // A null listing returns true without deleting the folder itself.
                if (files == null) {
                    return true;
                }
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        // The nested result is not used; a sub-folder that stays behind makes the
                        // final delete of this folder fail instead.
                        deleteDirectory(files[i]);
                    } else {
                        log.debug("files[i].getName():" + files[i].getName());
                        log.debug("files[i].canExecute():" + files[i].canExecute());
                        log.debug("files[i].canWrite():" + files[i].canWrite());
                        log.debug("files[i].canRead():" + files[i].canRead());

                        status = files[i].delete();
                        log.debug("delete status:" + status);

                        if (!status) {
                            log.debug("unable to delete file, " + files[i].getName());
                        }
                    }
                }
            } else {
                log.debug("don't have write permissions.");
                return false;
            }

            log.debug("now deleting top-most folder.." + path.getName());
            return path.delete();
        } else {
            log.debug("book path doesn't exist.");
            return true;
        }
    }


    /**
     * Builds the destination under the app root as
     * root[/destDirectory][/sourceDirectory][/sourceFile] and copies the source there, returning
     * the destination path. Example: ("/x/a.zip", null, "a.zip", null) copies to <root>/a.zip.
     */
    public static String copyFileOrDirectory(String sourceFilePath, String sourceDirectory, String sourceFile, String destDirectory) throws IOException {

        String destinationPath = getAppExternalStorageRoot();
        if (destDirectory != null && destDirectory.length() > 0) {
            destinationPath = destinationPath + File.separator + destDirectory;
        }
        createTargetDirectory(destinationPath);

        // sourceDirectory is skipped when it equals destDirectory, so the same folder name is not
        // nested twice.
        if (sourceDirectory != null && !sourceDirectory.equals(destDirectory)) {
            destinationPath = destinationPath + File.separator + sourceDirectory;
            createTargetDirectory(destinationPath);
        }

        if (sourceFile != null) {
            destinationPath = destinationPath + File.separator + sourceFile;
        }
        // The source is a single path; sourceDirectory and sourceFile only shape the destination
        // name.
        copyFileOrDirectory(new File(sourceFilePath), new File(destinationPath));
        return destinationPath;
    }


    /**
     * Uses mkdir, which creates one level only, so the parent folder must already exist.
     */
    public static void createTargetDirectory(String destinationPath) {
        File targetDir = new File(destinationPath);
        if (!targetDir.exists()) {
            targetDir.mkdir();
        }
    }

    /**
     * Copies a folder tree recursively, creating each target folder with mkdir; a file is copied
     * in 4096-byte chunks and an existing target file is overwritten.
     */
    private static void copyFileOrDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyFileOrDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
            }
        } else {
            InputStream in = SentryFileInputStream.Factory.create(new FileInputStream(sourceLocation), sourceLocation);
            try {
                // The output is opened after the input, and the nested finally blocks close it
                // before the input, even when a read or write fails.
                OutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(targetLocation), targetLocation);
                try {
                    byte[] buf = new byte[4096];

                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }



    private static boolean hasConnecion_Legacy(ConnectivityManager cm) {
        boolean foundConnection = false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                log.debug("hasConnection() wifi connected.");
                foundConnection = true;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
                log.debug("hasConnection() mobile connected.");
                foundConnection = true;
            }
        }
        return foundConnection;

    }

    /**
     * True when the active network has a cellular or Wi-Fi transport; it does not check whether
     * the network reaches the internet, which is what isConnectionReallyUsable adds.
     */
    private static boolean hasConnection_New(ConnectivityManager cm) {

        boolean foundConnection = false;
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                foundConnection = true;
            }
        }

        return foundConnection;
    }

    private static boolean isOnWifi_legacy(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the active network has a Wi-Fi transport, whether or not it is validated.
     */
    private static boolean isOnWifi_new(ConnectivityManager cm) {
        Network currentNetwork = cm.getActiveNetwork();
        if (currentNetwork != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(currentNetwork);
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        }

        return false;
    }

    private static boolean isOnMobile_legacy(ConnectivityManager cm) {
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && info.isConnected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the active network has a cellular transport, whether or not it is validated.
     */
    private static boolean isOnMobile_new(ConnectivityManager cm) {
        Network currentNetwork = cm.getActiveNetwork();
        if (currentNetwork != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(currentNetwork);
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        }

        return false;
    }

    /**
     * Transport check only, with no probe, so it returns quickly.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return hasConnection_New(cm);
    }

    /**
     * Transport check followed, only when it passes, by a probe through
     * VerifyConnectionServiceTask that may take up to 27000 ms.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean confirmedConnection = hasConnection_New(cm);
        if (confirmedConnection) {
            log.debug("hasConnection()  checking if the connection is really usable.");
            confirmedConnection = isConnectionReallyUsable(context);
        }
        return confirmedConnection;
    }

    /**
     * Runs the probe with a 27000 ms limit; interruption, a failed run, a timeout or any other
     * exception is logged and gives false.
     */
    public static boolean isConnectionReallyUsable(Context context) {
        boolean usuable = false;
        try {
            VerifyConnectionServiceTask task = new VerifyConnectionServiceTask(context);
            usuable = task.executeGet(27000L, TimeUnit.MILLISECONDS);
            log.debug("isConnectionReallyUsable:" + usuable);
        } catch (InterruptedException e) {
            log.error("InterruptedException: isConnectionReallyUsable() - ", e);
        } catch (ExecutionException e) {
            log.error("ExecutionException: isConnectionReallyUsable() - ", e);
        } catch (TimeoutException e) {
            log.error("TimeoutException: isConnectionReallyUsable() - ", e);
        } catch (Exception e) {
            log.error("Exception: isConnectionReallyUsable() - ", e);
        }

        return usuable;
    }

    /**
     * Reads the "network" preference, false when unset.
     */
    public static Boolean allowCellNetwork(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("network", false);
    }

    /**
     * Wi-Fi transport check followed by the probe, so a Wi-Fi network that cannot reach the server
     * gives false.
     */
    public static Boolean isOnWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean onWifi = isOnWifi_new(cm);
        if (onWifi) {
            log.debug("isOnWifi() check if the connection is really usable.");
            onWifi = isConnectionReallyUsable(context);
        }
        return onWifi;
    }

    /**
     * Wi-Fi transport check alone, for callers that cannot wait for the probe.
     */
    public static Boolean isOnWifiWithoutReconnectionCheck(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean onWifi = isOnWifi_new(cm);

		return onWifi;
	}

    /**
     * Cellular transport check followed by the probe, like isOnWifi.
     */
    public static Boolean isOnCellular(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean onMobile = isOnMobile_new(cm);

        if (onMobile) {
            onMobile = isConnectionReallyUsable(context);
        }

        return onMobile;
    }

    /**
     * Reads ANDROID_ID through the application context and, when it is null or empty, through
     * getAndroidId, which falls back to "unknown".
     */
    private static String getDeviceID(Context context) {

        String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        log.debug("*** deviceId :" + deviceId);

        // The fallback reads the same setting again, so in practice it mostly supplies the
        // "unknown" default.
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = getAndroidId(context);
            log.debug("Telephony Manager device id is empty, so got it from android-id:" + deviceId);
        }
        log.debug("*** final device id:" + deviceId);
        return deviceId;
    }



    /**
     * Any exception while reading and any null or empty value give "unknown", so callers never get
     * null.
     */
    private static String getAndroidId(Context context) {
        String android_id = "";
        try {
            android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            log.error("unable to read android id.", ex);
            android_id = "";
        }
        if (android_id == null || android_id.length() == 0) {
            android_id = "unknown";
        }

        log.debug("android_id:" + android_id);
        return android_id;
    }

    /**
     * Looks up the raw URL in string resources and fills in its tokens.
     */
    public static Uri getBARDUrl(Context context, int intResourceId) {
        String rawUrl = context.getString(intResourceId);
        return getBARDUrl(context, rawUrl);
    }

    public static Uri getBARDUrl(Context context, String rawUrl) {
        String newUrl = getBARDUrlString(context, rawUrl);
        return Uri.parse(newUrl);
    }

    /**
     * Replaces each device-id and sequence token in rawUrl. Example:
     * "id=[DEVICE_ID]&seq=[SEQ_NUMBER]" becomes "id=Aabcdefghijklmno&seq=0043".
     */
    public static String getBARDUrlString(Context context, String rawUrl) {
        String deviceId = getDeviceIDForLogging(context);
        // A sequence number is used up on every call, even when rawUrl has no sequence token.
        String seqNumber = getNewSeqNumber(context);

        String newUrl = rawUrl.replace(URL_TOKEN_DEVICE_ID, deviceId);
        newUrl = newUrl.replace(URL_TOKEN_SEQ_NUMBER, seqNumber);

        log.debug("rawUrl:" + rawUrl);
        log.debug("newUrl:" + newUrl);
        return newUrl;
    }

    /**
     * Prefixes "A", caps the length at 20 and then drops the last character, so the result has at
     * most 19 characters. Example: a 16-character id "abcdefghijklmnop" gives "Aabcdefghijklmno",
     * and "unknown" gives "Aunknow".
     */
    public static String getDeviceIDForLogging(Context context) {
        String deviceId = getDeviceID(context);
        deviceId = "A" + deviceId;
        int length = deviceId.length();
        if (length > 20) {
            length = 20;
        }
        log.debug("length:" + length);
        String deviceIdForLogging = deviceId.substring(0, (length - 1));
        log.debug("final device id for app logging:" + deviceIdForLogging);
        return deviceIdForLogging;
    }

    /**
     * Increments the stored counter, wraps it from 9999 back to 1, commits it and returns it as
     * four digits. Example: stored 42 gives "0043" and stored 9999 gives "0001".
     */
    public static String getNewSeqNumber(Context context) {

        int seqNumber = 0;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            seqNumber = sharedPreferences.getInt(BARD_API_REQUEST_SEQ_NO, 0);
            ++seqNumber;
            // 0 is never produced after a wrap, so a stored value of 0 only means the counter was
            // never used.
            if (seqNumber > 9999) {
                seqNumber = 1;
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(BARD_API_REQUEST_SEQ_NO, seqNumber);
            editor.commit();
        }

        // Null preferences leave seqNumber at 0, which formats as "0000".
        String seq = String.format("%04d", seqNumber);
        log.debug("new seq number:" + seq);
        return seq;
    }


    /**
     * Compares the request with the bytes free on the volume holding the app root; the comparison
     * is strict, so a request equal to the free space gives false.
     */
    public static Boolean isEnoughSpace(long requestedSpace) {
        double availableSpace = 0;
        StatFs stat = new StatFs(getAppExternalStorageRoot());
        availableSpace = getAvailSise_new(stat);

        log.debug("Space available: " + availableSpace + ". Space requested: " + (double) requestedSpace);

        return (requestedSpace < availableSpace);
    }

    private static double getAvailSise_legacy(StatFs stat) {

        return (double) stat.getAvailableBlocks()
                * (double) stat.getBlockSize();
    }

    /**
     * Available blocks times block size, using the long variants so large volumes do not overflow
     * int.
     */
    private static double getAvailSise_new(StatFs stat) {
        return (double) stat.getAvailableBlocksLong()
                * (double) stat.getBlockSizeLong();
    }

    /**
     * Sums the lengths of all files below the path recursively; folders themselves add nothing.
     */
    public static long getFolderTotalSize(String path) {
        File dir = new File(path);
        return getFolderTotalSize(dir);
    }

    private static long getFolderTotalSize(File dir) {

        long size = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                size += file.length();
            } else
                size += getFolderTotalSize(file);
        }
        return size;
    }



    /**
     * Resolves the string resource and shows it with showTheAlert; without an activity the message
     * is only logged.
     */
    public static void showAlertMessage(Activity ownerActivity, int stringResourceId) {
        if (ownerActivity == null) {
            log.debug("Cannot log this message as no current Activity known: " + stringResourceId);
        } else {
            String text = ownerActivity.getString(stringResourceId);
            showTheAlert(ownerActivity, text);
        }
    }

    public static void showTheAlert(Activity ownerActivity, String text) {
        showTheAlert(ownerActivity, text, false);
    }

    /**
     * Shows text in a dialog with an OK button, on this or another activity. If building or
     * showing fails, the work is posted to the UI thread; any other failure retries once with the
     * prior activity and then falls back to a toast.
     */
    private static void showTheAlert(Activity ownerActivity, String text, boolean isRetry) {
        log.debug("trying to show message: " + text);
        try {
            // A null activity shows nothing; an activity without a window gets a toast in place of
            // a dialog.
            if (ownerActivity == null || ownerActivity.getWindow() == null) {
                if (ownerActivity != null) {
                    showPopupMessage(ownerActivity, null, text, true);
                }
            } else {

                // An inactive window on the current activity means that activity is going away, so
                // it is dropped from AppData and the new current activity shows the dialog.
                if (!ownerActivity.getWindow().isActive()) {
                    if (AppData.getCurrentActivity() == ownerActivity) {
                        AppData.removeActivity(ownerActivity);
                        ownerActivity = AppData.getCurrentActivity();
                    }
                }

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
                    builder.setMessage(text);

                    builder.setPositiveButton(ownerActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing downloadMessage here lets the per-second message task show
                            // the next queued download message.
                            if (downloadMessage) {
                                downloadMessage = false;
                            }
                            dialog.cancel();
                        }
                    });
                    final AlertDialog alertDialog = builder.create();
                    // Moving focus to the OK button when the dialog appears puts keyboard and
                    // accessibility focus on the only action.
                    alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setFocusable(true);
                            button.setFocusableInTouchMode(true);
                            button.requestFocus();
                        }
                    });
                    alertDialog.show();

                } catch (Throwable t) {
                    log.debug("Can't alert from this window/Activity so try another. " + t.getMessage());
                    final Activity alertActivity = ownerActivity;
                    // Repeats the same dialog set-up on the activity's UI thread, for callers such
                    // as the scheduler thread where building or showing it fails.
                    ownerActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(alertActivity);
                            builder.setMessage(text);

                            builder.setPositiveButton(alertActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (downloadMessage) {
                                        downloadMessage = false;
                                    }
                                    dialog.cancel();
                                }
                            });
                            final AlertDialog alertDialog = builder.create();
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                    button.setFocusable(true);
                                    button.setFocusableInTouchMode(true);
                                    button.requestFocus();
                                }
                            });
                            alertDialog.show();
                        }
                    });

                }
            }
        } catch (Exception ex) {
            // isRetry limits the fallback to one retry with the prior activity, which stops
            // endless recursion.
            if (!isRetry) {
                log.debug("Activity provided was not valid. Show alert with prior Activity. " + ex.getMessage());
                showTheAlert(AppData.getPriorActivity(), text, true);
            } else {
                showPopupMessage(ownerActivity, null, text, true);
            }
        }
    }


    /**
     * Joins the two parts with no separator, so ("No book", "") shows "No book".
     */
    public static void showAlertMessage(Activity ownerActivity, String message1, String message2) {
        String alert = message1 + message2;
        showTheAlert(ownerActivity, alert);
    }


    /**
     * Shows the resource text with one Ok button whose click only cancels the dialog; nothing here
     * ends the activity.
     */
    public static void showAlertMessageAndExit(Activity ownerActivity, int messageResource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ownerActivity);
        String alert = ownerActivity.getString(messageResource);
        builder.setMessage(alert);


        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();

    }

    /**
     * Opens the asset whose name comes from the help_filename string; the caller closes the
     * stream, and a missing asset throws IOException.
     */
    public static InputStream getHelpScreenFile(Context context) throws Exception {
        AssetManager am = context.getResources().getAssets();
        String fileName = context.getString(R.string.help_filename);
        InputStream helpScreenfileStream = am.open(fileName);
        return helpScreenfileStream;
    }


    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            // getCurrentFocus can be null, and the resulting exception is caught and logged at
            // debug level.
            if (imm != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception ex) {
            log.debug("unable to hideSoftKeyboard, error:" + ex.getMessage());
        }
    }

    /**
     * Starts a new side-load task unless the static BookshelfSideLoadTask.isRunning flag is set;
     * failures are logged.
     */
    public static void startSideLoadingTask(Context context) {
        try {
            if (BookshelfSideLoadTask.isRunning) {
                log.debug("BookshelfSideLoadTask running, not executing another...");
                return;
            }
            log.debug("side load task is starting..");
            // The static app context is set before the task is created, so the task finds it when
            // it runs.
            BookshelfSideLoadTask.setAppContext(context);
            BookshelfSideLoadTask task = new BookshelfSideLoadTask();
            task.execute();
            log.debug("side load task started successfully.");
        } catch (Exception e) {
            log.error("Failed to start the side loading task, error:" + e.getMessage(), e);
        }
    }

    /**
     * Starts BookdownloadService only when the download store returns a next request for the
     * argument 0L; with no request nothing starts.
     */
    public static void startBookDownloadBackgroundService(Context context) {
        try {
            BookdownloadDao bookdownloadDao = new BookdownloadDao(context);
            Bookdownload bookdownload = bookdownloadDao.getNextBookdownload(0L);
            if (bookdownload != null) {
                log.debug("starting download book background service...");
                Intent dbIntent = new Intent(context, BookdownloadService.class);
                context.startService(dbIntent);
                log.debug("download book background service is started.");
            } else {
                log.debug("not starting download book background service, no requests");
            }
        } catch (IllegalStateException ex) {
            // startService throws IllegalStateException when Android does not allow a background
            // start; it is logged at debug, and the 30-second scheduler calls again later.
            log.debug("Failed to start the download background service, error:" + ex.getMessage());
        } catch (Exception ex) {
            log.error("Failed to start the download background service, error:" + ex.getMessage(), ex);
        }
    }


    /**
     * Polls every 30 seconds, starting after 1 second, using the current activity as context, and
     * also starts the per-second message task; calling it twice schedules both tasks twice.
     */
    public static void scheduleBookDownloadBackgroundService() {
        log.debug("scheduleBookDownloadBackgroundService()");
        Runnable task = new Runnable() {

            @Override
            public void run() {
                // The current activity can be null between screens, and
                // startBookDownloadBackgroundService catches what that causes.
                Activity context = AppData.getCurrentActivity();
                startBookDownloadBackgroundService(context);


            }
        };
        // A run of a fixed-rate task that throws ends all its later runs;
        // startBookDownloadBackgroundService catches Exception itself.
        scheduleBookDownloadServiceHandle = scheduler.scheduleAtFixedRate(task, 1, 30, TimeUnit.SECONDS);

        scheduleBookDownloadMessageBackgroundService();


    }

    private static ScheduledFuture<?> scheduleBookDownloadMessageServiceHandle = null;
    /**
     * True while a download-message alert is up: the message task sets it after showing one, and
     * the alert's OK button clears it.
     */
    private static boolean downloadMessage = false;

    /**
     * Every second, while no message alert is up and there is a current activity, takes one entry
     * from BookdownloadService's message queue, builds its text from the entry's type and shows
     * it.
     */
    public static void scheduleBookDownloadMessageBackgroundService() {
        log.debug("scheduleBookDownloadMessageBackgroundService()");
        Runnable task = new Runnable() {

            @Override
            public void run() {


                String messageType = null;
                // Blocks further messages until the user taps OK, so alerts never stack.
                if (downloadMessage) {
                    return;
                }
                Activity activity = AppData.getCurrentActivity();
                if (activity == null) {
                    return;
                }
                BookdownloadService.MessageQueue messageQueue = BookdownloadService.getMessageQueue();
                if (messageQueue != null) {
                    // TRYPE_SYSTEM uses the system-message heading and TRYPE_ERROR the download-failed
                    // heading. Any other type is shown as unknown, with its book id and code.
                    if (messageQueue.getType() == BookdownloadService.MessageQueue.TRYPE_SYSTEM) {
                        messageType = activity.getString(R.string.System_messageCrlfCrlf) + messageQueue.getMessage();
                    } else if (messageQueue.getType() == BookdownloadService.MessageQueue.TRYPE_ERROR) {
                        messageType = activity.getString(R.string.Download_failedCrlfCrlf) + messageQueue.getBookId() + "\n" + messageQueue.getMessage() + "\n" + activity.getString(R.string.code_) + messageQueue.getCode();
                    } else {
                        messageType = activity.getString(R.string.Unknown_typeCrlfCrlf) + messageQueue.getBookId() + "\n" + messageQueue.getMessage() + "\n" + activity.getString(R.string.code_) + messageQueue.getCode();
                    }
                    // Runs on the scheduler thread; showTheAlert posts the dialog to the UI thread
                    // when showing it here fails.
                    showTheAlert(activity, messageType);
                    downloadMessage = true;
                }
            }
        };
        // Starts after 1 second and repeats every second on the same single scheduler thread as
        // the download poll.
        scheduleBookDownloadMessageServiceHandle = scheduler.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
    }


    /**
     * Deletes a file, or a folder tree depth-first, removing folders through deleteDir. When a
     * folder still has entries after the recursive pass, it waits 2500 ms, retries a plain delete
     * of each original name, and then removes the folder.
     */
    public static void deleteFolder(File f) throws IOException {
        if (f.isDirectory()) {
            // An empty folder goes straight to deleteDir.
            if (f.list().length == 0) {
                deleteDir(f);
            } else {
                String files[] = f.list();

                for (String temp : files) {
                    File fileDelete = new File(f, temp);
                    deleteFolder(fileDelete);
                }
                // The listing is read again, because the recursive pass may have left entries it
                // could not delete.
                if (f.list().length == 0) {
                    deleteDir(f);
                } else {

                    log.debug("Error deleting files from folder. Need to force delete. ");
                    try {
                        // The pause blocks the calling thread for 2.5 seconds for each folder that
                        // needed a retry.
                        Thread.sleep(2500);
                    } catch (Exception ex) {
                    }
                    for (String temp : files) {
                        log.debug("Failed to delete:" + f.getAbsolutePath());
                        log.debug("Retrying");
                        File fileDelete = new File(f, temp);
                        boolean deleted = fileDelete.delete();
                        log.debug("File " + deleted
                                + " deleted : " + fileDelete.getAbsolutePath());
                    }
                    deleteDir(f);

                }
            }
        } else {
            boolean deleted = f.delete();
            log.debug("File " + deleted
                    + " deleted : " + f.getAbsolutePath());
        }
    }

    /**
     * Renames the folder to its path plus the current milliseconds and deletes it under that name;
     * if the original still exists because the rename failed, it is deleted directly. Example:
     * /x/DB1 becomes /x/DB11700000000000 before deletion.
     */
    private static void deleteDir(File f) {
        File renameDocument = new File(f.getAbsolutePath() + System.currentTimeMillis());

        boolean result = true;
        // Each result overwrites the last, so the logged value reports only the last step taken.
        result = f.renameTo(renameDocument);
        result = renameDocument.delete();
        if (f.exists()) {
            log.debug("Renaming failed so forcing delete.");
            result = f.delete();
        }
        log.debug("Directory +" + result
                + " deleted : " + f.getAbsolutePath());
    }

    /**
     * Deletes the book's zip and the files directly inside the book folder, then the folder
     * itself; a sub-folder goes to deleteFile, which removes it only when empty.
     */
    public static void deleteBookFiles(String bookId, String zipFileName) {

        try {
            String bookPath = null;
            // With content encryption on, the zip and book folder are under the storage folder
            // itself; otherwise they are under the app root.
            if(useContentsEncryption()){
                bookPath = getAppExternalStorageDownload() + java.io.File.separator + bookId;
                deleteFile(getAppExternalStorageDownload(), zipFileName);
            }
            else {
                bookPath = getAppExternalStorageRoot() + java.io.File.separator + bookId;
                deleteFile(getAppExternalStorageRoot(), zipFileName);
            }

            File bookPathFile = new File(bookPath);
            String files[] = bookPathFile.list();
            if (files != null) {
                int iLoop;
                for (iLoop = 0; iLoop < files.length; iLoop++) {
                    deleteFile(bookPath, files[iLoop]);
                }
            }
            // A folder that is still there after delete is logged as a failed clean-up; a missing
            // one is not.
            boolean bookFolderDeleted = bookPathFile.delete();
            if (!bookFolderDeleted && bookPathFile.exists()) {
                log.debug("Failure cleaning up partially downloaded book. Could not delete: " + bookPath);
            }
        } catch (Exception ex) {
            log.error("Unable to delete book files.");
        }
    }



    public static void disableNowReading(Menu menu) {
        MenuItem item = menu.findItem(R.id.now_reading);
        if (item != null) {
            PlayFragment.isRunning();
        }
    }

    /**
     * Gives callers the handle of the 30-second poll, for example to cancel it; null before
     * scheduling.
     */
    public static ScheduledFuture<?> getScheduleBookDownloadServiceHandle() {
        return scheduleBookDownloadServiceHandle;
    }


    /**
     * Writes each byte as upper-case hex without a leading zero, a space after each byte and two
     * after every eighth. Example: bytes 0x0A, 0xFF give "A FF ".
     */
    public static String hexdump(byte bytes[]) {
        StringBuffer sb = new StringBuffer(bytes.length *3);
        for(int iLoop = 0; iLoop < bytes.length; iLoop++)  {
            // Masking with 0xff turns a negative byte such as -1 into 255 before conversion,
            // giving "FF" rather than a sign-extended value.
            sb.append(Long.toHexString(bytes[iLoop] & 0x000000ff).toUpperCase(Locale.US));
            if((iLoop  % 8) == 7) {
                sb.append("  ");
            } else {
                sb.append(" ");
            }
        }
        return sb.toString();
    }


    /**
     * Trims the text and upper-cases its first character; null returns null, and empty or
     * all-blank text makes textArr[0] throw ArrayIndexOutOfBoundsException.
     */
    public static String convertFirstCharToUpperCase(String text){
        if (text == null) return null;
        text = text.trim();
        char [] textArr = text.toCharArray();
        textArr[0] = Character.toUpperCase(textArr[0]);
        return new String(textArr);
    }

    /**
     * Cached server name; loaded once from apiServer_value with "Production" as default, and
     * replaced by setApiServer until the process ends.
     */
    private static String API_SERVER = null;
    public static void setApiServer(String server) { API_SERVER = server; }

    /**
     * The test ignores case, while getApiServerUrl matches exactly, so "production" counts as
     * production here but gives a null URL there.
     */
    public static boolean isApiServerProduction(Context context) {
        if(API_SERVER == null) {
            API_SERVER = PreferenceConnector.readString(context, "apiServer_value", "Production");
        }
        if (API_SERVER.equalsIgnoreCase("Production")) return true;
        return false;
    }

    public static String getApiServer(Context context) {
        if(API_SERVER == null) {
            API_SERVER = PreferenceConnector.readString(context, "apiServer_value", "Production");
        }
        return API_SERVER;
    }

    /**
     * Maps each of six server names to its REST URL string resource; any other name returns null.
     */
    public static String getApiServerUrl(Context context) {
        String apiserver = getApiServer(context);
        if(apiserver.equals("Production")){
            return context.getString(R.string.nls_bard_rest_url_prod);
        }
        else if(apiserver.equals("Practice")){
            return context.getString(R.string.nls_bard_rest_url_practice);
        }
        else if(apiserver.equals("Staging")){
            return context.getString(R.string.nls_bard_rest_url_staging);
        }
        else if(apiserver.equals("Staging Practice")){
            return context.getString(R.string.nls_bard_rest_url_staging_practice);
        }
        else if(apiserver.equals("Test")){
            return context.getString(R.string.nls_bard_rest_url_test);
        }
        else if(apiserver.equals("Development")){
            return context.getString(R.string.nls_bard_rest_url_development);
        }
        return null;
    }

    /**
     * Same six names as getApiServerUrl, mapped to the search API URL resources; any other name
     * returns null.
     */
    public static String getSearchServiceApiUrl(Context context) {
        String apiserver = getApiServer(context);
        if(apiserver.equals("Production")){
            return context.getString(R.string.nls_bard_search_api_url_prod);
        }
        else if(apiserver.equals("Practice")){
            return context.getString(R.string.nls_bard_search_api_url_practice);
        }
        else if(apiserver.equals("Staging")){
            return context.getString(R.string.nls_bard_search_api_url_staging);
        }
        else if(apiserver.equals("Staging Practice")){
            return context.getString(R.string.nls_bard_search_api_url_staging_practice);
        }
        else if(apiserver.equals("Test")){
            return context.getString(R.string.nls_bard_search_api_url_test);
        }
        else if(apiserver.equals("Development")){
            return context.getString(R.string.nls_bard_search_api_url_development);
        }
        return null;
    }

    /**
     * Reads contrast_value with "Black & White" as default.
     */
    public static String getContrast(Context context) {
        String contrast = PreferenceConnector.readString(context, "contrast_value", "Black & White");
        return contrast;
    }


    /**
     * Same lookup and error handling as getPpfFile for the .bopf file, with
     * BOPF_FILE_NOT_FOUND_ERROR.
     */
    public static InputStream getBopfFile(String bookId) {
        if(useContentsEncryption()) {
            InputStream bopfInputStream = null;
            try {
                File file = findFile(bookId, ".bopf.en");
                if (file == null) {
                    throw new DTBRuntimeException(DTBErrorCode.BOPF_FILE_NOT_FOUND_ERROR);
                }

                byte[] buffer = DecryptBytes(file.getPath());
                bopfInputStream = new ByteArrayInputStream(buffer);
            } catch (Exception e) {
                throw new DTBRuntimeException(DTBErrorCode.BOPF_FILE_NOT_FOUND_ERROR);
            }

            return bopfInputStream;
        }

        InputStream bopfInputStream = null;
        try {
            File file = findFile(bookId, ".bopf");
            if (file == null) {
                throw new DTBRuntimeException(DTBErrorCode.BOPF_FILE_NOT_FOUND_ERROR);
            }

            bopfInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
        } catch (Exception e) {
            throw new DTBRuntimeException(DTBErrorCode.BOPF_FILE_NOT_FOUND_ERROR);
        }

        return bopfInputStream;
    }

        /* CONTENTS ENCRYPTION */
        public static String APP_CONTENTS_FOLDER_NAME = ".nls-dtb" ;

    /**
     * Always false, so every branch in this class that uses .en files, the contents folder or the
     * download folder is not taken.
     */
    public static boolean useContentsEncryption() {
        return false;
    }

    /**
     * Builds storage + "/.nls-dtb" like getAppExternalStorageRoot builds nls-dtb, creating it and
     * its .nomedia file when the storage folder exists.
     */
    public static String getAppExternalStorageContents() {
        if (storage == null) {
            storage = getAppStoragePreference();
        }
        String root = storage + File.separator + APP_CONTENTS_FOLDER_NAME ;
        if (!AppUtils.folderExistsAtPath(root)) {
            File f = new File(storage);
            if (f.exists()) {
                root = createAppFolder(root);
            } else {              root = null;
            }
        }
        if (root != null) {
            createNoMediaFile(root);
        }
        return root;
    }

    /**
     * True when the hidden contents folder exists and is readable; nothing is created.
     */
    public static Boolean existAppExternalStorageContents() {
        if (storage == null) {
            storage = getAppStoragePreference();
        }

        Boolean exist = folderExistsAtPath(storage + File.separator + APP_CONTENTS_FOLDER_NAME);

        return exist;
    }

    /**
     * Returns the storage folder itself when it exists and is readable, otherwise null.
     */
    public static String getAppExternalStorageDownload() {
        if (storage == null) {
            storage = getAppStoragePreference();
        }

        String root = storage;
        if (!AppUtils.folderExistsAtPath(root)) {
            root = null;
        }
        return root;
    }

    /**
     * Same path and creation rules as getAppExternalStorageRoot, without writing the .nomedia
     * file.
     */
    public static String getAppExternalStorageSideload() {
        if (storage == null) {
            storage = getAppStoragePreference();
        }
        String root = storage + File.separator + "nls-dtb" ;
        if (!AppUtils.folderExistsAtPath(root)) {
            File f = new File(storage);
            if (f.exists()) {
                root = createAppFolder(root);
            } else {
                root = null;
            }
        }

        return root;
    }

    /**
     * Moves the files in srcDir whose names end with fileType, or all entries when fileType is
     * null, into destDir by rename, and returns how many moves were attempted.
     */
    public static int moveFiles(String srcDir, String destDir, String fileType) {
        int movedFiles = 0;

        try {
            File srcFile = new File(srcDir);
            if (!srcFile.exists()) {
                return movedFiles;
            }
            File destFile = new File(destDir);
            if (!destFile.exists()) {
                destFile.mkdir();
            }
            String[] files = srcFile.list();
            if (files == null) {
                return movedFiles;
            }
            for (String file : files) {
                // The suffix test is case-sensitive, so ".mp3" does not match "X.MP3".
                if (fileType == null || file.endsWith(fileType)) {
                    String fullSrcPath = srcDir + File.separator + file;
                    String fullDestPath = destDir + File.separator + file;

                    // Move file
                    File origFile = new File(fullSrcPath);
                    File newFile = new File(fullDestPath);
                    // renameTo only moves within one filesystem, and its result is not checked, so
                    // the count includes moves that failed.
                    origFile.renameTo(newFile);
                    movedFiles++;
                }
            }
        } catch (Exception e) {
            log.error("Unable to move files.");
        }
        return movedFiles;
    }

    /**
     * Recursive copy of a file or folder tree; an IOException is only printed.
     */
    public static void copyContents(String srcDir, String destDir) {
        File srcdir = new File(srcDir);
        File destdir = new File(destDir);
        try {
            copyFileOrDirectory(srcdir, destdir);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursive delete through deleteFolder; an IOException is only printed.
     */
    public static void deleteContents(String deletePath) {
        File f = new File(deletePath);
        try {
            deleteFolder(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each entry in the folder, skips .ao files, sends .3gp, .mp3, .ncx, .pncx and .smil files
     * through EncryptByC and every other file through Encrypt, then deletes the plain original.
     */
    public static void encryptContents(Context context, String srcPath) {
        File f = new File(srcPath);
        File[] fileList = f.listFiles();
        int i;

        for(i=0; i < fileList.length; i++){

            // The checks run in order and each match continues the loop, so a file takes exactly
            // one path.
            if(fileList[i].getName().endsWith(".ao")) {
                continue;
            }
            if(fileList[i].getName().endsWith(".3gp")) {
                EncryptByC(srcPath + "/" + fileList[i].getName());
                deleteFile(srcPath, fileList[i].getName());
                continue;
            }
            if(fileList[i].getName().endsWith(".mp3")) {
                EncryptByC(srcPath + "/" + fileList[i].getName());
                deleteFile(srcPath, fileList[i].getName());
                continue;
            }
            if(fileList[i].getName().endsWith(".ncx")) {
                EncryptByC(srcPath + "/" + fileList[i].getName());
                deleteFile(srcPath, fileList[i].getName());
                continue;
            }
            if(fileList[i].getName().endsWith(".pncx")) {
                EncryptByC(srcPath + "/" + fileList[i].getName());
                deleteFile(srcPath, fileList[i].getName());
                continue;
            }
            if(fileList[i].getName().endsWith(".smil")) {
                EncryptByC(srcPath + "/" + fileList[i].getName());
                deleteFile(srcPath, fileList[i].getName());
                continue;
            }
            // Encrypt pads the data, unlike EncryptByC, so each file type must be decrypted with
            // the matching method.
            Encrypt(srcPath + "/" + fileList[i].getName());
            deleteFile(srcPath, fileList[i].getName());
        }
    }

    /**
     * Reads the whole file, encrypts it with encryptoByte and the contents key, and writes the
     * result to the same name plus ".en"; errors are only printed.
     */
    public static void Encrypt(String inputFileName) {
        try {
            //read the file
            FileInputStream fin = SentryFileInputStream.Factory.create(new FileInputStream(inputFileName), inputFileName);
            BufferedInputStream bisfin = new BufferedInputStream(fin);
            // available() on a newly opened local file gives its full remaining length, which sets
            // the buffer to the file size.
            byte[] bArray = new byte[bisfin.available()];
            bisfin.read(bArray);
            bisfin.close();
            //encrypt the data
            SecretKeySpec keyspec = SecurityUtil.getContentsSecurityKeySpec();
            byte[] seal = encryptoByte(bArray, keyspec);
            //write the encrypted data into a file
            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(inputFileName + ".en"), inputFileName + ".en");
            BufferedOutputStream baos = new BufferedOutputStream(fos);
            baos.write(seal,0, seal.length);
            baos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads name + ".en", decrypts it with decryptoByte and writes the plain bytes to name,
     * overwriting any file there.
     */
    public static void Decrypt(String inputFileName) {
        try {
            //read the file
            FileInputStream fin = SentryFileInputStream.Factory.create(new FileInputStream(inputFileName + ".en"), inputFileName + ".en");
            BufferedInputStream bisfin = new BufferedInputStream(fin);
            byte[] eArray = new byte[bisfin.available()];
            bisfin.read(eArray);
            bisfin.close();
            //decrypt the data
            SecretKeySpec keyspec = SecurityUtil.getContentsSecurityKeySpec();
            byte[] decrypted = decryptoByte(eArray, keyspec);
            //write the decrypted data into a file
            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(inputFileName), inputFileName);
            BufferedOutputStream baos = new BufferedOutputStream(fos);
            baos.write(decrypted, 0, decrypted.length);
            baos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decrypts a whole file into memory and returns the bytes, or null after printing any error.
     */
    public static byte[] DecryptBytes(String inputFileName) {
        byte[] decrypted = null;
        try {
            //read the file
            FileInputStream fin = SentryFileInputStream.Factory.create(new FileInputStream(inputFileName), inputFileName);
            BufferedInputStream bisfin = new BufferedInputStream(fin);
            byte[] eArray = new byte[bisfin.available()];
            bisfin.read(eArray);
            bisfin.close();
            //decrypt the data
            SecretKeySpec seckeySpec = SecurityUtil.getContentsSecurityKeySpec();
            decrypted = decryptoByte(eArray, seckeySpec);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return decrypted;
    }

    /**
     * Encrypts in 16-byte blocks with AMRWP.encryptContents, padding the last block with bytes
     * equal to the pad length. Example: 20 bytes give one full block and 4 bytes plus twelve 0x0C,
     * 32 bytes out; 32 bytes in give 48 out.
     */
    public static byte[] encryptoByte(byte[] input, SecretKeySpec skeySpec) throws GeneralSecurityException {
        try {
            byte[] rawKey = skeySpec.getEncoded();
            AMRWP objWP = new AMRWP();
            InputStream bis = new ByteArrayInputStream(input);
            BufferedInputStream bufin = new BufferedInputStream(bis);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedOutputStream bufout = new BufferedOutputStream(outputStream);
            Boolean padded = false;
            while(true){
                // Fresh buffers for each block keep bytes from the previous block out of a short
                // final block.
                byte[] buffer = new byte[16];
                byte[] encVal = new byte[16];
                int dataSize = bufin.read(buffer);
                if(dataSize < 0 ) {
                    break;
                }
                // A short read can only happen at the end of the input, because the whole input is
                // in memory.
                if (dataSize < 16) {
                    byte padNum = (byte) (16 - dataSize);
                    for(int i=dataSize; i<16; i++) {
                        buffer[i] = padNum;
                    }
                    padded = true;
                }
                objWP.encryptContents(rawKey, buffer, encVal);
                bufout.write(encVal, 0, 16);
            }
            // An input ending on a block boundary gets a full block of 0x10, so decryptoByte
            // always finds padding to strip.
            if (!padded) {
                // a full block of padding when the input ended on a block boundary
                byte[] buffer = new byte[16];
                byte[] encVal = new byte[16];
                for(int i=0; i<16; i++) {
                    buffer[i] = 0x10;
                }
                objWP.encryptContents(rawKey, buffer, encVal);
                bufout.write(encVal, 0, 16);
            }

            bufin.close();
            bis.close();

            bufout.close();
            byte[] bOut = outputStream.toByteArray();
            outputStream.close();

            return bOut;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // On any exception the input is returned unchanged, so callers cannot tell encrypted
        // output from a failure.
        return input;
    }

    /**
     * Decrypts in 16-byte blocks and strips valid padding from the last block, found by counting
     * the bytes left. Example: a last block ending in twelve 0x0C bytes gives 4 bytes; a block of
     * sixteen 0x10 bytes gives nothing.
     */
    public static byte[] decryptoByte(byte[] input, SecretKeySpec skeySpec) throws GeneralSecurityException {
        try {
            //check padding
            int remains = input.length;
            byte[] rawKey = skeySpec.getEncoded();
            AMRWP objWP = new AMRWP();
            InputStream bis = new ByteArrayInputStream(input);
            BufferedInputStream bufin = new BufferedInputStream(bis);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            BufferedOutputStream bufout = new BufferedOutputStream(outputStream);
            while(true) {
                byte[] buffer = new byte[16];
                byte[] encVal = new byte[16];
                int dataSize = bufin.read(buffer);
                if (dataSize < 0) {
                    break;
                }
                // remains reaches 0 only on the last block read, which is the only block checked
                // for padding.
                remains -= dataSize;
                objWP.decryptContents(rawKey, buffer, encVal);
                if (remains == 0) {
                    // The last decrypted byte gives the claimed pad length; the loop counts
                    // matching trailing bytes up to that length.
                    byte padNum = encVal[dataSize-1];
                    int i = dataSize;
                    int numOfPadding = 0;
                    // A pad byte of 0x80 or higher is negative as a Java byte, so the loop does
                    // not run and nothing is stripped.
                    while ( (i-numOfPadding) > 0 && padNum > numOfPadding ) {
                        if (encVal[i-1-numOfPadding] != padNum) {
                            break;
                        }
                        numOfPadding++;
                    }
                    // Padding is removed only when exactly padNum matching bytes were found;
                    // otherwise the whole block is written.
                    if (padNum == numOfPadding) {
                        dataSize = i-numOfPadding;
                    }
                    // A block made entirely of padding writes nothing and ends the loop.
                    if (dataSize == 0) {
                        break;
                    }
                }
                bufout.write(encVal, 0, dataSize);
            }
            bufin.close();
            bis.close();

            bufout.close();
            byte[] bOut = outputStream.toByteArray();
            outputStream.close();
            return bOut;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        // On any exception the input is returned unchanged, as in encryptoByte.
        return input;
    }

    /**
     * Hands the encoded contents key to AMRWP.setContentsAesKey.
     */
    public static void SetAesKeyByC() {
        SecretKeySpec seckey = SecurityUtil.getContentsSecurityKeySpec();
        byte[] keybuf = seckey.getEncoded();
        AMRWP objWP = new AMRWP();
        objWP.setContentsAesKey(keybuf);
    }

    /**
     * Encrypts name into name + ".en" in 16-byte blocks without padding; a short last block is
     * zero-filled and still written as 16 bytes. Example: a 20-byte file gives 32 bytes.
     */
    public static void EncryptByC(String inputFileName) {
        // Names already ending in .en or .de are left alone, so a file is not encrypted twice.
        if(inputFileName.endsWith(".en") || inputFileName.endsWith(".de")){
            return;
        }
        try {
            FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(inputFileName), inputFileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(inputFileName + ".en"), inputFileName + ".en");
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            AMRWP awp = new AMRWP();
            SecretKeySpec seckey = SecurityUtil.getContentsSecurityKeySpec();
            byte[] keybuf = seckey.getEncoded();
            while(true){
                byte[] buffer = new byte[16];
                byte[] encVal = new byte[16];
                int dataSize = bis.read(buffer);
                if (dataSize < 0) {
                    break;
                }
                // Each block is encrypted with the same raw key bytes from SecurityUtil.
                awp.encryptContents(keybuf, buffer, encVal);
                bos.write(encVal, 0, 16);
            }
            bis.close();
            fis.close();
            bos.close();
            fos.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads name + ".en" and writes name + ".de". Trailing zero bytes are dropped from the last
     * decrypted block only, which is what removes the zero fill EncryptByC leaves in a short final
     * block.
     */
    public static void DecryptByC(String inputFileName) {
        try {
            FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(inputFileName + ".en"), inputFileName + ".en");
            BufferedInputStream bis = new BufferedInputStream(fis);
            FileOutputStream fos = SentryFileOutputStream.Factory.create(new FileOutputStream(inputFileName + ".de"), inputFileName + ".de");
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            AMRWP awp = new AMRWP();
            SecretKeySpec seckey = SecurityUtil.getContentsSecurityKeySpec();
            byte[] keybuf = seckey.getEncoded();
            while(true){
                byte[] buffer = new byte[16];
                byte[] encVal = new byte[16];
                int dataSize = bis.read(buffer);
                if (dataSize < 0) {
                    break;
                }
                awp.decryptContents(keybuf, buffer, encVal);
                int i = 16;
                // available() of 0 after a read marks the last block, the only one whose trailing
                // zero bytes are trimmed.
                if (bis.available() == 0) {
                    while (i > 0 && encVal[i - 1] == 0x00) {
                        i--;
                    }
                }
                bos.write(encVal, 0, i);
            }
            bis.close();
            fis.close();
            bos.close();
            fos.close();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the scan for all existing content on a background thread; an exception from starting it
     * is ignored.
     */
    public static void EncryptExistingContents(Context context) {

        EncryptExistingContentsTask task = new EncryptExistingContentsTask( context );
        try {
            task.execute();
        } catch ( Exception ex ) {
        }
    }

    /**
     * Runs the scan for one book on a background thread; an exception from starting it is ignored.
     */
    public static void EncryptExistingContent(Context context, String bookId) {

        EncryptExistingContentTask task = new EncryptExistingContentTask( context, bookId);
        try {
            task.execute();
        } catch ( Exception ex ) {
        }

    }


    /**
     * Runs BookshelfService.scanExistingContent for one book on a new worker thread, showing a
     * progress dialog through a Handler on the creating thread's Looper. The worker calls
     * onPreExecute, doInBackground and onPostExecute in that order, and onPostExecute's posted
     * step tears down the dialog, handler and receiver.
     */
    public static class EncryptExistingContentTask {

        private Context context;
        private String bookId;
        Handler handler = null;

        /**
         * Updates the dialog from broadcasts carrying the counts encvrypted and unencrypted.
         * Example: 3 of 8 gives 3 * 100 / 8 = 37 with integer division, shown as "37%" and "3/8".
         */
        public class ScanExistingContentReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                int percentage = 0;
                int encvrypted = intent.getIntExtra("encvrypted", 0);
                int unencrypted = intent.getIntExtra("unencrypted", 0);

                // Before the dialog is shown, or with a total of 0, the broadcast is ignored,
                // which also avoids dividing by zero.
                if ( dialog != null ) {
                    if ( unencrypted != 0 ) {
                        percentage = encvrypted * 100 / unencrypted;

                        ((ProgressBar) dialog.findViewById(R.id.progress_PB)).setProgress(percentage);

                        TextView tv1 = (TextView) dialog.findViewById(R.id.progress_TV1);
                        tv1.setText(percentage + "%");
                        TextView tv2 = (TextView) dialog.findViewById(R.id.progress_TV2);
                        tv2.setText(encvrypted + "/" + unencrypted);
                    }
                }

            }
        }

        ScanExistingContentReceiver receiver;

        androidx.appcompat.app.AlertDialog alertDialog = null;

        public EncryptExistingContentTask(Context context, String bookId) {
            this.context = context;
            this.bookId = bookId;
            // Looper.myLooper is the constructing thread's Looper, so the task must be built on a
            // thread that has one, such as the main thread, for the posted UI steps to run.
            handler = new Handler(Looper.myLooper());


        }

        /**
         * Runs doInBackground and onPostExecute on a fresh single thread and blocks on get() until
         * they finish; onPreExecute is not part of this path.
         */
        private class onExecuteGet implements Callable<String> {

            @Override
            public String call() throws Exception {
                String strGet = "";

                doInBackground();

                onPostExecute();

                return strGet;
            }
        }

        /**
         * Returns at once; the work continues on the worker thread started by onExecute.
         */
        public void execute() throws Exception {

            onExecute();
        }

        private void onExecuteGet() throws Exception {
            ExecutorService executor = Executors.newSingleThreadExecutor();

            executor.submit(new onExecuteGet()).get();
            executor.shutdown();
        }


        /**
         * shutdown lets the submitted task finish and then ends the worker thread, so each execute
         * uses a new thread.
         */
        private void onExecute() throws Exception {
            ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

            // Submit the Runnable task to the executor
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    onPreExecute();

                    doInBackground();

                    onPostExecute();
                }
            });
            singleExecutor.shutdown();
        }

        /**
         * Runs on the worker thread: posts the dialog set-up 10 ms later to the handler's thread
         * and registers the progress receiver at once.
         */
        protected void onPreExecute() {


            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // handler becomes null only in onPostExecute's posted step; both run on the
                    // same Looper, so a finished task skips showing a dialog.
                    if (handler == null) return;
                    dialog = new Dialog(context);
                    dialog.setContentView(R.layout.progress_dialog);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    TextView tv = (TextView) dialog.findViewById(R.id.title_TV);
                    // The title text comes from the current activity's resources, so an activity
                    // must exist when this step runs.
                    tv.setText(AppData.getCurrentActivity().getString(R.string.Contents_encrypting___));
                    tv = (TextView) dialog.findViewById(R.id.message_TV);
                    tv.setVisibility(View.GONE);

                    ProgressBar pb = (ProgressBar) dialog.findViewById(R.id.progress_PB);
                    pb.setProgress(50);
                    TextView tv1 = (TextView) dialog.findViewById(R.id.progress_TV1);
                    tv1.setText("0%");
                    TextView tv2 = (TextView) dialog.findViewById(R.id.progress_TV2);
                    tv2.setText("0/0");

                    dialog.show();
                }
            }, 10);
            registerScanExistingContentReceiver();

        }

        /**
         * Created and shown only by onPreExecute's posted step; the receiver and onPostExecute
         * check it for null.
         */
        private Dialog dialog = null;

        /**
         * Dismisses the dialog, clears the handler and unregisters the receiver on the handler's
         * thread, so an instance runs once: a second execute would fail at handler.postDelayed.
         */
        protected void onPostExecute() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    handler = null;
                    if (receiver != null) {
                        context.unregisterReceiver(receiver);
                        receiver = null;
                    }
                }
            });

        }

        /**
         * Blocks the worker thread while the service scans this book; an interruption is only
         * printed, and the result is true in every case.
         */
        protected Boolean doInBackground(String... params) {
            BookshelfService service = BookshelfService.getInstance(context);
            try {
                service.scanExistingContent(bookId);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }


        /**
         * Registers on the given context for broadcasts with this action; onPostExecute
         * unregisters it.
         */
        private void registerScanExistingContentReceiver() {
            IntentFilter filter = new IntentFilter("gov.welbelio.nls.dtb.service.ScanExistingContentReceiver");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new ScanExistingContentReceiver();
            context.registerReceiver(receiver, filter);
        }
    }



    /**
     * Runs BookshelfService.scanExistingContents for all books on a new worker thread, with the
     * same receiver registration and posted teardown as EncryptExistingContentTask.
     */
    public static class EncryptExistingContentsTask {

        private Context context;
        Handler handler = null;

        /**
         * Same percentage calculation and zero-total guard as the single-book receiver, for the
         * all-contents scan broadcasts.
         */
        public class ScanExistingContentsReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                int percentage = 0;
                int encvrypted = intent.getIntExtra("encvrypted", 0);
                int unencrypted = intent.getIntExtra("unencrypted", 0);

                if ( dialog != null ) {
                    if ( unencrypted != 0 ) {
                        percentage = encvrypted * 100 / unencrypted;

                        ((ProgressBar) dialog.findViewById(R.id.progress_PB)).setProgress(percentage);

                        TextView tv1 = (TextView) dialog.findViewById(R.id.progress_TV1);
                        tv1.setText(percentage + "%");
                        TextView tv2 = (TextView) dialog.findViewById(R.id.progress_TV2);
                        tv2.setText(encvrypted + "/" + unencrypted);
                    }
                }

            }
        }

        ScanExistingContentsReceiver receiver;

        androidx.appcompat.app.AlertDialog alertDialog = null;

        public EncryptExistingContentsTask(Context context) {
            this.context = context;
            handler = new Handler(Looper.myLooper());


        }

        public void execute() throws Exception {

            onExecute();
        }


        /**
         * The worker runs onPreExecute, waits 500 ms, scans and then calls onPostExecute; shutdown
         * lets that run finish and then ends the thread.
         */
        private void onExecute() throws Exception {
            ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

            // Submit the Runnable task to the executor
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    onPreExecute();
                    try {
                        Thread.sleep(500);
                    }
                    catch (Exception ex) {}

                    doInBackground();

                    onPostExecute();
                }
            });
            singleExecutor.shutdown();
        }

        /**
         * Registers the progress receiver from the worker thread; the runnable posted 1000 ms
         * later does nothing.
         */
        protected void onPreExecute() {


            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                }
            }, 1000);
            registerScanExistingContentsReceiver();

        }

        private Dialog dialog = null;

        /**
         * Clears the dialog if present, nulls the handler and unregisters the receiver on the
         * handler's thread, so an instance runs once.
         */
        protected void onPostExecute() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    handler = null;
                    if (receiver != null) {
                        context.unregisterReceiver(receiver);
                        receiver = null;
                    }
                }
            });

        }

        /**
         * Blocks while the service scans every book; an interruption is only printed and the
         * result is true.
         */
        protected Boolean doInBackground(String... params) {
            BookshelfService service = BookshelfService.getInstance(context);
            try {
                service.scanExistingContents();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return true;
        }


        private void registerScanExistingContentsReceiver() {
            IntentFilter filter = new IntentFilter("gov.welbelio.nls.dtb.service.ScanExistingContentsReceiver");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new ScanExistingContentsReceiver();
            context.registerReceiver(receiver, filter);
        }
    }


    // should be called in UI thread.
    public static void showPopupMessage(Context context, View parent, CharSequence message, boolean showLong) {
        try {
            SpannableString spannableMessage = new SpannableString(message);
            // AbsoluteSizeSpan with dip set to true makes the whole message 18 density-independent
            // pixels.
            spannableMessage.setSpan(new AbsoluteSizeSpan(18, true), 0, spannableMessage.length(), 0);
            int duration =  Toast.LENGTH_SHORT;
            // A long toast is used when requested and whenever accessibility is on, giving screen
            // readers time to read the message.
            if(showLong || AppUtils.isAccessibilityEnabled(context)) {
                duration =  Toast.LENGTH_LONG;
            }
            Toast.makeText(context, spannableMessage, duration).show();
        }
        catch(Exception ex) {

        }
    }
}
