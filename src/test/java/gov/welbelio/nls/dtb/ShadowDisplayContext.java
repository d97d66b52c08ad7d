package gov.welbelio.nls.dtb;

import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;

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
}
