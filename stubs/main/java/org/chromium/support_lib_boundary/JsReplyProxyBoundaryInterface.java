// Stand-in for org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface (shipped in the androidx.webkit AAR).
package org.chromium.support_lib_boundary;

public interface JsReplyProxyBoundaryInterface {
    void postMessage(String message);
}
