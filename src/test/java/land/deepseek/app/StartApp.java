package land.deepseek.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.site.SiteServer;

/**
 * The start example: starts the app the way Android does, with the site stand-in up, and prints
 * what the start did. Run by the README's start command; surefire does not pick it up by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        try (SiteServer site = SiteServer.start()) {
            site.upHosts.add(System.getProperty("start.up", "alpha.mirror-one.example"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            activity.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();

            for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
                System.out.println("channel: " + channel.getId() + " (" + channel.getName() + ")");
            }
            System.out.println("origins up: " + site.upHosts);
            System.out.println("probe chose: " + activity.originProber.currentOrigin);
            System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        }
    }
}
