/* Stand-in for the uni-app host SDK (no registry serves it): the page instance a module belongs to. */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    /** The host's Activity. */
    public Context getContext() {
        return context;
    }
}
