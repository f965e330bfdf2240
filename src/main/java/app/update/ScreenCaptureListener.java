/*
 * Forwards each screen-capture notification from the activity to the breadcrumb's run method.
 */
package app.update;

/** 屏幕捕获回调 */
public final class ScreenCaptureListener implements android.app.Activity.ScreenCaptureCallback {
    public final ScreenCaptureBreadcrumb callback;
    public ScreenCaptureListener(ScreenCaptureBreadcrumb breadcrumb) { callback = breadcrumb; }
    @Override public void onScreenCaptured() { callback.run(); }
}
