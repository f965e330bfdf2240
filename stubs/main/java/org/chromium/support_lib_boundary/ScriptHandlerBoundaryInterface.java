// Stand-in for org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface (shipped in the androidx.webkit AAR).
package org.chromium.support_lib_boundary;

public interface ScriptHandlerBoundaryInterface {
    /** Removes the document-start script this handle stands for. */
    void remove();
}
