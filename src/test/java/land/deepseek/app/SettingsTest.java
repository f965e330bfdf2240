package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.update.AppNotifications;
import app.update.WebTelemetry;

/** LandNative app settings: theme, brand identity, render mode, status bar, invite, outside links, diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Page page;

    @After
    public void close() {
        AppNotifications.activeTags.clear();
        if (page != null) page.close();
    }

    /** Posts {"id":1,"type":type,…pairs} on LandNative and returns the reply. */
    private JSONObject ask(String type, String... pairs) throws Exception {
        JSONObject request = new JSONObject().put("id", 1).put("type", type);
        for (int i = 0; i < pairs.length; i += 2) request.put(pairs[i], pairs[i + 1]);
        page.post("LandNative", request.toString());
        return page.reply("LandNative");
    }

    @Test
    public void darkThemeGivesDarkDialogsAndWindow() throws Exception {
        page = Page.start().finish();
        assertTrue(ask("set-theme", "preference", "dark").getBoolean("dark"));
        assertEquals(0xFF1E1E1E, ((ColorDrawable) shadowOf(page.activity.getWindow()).getBackgroundDrawable()).getColor());
        page.finish(); // a day-mode page finishing keeps the dark theme's bars (light icons)
        assertEquals(0, page.activity.getWindow().getInsetsController().getSystemBarsAppearance() & (8 | 16));

        // the page opens a preview popup on a user gesture
        WebView main = page.activity.webView;
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 1, main.new WebViewTransport());
        assertTrue(shadowOf(main).getWebChromeClient().onCreateWindow(main, false, true, message));
        android.app.Dialog dialog = page.activity.previewDialog;
        assertEquals(0x20, dialog.getContext().getResources().getConfiguration().uiMode & 0x30);
        View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(0xFF1E1E1E, ((ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void brandSwitchMovesTheLauncherAndClearsShortcutsAndAlerts() throws Exception {
        page = Page.start().finish();
        MainActivity activity = page.activity;
        shadowOf(activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        page.post("LandNotify", new JSONObject().put("id", 2).put("type", "show-alert")
                .put("sessionId", "s1").put("title", "t").put("body", "b")
                .put("icon", new JSONObject().put("type", "preset").put("id", "spark").put("color", "#4D6BFE")).toString());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(1, shortcuts.getDynamicShortcuts().size());

        JSONObject reply = ask("set-brand-identity", "identity", "landao");
        assertEquals("landao", reply.getString("identity"));
        assertTrue(reply.getBoolean("changed"));
        PackageManager pm = activity.getPackageManager();
        ComponentName landao = new ComponentName(activity, LandaoActivity.class);
        ComponentName classic = new ComponentName(activity, MainActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(landao));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(classic));
        assertEquals(0, notifications.getActiveNotifications().length);
        assertEquals(0, shortcuts.getDynamicShortcuts().size());

        assertFalse(ask("set-brand-identity", "identity", "landao").getBoolean("changed"));

        assertTrue(ask("set-brand-identity", "identity", "classic").getBoolean("changed"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(classic));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(landao));
    }

    @Test
    public void renderModeSetIsTheOneTheNextWebViewBuildUses() throws Exception {
        page = Page.start().finish();
        assertFalse(page.activity.softwareRender);
        assertEquals("software", ask("set-render-mode", "mode", "software").getString("mode"));

        page.launch();
        assertTrue(page.activity.softwareRender);
        assertEquals(View.LAYER_TYPE_SOFTWARE, page.activity.webView.getLayerType());
    }

    @Test
    public void statusBarIconsFollowThePageColour() throws Exception {
        page = Page.start().finish();
        android.view.WindowInsetsController bars = page.activity.getWindow().getInsetsController();
        assertFalse(ask("set-status-bar-color", "color", "rgb(250, 250, 250)").getBoolean("lightText"));
        assertEquals(8, bars.getSystemBarsAppearance() & 8);
        assertTrue(ask("set-status-bar-color", "color", "rgb(20,20,30)").getBoolean("lightText"));
        assertEquals(0, bars.getSystemBarsAppearance() & 8);
    }

    @Test
    public void apkInviteGoesToThePageOnce() throws Exception {
        File apk = File.createTempFile("base", ".apk");
        Files.write(apk.toPath(), signedApkWithPair(0x44534C49, "U0123456789AB"));
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        page = Page.start().finish();
        assertEquals("U0123456789AB", page.activity.getSharedPreferences("sales-distribution", 0).getString("invite", null));

        assertEquals("U0123456789AB", ask("invite").getString("invite"));
        page.finish(); // the page reloads
        assertEquals("", ask("invite").getString("invite"));
    }

    @Test
    public void openInBrowserHandsAnHttpsLinkToTheSystem() throws Exception {
        page = Page.start().finish();
        assertFalse(ask("open-in-browser", "url", "https://docs.example.org/a?b=1").has("error"));
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://docs.example.org/a?b=1", started.getDataString());
    }

    @Test
    public void diagnosticsAnswersFeaturesMemoryUserAgentWebViewAndLaunchId() throws Exception {
        page = Page.start().finish();
        JSONObject reply = ask("diagnostics");
        assertEquals(10, reply.getJSONObject("features").length());
        assertTrue(reply.getJSONObject("memory").getLong("javaHeapMaxKb") > 0);
        assertFalse(reply.getString("userAgent").isEmpty());
        assertTrue(reply.has("webViewPackage") && reply.has("webViewVersion"));
        assertEquals(WebTelemetry.instance.launchId, reply.getString("launchId"));
    }

    @Test
    public void badValuesAreRefusedAndChangeNothing() throws Exception {
        page = Page.start().finish();
        MainActivity activity = page.activity;
        assertTrue(ask("set-theme", "preference", "Dark").has("error"));
        assertEquals("system", app.web.support.WebAppSupport.getThemePreference(activity));
        assertTrue(ask("set-render-mode", "mode", "gpu").has("error"));
        assertEquals("auto", app.update.WebViewCompat.getUserRenderMode(activity));
        assertTrue(ask("set-brand-identity", "identity", "other").has("error"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, LandaoActivity.class)));
        assertTrue(ask("open-in-browser", "url", "http://docs.example.org/").has("error"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anUnreadableColourFollowsTheThemeAndSystemThemeFollowsNightMode() throws Exception {
        RuntimeEnvironment.setQualifiers("+night");
        page = Page.start().finish();
        assertTrue(ask("set-theme", "preference", "system").getBoolean("dark"));
        assertTrue(ask("set-status-bar-color", "color", "#ffffff").getBoolean("lightText"));
        assertFalse(ask("set-theme", "preference", "light").getBoolean("dark"));
        assertFalse(ask("set-status-bar-color", "color", "rgba(0,0,0,0)").getBoolean("lightText"));
    }

    /** A zip with no entries whose APK signing block holds one id-value pair. */
    private static byte[] signedApkWithPair(int id, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        long blockSize = 8 + 4 + v.length + 24;
        ByteBuffer b = ByteBuffer.allocate((int) (8 + blockSize + 22)).order(ByteOrder.LITTLE_ENDIAN);
        b.putLong(blockSize).putLong(4 + v.length).putInt(id).put(v).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        int centralDir = b.position();
        b.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(centralDir).putShort((short) 0);
        return b.array();
    }
}
