/*
 * On each global layout pass of a MainActivity, tracks a measured legacy keyboard height. It asks
 * for insets to be reapplied when that height drops while the IME inset exceeds the bar inset. It
 * then pads content using the system bar side insets and the larger bottom value.
 */
package app.update;

import android.os.Build;
import android.view.ViewTreeObserver;

import land.deepseek.app.MainActivity;
import layout.LayoutHelper;

/**
 * 全局布局变化时重新计算底部留白并应用到页面。
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MainActivity activity;

    public LayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        MainActivity a = activity;
        // Destroyed, finishing, not yet laid out and (below) paused activities are skipped, which
        // leaves legacyKeyboardHeight unchanged.
        if (a.isDestroyed() || a.isFinishing() || a.rootLayout == null) return;
        if (!a.resumed) return;
        int previousHeight = a.legacyKeyboardHeight;
        int currentHeight = a.measureLegacyKeyboardHeight();
        // legacyKeyboardHeight keeps this pass's measured height for comparison on the next pass.
        a.legacyKeyboardHeight = currentHeight;
        // Relayout only when the height shrank and imeBottomInset exceeds systemBarInsets.bottom.
        if (currentHeight < previousHeight && a.imeBottomInset > a.systemBarInsets.bottom) {
            LayoutHelper.requestApplyInsets(a.rootLayout);
        }
        // From API 30 the measured height is ignored. Below it, the measured height also competes:
        // bar 48, IME 0 and measured 600 give a bottom inset of 600.
        int bottomInset = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Math.max(Math.max(0, a.systemBarInsets.bottom), Math.max(0, a.imeBottomInset))
                : Math.max(Math.max(Math.max(0, a.systemBarInsets.bottom), Math.max(0, a.imeBottomInset)), Math.max(0, currentHeight));
        a.applyContentPadding(a.systemBarInsets.left, a.systemBarInsets.top, a.systemBarInsets.right, bottomInset);
    }
}
