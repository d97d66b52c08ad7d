/*
 * Holds app-wide state in static fields: the login flag, the Activity last registered as current,
 * a reset flag and one shared TextToSpeech engine. The engine is created on first request, and its
 * init listener sets US English, showing an alert and exiting if that step throws. endTTS shuts
 * the engine down so that the next request builds a new one.
 */
package gov.welbelio.nls.dtb.model;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.dtb.util.AppUtils;

import java.util.Locale;

public class AppData 
{
	private final static Log4jHelper log = Log4jHelper.getLog4JLogger("AppData");
	
	static boolean userLoggedIn = false;
	static Activity currentActivity = null;
	private static TextToSpeech mTTS;
	
	private static boolean reset = false;
	
	public static boolean isUserLoggedIn() {
		
		return userLoggedIn;
	}
	public static void setUserLoggedIn(boolean _userLoggedIn) 
	{
		userLoggedIn = _userLoggedIn;
	}
	
	/**
	 * Returns the same value as getCurrentActivity, including null.
	 */
	public static Activity getPriorActivity()
	{
		Activity act = getCurrentActivity();
		
		if(act != null)
		{
			return act;
		}

		return null;
	}
	
	public static Activity getCurrentActivity() 
	{
		return currentActivity;
	}

	public static void setCurrentActivity(Activity _currentActivity) 
	{
		currentActivity = _currentActivity;
	}
	
	/**
	 * Only logs; the current activity is left unchanged.
	 */
	public static void removeActivity(Activity act)
	{
		log.info("** remove activity is called.. ");
    }

    public static void removePlayActivities()
    {
        try
        {
            // Matches on a substring of the class name, so any activity whose name contains
            // PlayActivity is cleared; any other activity stays current.
            if(currentActivity != null && currentActivity.getClass().getName().contains("PlayActivity"))
            {
                currentActivity = null;
            }
        }

        catch (Exception e)
        {
            log.error("Error occurred while removing the play activities..");

        }
    }
	public static TextToSpeech getTextToSpeech(Context ctx)
	 {
         if (mTTS == null)
         {
             // Built on the application context so the engine holds no Activity; the listener
             // fires asynchronously after this assignment.
             mTTS = new TextToSpeech(ctx.getApplicationContext(), new TTSInitListener());
         }
         return mTTS;
     }
	public static void endTTS()
	{ 
		try
		{
			if (mTTS != null)
			{
				mTTS.stop();
				mTTS.shutdown();
				mTTS = null;
			}
		}
		catch(Exception e)
		{
			
		}
	}
	protected void finalize() throws Throwable
	{     
	     super.finalize();
	     // When any AppData instance is collected, it ends the shared static engine, not one of
	     // its own.
	     endTTS();
	}
	private static class TTSInitListener implements TextToSpeech.OnInitListener
	{
         @Override
		public void onInit(int arg0) {
            // The status argument is ignored; only a null mTTS, such as after endTTS ran before
            // init completed, leads to the alert and exit.
            try
            {
                mTTS.setLanguage(Locale.US);
            }
            catch(NullPointerException e)
            {
                log.error("Failed to initialize tts engine. Exception: "+e.getMessage(),e);
            	AppUtils.showAlertMessageAndExit(getCurrentActivity(), R.string.tts_engine_failed);
            }
         }
	 }
	public static void setReset(boolean reset) {
		AppData.reset = reset;
	}
	public static boolean getReset() {
		return reset;
	}
	public static void removeAllActivities() {
		currentActivity = null;
	}
}
