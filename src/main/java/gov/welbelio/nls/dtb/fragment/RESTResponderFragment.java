/*
 * Abstract fragment that exposes a ResultReceiver for REST work to report back to. The receiver
 * delivers each result on a Handler and logs it, and subclasses supply onRESTResult.
 */
package gov.welbelio.nls.dtb.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.fragment.app.Fragment;

import gov.welbelio.nls.dtb.log.Log4jHelper;

/**
 *	Base fragment that receives the results of REST calls through a ResultReceiver.
 */
public abstract class RESTResponderFragment extends Fragment{
	
    private final Log4jHelper log=Log4jHelper.getLog4JLogger(this.getClass().getSimpleName());

    /**
     * Built in a field initializer, so the Handler uses the looper of the thread that constructs
     * the fragment.
     */
    private ResultReceiver mReceiver = new ResultReceiver(new Handler(Looper.myLooper())) {
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			
			log.debug("Received result from REST call!!");
		}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public ResultReceiver getResultReceiver(){
    	return this.mReceiver;
    }

    public abstract void onRESTResult(int code, String result);
}
