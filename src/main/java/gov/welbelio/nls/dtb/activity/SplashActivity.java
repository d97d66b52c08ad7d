/*
 * Shows a splash screen for a set delay, then hands app startup to UserLoginHelper and closes
 * itself. onCreate prepares the run: it drops a duplicate launcher instance, resets the AppData
 * activity registry, goes full screen, builds the user-agent string and installs the
 * uncaught-exception handler. It also starts text-to-speech when accessibility is on. On Android
 * 13 (TIRAMISU) and later it posts MSG_INITIALIZE straight away. On older versions that message is
 * posted only after WRITE_EXTERNAL_STORAGE is granted, either directly or after a request with
 * code 999. A lasting refusal leads to a dialog that opens the app settings, and onResume checks
 * the permission again on return. All delayed work goes through mHandler, and onDestroy clears its
 * queue.
 */
package gov.welbelio.nls.dtb.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.exception.DTBUncaughtExceptionHandler;
import gov.welbelio.nls.dtb.helper.UserLoginHelper;
import gov.welbelio.nls.dtb.model.AppData;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.Locale;

public class SplashActivity extends AppCompatActivity implements
		TextToSpeech.OnInitListener, ActivityCompat.OnRequestPermissionsResultCallback {
	/**
	 * Message codes read by mHandler: one shows the settings dialog, the other starts the app.
	 */
	private static final int MSG_CALL_DETAILS_SETTINGS = 901;
	private static final int MSG_INITIALIZE = 902;
	/**
	 * Delay in milliseconds before MSG_INITIALIZE is handled, which is how long the splash stays
	 * visible.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 1000;
    /**
     * Created only when accessibility is enabled in onCreate, so it may be null; released in
     * stopTTS.
     */
    TextToSpeech mTextToSpeech;

	Context mContext;
	private Handler mHandler;
	/**
	 * Set just before the settings screen is opened, so the next onResume checks the permission
	 * once, then clears it so later resumes do not.
	 */
	private boolean mOpenedSettings = false;

	public SplashActivity() {
		// Built in the constructor on the constructing thread's looper (the main thread for an
		// activity), so every message runs on the UI thread, where dialogs and finish() may be
		// called.
		mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					// Sent only after a denial where no rationale may be shown. The dialog cannot
					// be cancelled, so Next is the only way out.
					case MSG_CALL_DETAILS_SETTINGS:
						// Guide the user to the app settings to grant the permission
						new AlertDialog.Builder(mContext)
								.setMessage(getString(R.string.permission_never_ask_again))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The "package:<name>" URI makes the details screen open
										// on this app's own entry.
										Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										Uri uri = Uri.fromParts("package", getPackageName(), null);
										i.setData(uri);
										// Set before startActivity so the flag is already true
										// when onResume runs after the user returns.
										mOpenedSettings = true;
										startActivity(i);
									}
								})
								.create()
								.show();
						break;
					// Passes control to the login helper, then finishes so the splash is not left
					// in the back stack.
					case MSG_INITIALIZE:
						new UserLoginHelper(mContext).handleAppStartup();
						// close this activity
						finish();
						break;

					default:
						break;
				}
				return true;
			}
		});
	}

	/**
	 * The long version code fills the "rev" part of the user-agent string.
	 */
	private long getVersionCode(PackageInfo info) {
		return info.getLongVersionCode();
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored because the handler callbacks and isAccessibilityEnabled read mContext.
		mContext = this;
		/* When users open non-launcher activity from history (long-click home key), don't create 
		 * main activity again. Check if the activity is launched not in root task and other than
		 * main activity is started due to a different intent.  
		 */
		if(!isTaskRoot()){
	        // Reached when a launcher MAIN intent opens the splash inside a task that already has
	        // a root. Finishing and returning here skips all setup, so no startup message is ever
	        // posted.
	        final Intent intent = getIntent();
	        final String intentAction = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
	             finish(); // Close current activity
	             return;
	        }
		}

        // The window feature must be requested before setContentView, which comes below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Clears the registry and makes this the current activity; onInit reads getCurrentActivity
        // when the speech engine fails.
        AppData.removeAllActivities();
        AppData.setCurrentActivity(this);
		setContentView(R.layout.splash);
        setTitle(R.string.app_name);

		// From Android 11 (R) the status bar is hidden through the insets controller; older
		// versions use the fullscreen window flag.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if(controller != null){
				controller.hide(WindowInsets.Type.statusBars());
			}
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		try {
			int VERSION_CODES = Build.VERSION.SDK_INT;
			PackageInfo pi;
			// Android 13 and later take the PackageInfoFlags overload. Example: versionName "2.1",
			// code 45 and release "13" give "<app name> v2.1 rev45 Android OS: 13".
			if (VERSION_CODES >= android.os.Build.VERSION_CODES.TIRAMISU)
				pi = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.PackageInfoFlags.of(0));
			else
				pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			long versionNumber = getVersionCode(pi);
			String versionString = getString(R.string.app_name)+" v" + pi.versionName + " rev" + versionNumber + " Android OS: " + Build.VERSION.RELEASE;
			AppUtils.getInstance().setUserAgentString(versionString);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the user agent is just the app name.
			AppUtils.getInstance().setUserAgentString(getString(R.string.app_name));
			e.printStackTrace();
		}

		registerExceptionHandler();
        // Text to speech is only used when accessibility is enabled
        if(isAccessibilityEnabled()) {
        	// The activity is both context and listener, so onInit runs here once the engine is
        	// ready.
        	mTextToSpeech = new TextToSpeech(this, this);
        }

		/**
		 * Showing splash screen with a timer.
		 */
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			// Android 13 and later skip the storage check; older versions reach the same delayed
			// message through checkPermission or onRequestPermissionsResult.
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INITIALIZE), SPLASH_DISPLAY_LENGTH);
		} else {
			checkPermission(this);
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		// Only a return from the settings screen opened by the dialog triggers a recheck.
		if (mOpenedSettings) {
			mOpenedSettings = false;
			checkPermission(this);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void registerExceptionHandler() {
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A new handler is created only when the current default is not already one, so repeated
        // launches do not stack handlers.
        if (!(currentHandler instanceof DTBUncaughtExceptionHandler)) {
            new DTBUncaughtExceptionHandler(getApplicationContext());
        }
    }
	
	@Override
	public void onInit(int status) {
        //if TTS engine is not found or not working, tts.setLanguage throw nullpointerexception, here just prevent a crash and exit
        try {
            // A NullPointerException here is caught, and the user gets an alert and the app exits
            // instead of a crash.
            mTextToSpeech.setLanguage(Locale.US);
        } catch (NullPointerException e) {
            AppUtils.showAlertMessageAndExit(AppData.getCurrentActivity(), R.string.tts_engine_failed);
        }

        // A background thread waits 500 ms, then queues the sign-in prompt; speakText checks the
        // engine and accessibility again before speaking.
        new Thread(){
    		public void run() {
    			int delaySec= 500;
    			try {
    				Thread.sleep(delaySec);
    			} catch (Exception e) {
    				//nothing
    			}
    			speakText(mContext.getString(R.string.signin_tts));
    		}
        }.start();
	}

    public void speakText(String text) {
    	if (mTextToSpeech!=null && isAccessibilityEnabled()){
    		// QUEUE_ADD adds the text after any speech already playing instead of cutting it off.
    		speak(text, TextToSpeech.QUEUE_ADD);
    	}
    }
    
	private void speak(String text, int queueMode) {
        mTextToSpeech.speak(text, queueMode, null, null);
	}

    public boolean isAccessibilityEnabled(){
    	// Returns false when the service is missing or the lookup throws.
    	boolean enabled = false;
    	try{
    		 AccessibilityManager am = (AccessibilityManager)mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
    	        enabled = am != null && am.isEnabled();
    	}catch(Exception e){};
        return enabled;
    }
    
    public void stopTTS() {
    	// stop() halts current speech and shutdown() releases the engine. Exceptions are swallowed
    	// so onDestroy always goes on.
    	try {
    		if (mTextToSpeech != null) {
    			mTextToSpeech.stop();
    			mTextToSpeech.shutdown();
    		}
	    } catch (Exception e) {
	    }
    }
    
    @Override
    protected void onDestroy() {
    	this.stopTTS();
		// Drops any pending startup or settings-dialog message, so none runs against a destroyed
		// activity.
		mHandler.removeCallbacksAndMessages(null);
		AppData.removeActivity(this);
		super.onDestroy();
    }

	private void checkPermission(Context context) {
		// If granted, startup is posted after the splash delay. Otherwise a request with code 999
		// is made and its answer arrives in onRequestPermissionsResult.
		int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result == PackageManager.PERMISSION_GRANTED) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INITIALIZE), SPLASH_DISPLAY_LENGTH);
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
			} else {
				ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case 999: {
				// When request is cancelled, the results array are empty
				boolean isGranted = grantResults.length > 0;
				if (grantResults.length > 0) {
					for (int grantResult : grantResults) {
						if (grantResult != PackageManager.PERMISSION_GRANTED) {
							isGranted = false;
						}
					}
				}

				if (isGranted) {
					// Show next screen
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_INITIALIZE), SPLASH_DISPLAY_LENGTH);
				} else {
					// After a denial, a false rationale means the system will no longer prompt, so
					// the settings dialog is shown. A true rationale means an ordinary denial, and
					// the splash just finishes.
					boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
					// The user has already denied the permission
					if (!shouldShowRequestPermissionRationale) {
						// show dialog and guide them to app settings for enabling the permission
						mHandler.sendMessage(mHandler.obtainMessage(MSG_CALL_DETAILS_SETTINGS));
					} else {
						finish();
						break;
					}
				}
				return;
			}
		}
	}
}
