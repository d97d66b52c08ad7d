package gov.welbelio.nls.dtb.exception;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import gov.welbelio.nls.dtb.R;
import gov.welbelio.nls.dtb.log.Log4jHelper;
import gov.welbelio.nls.playbackengine.exception.DTBErrorCode;
import gov.welbelio.nls.playbackengine.exception.DTBRuntimeException;

/**
 * This class shows exceptions to the users as a message in a dialog.
 *
 */
public class DTBExceptionHandler {

	private final static Log4jHelper log = Log4jHelper.getLog4JLogger("DTBExceptionHandler");

    /**
     * This method displays the given exception as a message in a dialog.  The error
     * code is taken from the exception if it is a DTBRuntimeException, otherwise an
     * unknown error code is used.  If there is an error code, the file not found
     * message is shown.
     *
     * @param context the context of the originating exception.
     * @param e the exception to be displayed in a dialog.
     */
    public static void handleException(final Context context, Exception e) {

        try {

            // A null context is only logged; the calls on it below then throw, and the catch logs
            // that instead of showing a dialog.
            if(context == null) {
                log.debug("context is null");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            DTBErrorCode errorCode;
            if(e instanceof DTBRuntimeException) {
                DTBRuntimeException dtbre = (DTBRuntimeException)e;
                errorCode = dtbre.getCode();
            } else {
                errorCode = DTBErrorCode.UNKNOWN_ERROR;
            }

            String errorMessage = null;
            // Every non-null code gets the same file-not-found text, whatever its value. A null
            // code from the exception leaves the message null.
            if(errorCode != null) {
                errorMessage = context.getString(R.string.file_not_found);
            }


            builder.setMessage(errorMessage);

            builder.setPositiveButton(context.getText(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // OK only dismisses the dialog; no other action follows.
                            dialog.cancel();
                        }

                    });

            AlertDialog alert = builder.create();
            alert.show();

        } catch(Exception ex) {  // We do not want the exception handler bombing.
            log.error("Unable to show error message, error:"+ex.getMessage(),ex);
        }


    }
}
