/* Stand-in for the uni-app host SDK (no registry serves it): the JS function a module answers through. */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers once; the host drops the JS function afterwards. */
    void invoke(Object data);

    /** Answers and keeps the JS function for further answers. */
    void invokeAndKeepAlive(Object data);
}
