/*
 * Keeps the shared removable-device list in step with media mount and unmount broadcasts, then
 * brings up the removable devices screen.
 */
package gov.welbelio.nls.dtb.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gov.welbelio.nls.dtb.activity.RemovableDevicesActivity;
import gov.welbelio.nls.dtb.util.DeviceManager;

public class DeviceManagerReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
			DeviceManager.getManager().add(intent.getDataString().replace("file://", ""));
		} else if(intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
			DeviceManager.getManager().remove(intent.getDataString().replace("file://", ""));
		}
		    // Runs for every delivered action, not just the two above. NEW_TASK is needed to start
		    // an activity from a receiver's context. CLEAR_TOP removes any activities above an
		    // existing instance of the screen.
		    Intent i = new Intent(context, RemovableDevicesActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
		    context.startActivity(i);
	}
}
