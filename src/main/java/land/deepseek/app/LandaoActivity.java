/*
 * Separate activity entry point that inherits MainActivity unchanged.
 */
package land.deepseek.app;

public final class LandaoActivity extends MainActivity {
}
