// Stand-in for androidx.core.view.WindowInsetsCompat (shrunk name n.w): the window's insets, read by
// type mask through its implementation a (bits as in WindowInsetsCompat.Type: 1 status bars,
// 2 navigation bars, 4 caption bar, 8 IME, 16 system gestures, 32 mandatory system gestures,
// 64 tappable element, 128 display cutout).
package n;

import android.os.Build;
import android.view.WindowInsets;

public final class w {
    /** CONSUMED: insets fully used, nothing left for the children. */
    public static final w b = new w(null);

    public final Impl a;

    public w(WindowInsets insets) {
        this.a = new Impl(insets);
    }

    /** The platform insets to hand back to the framework. */
    WindowInsets toWindowInsets(WindowInsets original) {
        if (a.insets != null) {
            return a.insets;
        }
        return Build.VERSION.SDK_INT >= 30 ? WindowInsets.CONSUMED : original.consumeSystemWindowInsets();
    }

    public static final class Impl {
        final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        /** The insets of the given types, combined. */
        public k.b_2 f(int typeMask) {
            if (insets == null) {
                return new k.b_2(0, 0, 0, 0);
            }
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets value = insets.getInsets(platformTypes(typeMask));
                return new k.b_2(value.left, value.top, value.right, value.bottom);
            }
            // Before API 30 the platform reports the system window insets only; the IME alone
            // reads as none.
            if (typeMask == 8) {
                return new k.b_2(0, 0, 0, 0);
            }
            return new k.b_2(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        }

        private static int platformTypes(int typeMask) {
            int types = 0;
            if ((typeMask & 1) != 0) types |= WindowInsets.Type.statusBars();
            if ((typeMask & 2) != 0) types |= WindowInsets.Type.navigationBars();
            if ((typeMask & 4) != 0) types |= WindowInsets.Type.captionBar();
            if ((typeMask & 8) != 0) types |= WindowInsets.Type.ime();
            if ((typeMask & 16) != 0) types |= WindowInsets.Type.systemGestures();
            if ((typeMask & 32) != 0) types |= WindowInsets.Type.mandatorySystemGestures();
            if ((typeMask & 64) != 0) types |= WindowInsets.Type.tappableElement();
            if ((typeMask & 128) != 0) types |= WindowInsets.Type.displayCutout();
            return types;
        }
    }
}
