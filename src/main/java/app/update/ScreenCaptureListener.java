package app.update;

/** 屏幕捕获回调 */
public final class ScreenCaptureListener implements android.app.Activity.ScreenCaptureCallback {
    public final Settings2 callback;
    public ScreenCaptureListener(Settings2 g) { callback = g; }
    /**
     * Each capture notification is forwarded to the callback's run().
     */
    @Override public void onScreenCaptured() { callback.run(); }
}
