/*
 * Static helpers for system bar appearance and for process exit history. Each bar method passes
 * the light-bar flag as the mask. Turning a flag on sets that one bit, and turning it off passes 0
 * for it, so other appearance bits are left untouched.
 */
package app.update;

import android.app.ActivityManager;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class SystemBarsHelper {

    public static void enableLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void disableLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void enableLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void disableLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /**
     * A pid of 0 asks for every process of the package, capped at the five most recent records.
     */
    public static List getProcessExitReasons(ActivityManager manager, String packageName) {
        return manager.getHistoricalProcessExitReasons(packageName, 0, 5);
    }
}
