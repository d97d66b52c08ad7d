package gov.welbelio.nls.dtb;

import android.os.Environment;
import android.view.Display;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host fix: on a device an activity's context has a display; Robolectric's activity contexts refuse
 * getDisplay() on SDK 35, so every context answers with the default display here.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDisplayContext extends ShadowContextImpl {
    @Implementation
    protected Display getDisplay() {
        return ShadowDisplay.getDefaultDisplay();
    }

    /**
     * Host fix: Robolectric gives a context one external files folder; a device has one per mounted volume,
     * so the volumes added with ShadowEnvironment.addExternalDir (an SD card) follow the first one here.
     */
    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        List<File> dirs = new ArrayList<>(Arrays.asList(super.getExternalFilesDirs(type)));
        for (File volume : Environment.buildExternalStorageAppFilesDirs(RuntimeEnvironment.getApplication().getPackageName())) {
            File dir = type == null ? volume : new File(volume, type);
            dir.mkdirs();
            dirs.add(dir);
        }
        return dirs.toArray(new File[0]);
    }
}
