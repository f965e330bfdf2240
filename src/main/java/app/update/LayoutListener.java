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
        if (a.isDestroyed() || a.isFinishing() || a.rootLayout == null) return;
        // Layout changes are ignored while the activity is not resumed.
        if (!a.resumed) return;
        int prevBlank = a.blankRetryCount;
        int currentHeight = a.measureHeight();
        // blankRetryCount keeps this pass's measured height for comparison on the next pass.
        a.blankRetryCount = currentHeight;
        // Relayout only when the height shrank and layoutPassCount exceeds uiState.bottom.
        if (currentHeight < prevBlank && a.layoutPassCount > a.uiState.bottom) {
            LayoutHelper.requestLayoutUpdate(a.rootLayout);
        }
        // Before R, the measured height also takes part in the max. All terms are clamped at 0.
        int imeHit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Math.max(Math.max(0, a.uiState.bottom), Math.max(0, a.layoutPassCount))
                : Math.max(Math.max(Math.max(0, a.uiState.bottom), Math.max(0, a.layoutPassCount)), Math.max(0, currentHeight));
        a.applyInsets(a.uiState.left, a.uiState.top, a.uiState.right, imeHit);
    }
}
