// Stand-in for androidx.core.view.OnApplyWindowInsetsListener (shrunk name n.c_2).
package n;

import android.view.View;

public interface c_2 {
    w a(View view, w insets);
}
