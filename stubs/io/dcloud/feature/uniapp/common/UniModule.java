/* Stand-in for the uni-app host SDK (no registry serves it): the base of a native module. */
package io.dcloud.feature.uniapp.common;

public class UniModule {
    /** The instance the host hands the module; mWXSDKInstance is its older name and holds the same one. */
    protected UniSDKInstance mUniSDKInstance;
    protected UniSDKInstance mWXSDKInstance;

    public void setUniSDKInstance(UniSDKInstance instance) {
        mUniSDKInstance = instance;
        mWXSDKInstance = instance;
    }

    /** The host forwards the Activity's permission answers here. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
