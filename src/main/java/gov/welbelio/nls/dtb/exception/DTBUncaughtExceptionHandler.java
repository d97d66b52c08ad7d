/*
 * Creating an instance installs it as the process-wide default handler and keeps the previous one.
 * When a thread dies, the throwable is logged and a new thread with its own Looper shows a crash
 * dialog on the current activity. Pressing OK schedules SplashActivity through AlarmManager and
 * exits the process. If there is no current activity, or the dialog cannot be shown, the previous
 * handler receives the original throwable.
 */
package gov.welbelio.nls.dtb.exception;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.activity.SplashActivity;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.model.AppData;

/**
 *	This class handles uncaught exceptions and restarts the app again by creating 
 *	the process again from Splash activity.
 */
public class DTBUncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

	private Context mAppContext;
    private Thread.UncaughtExceptionHandler origUEH;
    private final Log4jHelper log = Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

	/**
	 * Registration happens in the constructor, so one instance at startup is enough; a second
	 * instance would keep the first as its previous handler.
	 */
	public DTBUncaughtExceptionHandler( Context ctx ) {
	      mAppContext = ctx;
	      origUEH = Thread.getDefaultUncaughtExceptionHandler();
	      Thread.setDefaultUncaughtExceptionHandler(this);         
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {

        log.error("UncaughtException:" + e.getMessage(), e);
        log.error("Caught otherwise uncaughtException. Logging and then restarting the app", e);
        startLooper(t, e);
	}

    private void startLooper(final Thread t, final Throwable ex){
        new Thread() {
            // This initializer runs when the thread object is built on the crashing thread, not
            // when run starts.
            Context mContext = AppData.getCurrentActivity();
            @Override
            public void run() {
                Looper.prepare();
                if(mContext==null){
                    origUEH.uncaughtException(t, ex);
                    return;
                }
                try {
                    displayErrorMessage(mContext);
                    // loop keeps this thread alive to dispatch the OK click; a RuntimeException
                    // from displayErrorMessage lands in the catch and falls back to the previous
                    // handler.
                    Looper.loop();
                } catch (Throwable e) {
                    origUEH.uncaughtException(t, ex);
                }
            }
        }.start();
    }

	/*
	 * This will display error message in a dialog. 
	 */
	private void displayErrorMessage(final Context context){

		try{
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.app_crash));
			builder.setPositiveButton(context.getText(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
	                        Intent intent = new Intent(context, SplashActivity.class);
	                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	                        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	                        // The alarm must be set before System.exit ends the process; RTC fires
	                        // 10 ms later by wall clock.
	                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, pendingIntent);
	                        System.exit(1);
						}
					});
			final AlertDialog alert = builder.create();
			alert.show();
		}catch (Exception ex) { //we do not want the exception handler's own bug to create problems.
			log.error("Unable to show the error message." + ex.getMessage(), ex);
			// Rethrowing lets startLooper's catch pass the original crash to the previous handler.
			throw new RuntimeException(ex);
		}

	}

}
