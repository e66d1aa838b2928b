/*
 * Stand-in for LG's ActivityManagerEx (android.app in LG's device framework, which no registry serves).
 * On an LG device the activity service is one and reports activity triggers; elsewhere the activity
 * service is not one, so its callers fall back and nothing reaches these methods.
 */
package android.app;

import com.lge.frameworks.IActivityTrigger;

public class ActivityManagerEx {

    public void registerActivityTrigger(IActivityTrigger trigger) {
    }

    public void unregisterActivityTrigger(IActivityTrigger trigger) {
    }
}
