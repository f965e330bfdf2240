/*
 * Starts MainActivity under Robolectric against a site server and checks which URL the WebView
 * ends up loading. The three cases are the reset page on a host the probe finds up, the primary
 * origin when no host is up, and a saved page restored without probing. Each test gets its own
 * SiteServer from startSite and closes it in stopSite. The start helper runs setup, then waits on
 * the activity's executor, then idles the main looper, so the probe's result is both posted and
 * handled before any assertion reads the WebView.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.update.SiteOriginPolicy;
import standin.site.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private SiteServer site;

    @Before
    public void startSite() throws Exception {
        site = SiteServer.start();
    }

    @After
    public void stopSite() {
        site.close();
    }

    private MainActivity start(Bundle saved) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
        // An empty task queued behind the probe work returns from get() only after that work.
        // Idling the main looper afterwards runs what it posted; without both steps,
        // getLastLoadedUrl would still be unset.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startLoadsTheOriginTheProbeFindsUp() throws Exception {
        site.upHosts.add("beta.mirror-one.example");
        MainActivity activity = start(null);
        // a host that has not acknowledged this version's shell reset gets the reset page first
        assertEquals("https://beta.mirror-one.example/land-shell-reset", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void startFallsBackToThePrimaryOriginWhenNoneIsUp() throws Exception {
        // Records version 38 as already acknowledged for the primary host in bundled-shell, so the
        // fallback loads the plain root and not the reset page the first test sees.
        RuntimeEnvironment.getApplication().getSharedPreferences("bundled-shell", 0).edit()
                .putString("reset-version:web.mainsite.example", "38").commit();
        MainActivity activity = start(null);
        assertEquals("https://web.mainsite.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void savedPageOnAnAppOriginIsRestoredWithoutAProbe() throws Exception {
        site.upHosts.add("gamma.mirror-one.example");
        Bundle saved = new Bundle();
        MainActivity first = start(null);
        // the page's navigation enters the history that the activity saves
        shadowOf(first.webView).pushEntryToHistory(first.webView.getUrl());
        first.onSaveInstanceState(saved);
        // the race ends at the first healthy origin; the other origins' probes may still be on their way
        Set<String> probed = new HashSet<>();
        // Collects the bare host of every configured origin. The wait below then blocks until each
        // host has logged a GET on "/", so late probe requests from the first start cannot land
        // after the log is cleared.
        for (Object origin : first.originProber.config.getAllOrigins()) {
            probed.add(SiteOriginPolicy.hostOf((String) origin));
        }
        Page.idleUntil(CompletableFuture.runAsync(() -> {
            while (!site.requests("/").stream().filter(r -> "GET".equals(r.method)).map(r -> r.host)
                    .collect(Collectors.toSet()).containsAll(probed)) {
                LockSupport.parkNanos(10_000_000L);
            }
        }));
        // With the log empty and no host up, any probe by the restored activity would both appear
        // as a GET and find nothing; the last two assertions rely on both.
        site.received.clear();
        site.upHosts.clear();

        MainActivity restored = start(saved);

        assertEquals(first.webView.getUrl(), restored.webView.getUrl());
        assertEquals("https://gamma.mirror-one.example", restored.activeOrigin);
        assertTrue(restored.originProber.resolved);
        assertTrue(site.requests("/").stream().noneMatch(r -> "GET".equals(r.method)));
    }
}
