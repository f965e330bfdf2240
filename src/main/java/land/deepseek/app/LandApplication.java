/*
 * Sets up web telemetry and creates the notification channels when the process starts, before any
 * activity or service runs.
 */
package land.deepseek.app;

import android.app.Application;

import app.update.AppNotifications;
import app.update.WebTelemetry;

public final class LandApplication extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();

        WebTelemetry.init(this);

        AppNotifications
                .createNotificationChannels(
                        this
                );
    }
}
