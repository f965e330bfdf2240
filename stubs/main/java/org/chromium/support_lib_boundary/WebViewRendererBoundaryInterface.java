// Stand-in for org.chromium.support_lib_boundary.WebViewRendererBoundaryInterface (shipped in the androidx.webkit AAR).
package org.chromium.support_lib_boundary;

public interface WebViewRendererBoundaryInterface {
    boolean terminate();
}
