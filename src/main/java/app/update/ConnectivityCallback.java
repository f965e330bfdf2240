/*
 * One network callback class serves three listeners, selected by kind. Kind 0 aborts or restarts
 * an UpdateManager's silent download, kind 1 reports network switches to MainActivity, and kind 2
 * tracks the active network and system proxy for WebViewProxy. target is cast according to kind,
 * so it must match the kind given to the constructor. Events a kind does not handle fall through
 * to the base NetworkCallback, except in onAvailable, where every kind other than 0 and 1 takes
 * the proxy path.
 */
package app.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import land.deepseek.app.MainActivity;

public final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    public ConnectivityCallback(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    public final int kind;
    public final Object target;

    @Override
    public void onCapabilitiesChanged(final Network network, final NetworkCapabilities networkCapabilities) {
        switch (kind) {
            case 0:
                // Leaving unmetered Wi-Fi during a silent download raises abortFlag. Regaining it
                // while no check is running posts an UpdateRunnable to the main thread.
                if (((UpdateManager) target).silentDownloading && !((UpdateManager) target).isUnmeteredWifi()) {
                    ((UpdateManager) target).abortFlag.set(true);
                } else if (!((UpdateManager) target).checking && ((UpdateManager) target).isUnmeteredWifi()) {
                    ((UpdateManager) target).postOnMain(new UpdateRunnable(((UpdateManager) target), 1));
                }
                break;
            default:
                super.onCapabilitiesChanged(network, networkCapabilities);
        }
    }

    @Override
    public void onAvailable(final Network network) {
        switch (kind) {
            case 0:
                ((UpdateManager) target).postOnMain(new androidx.activity.i_2(2, this));
                break;
            case 1:
                if (network != null) {
                    final long handle = network.getNetworkHandle();
                    final MainActivity activity = (MainActivity) target;
                    // While the stored handle is 0, the first network only records its handle. A
                    // later, different handle (for example 100, then 200) posts a
                    // NetworkSwitchTask.
                    if (activity.lastNetworkHandle != 0L && handle != activity.lastNetworkHandle) {
                        activity.lastNetworkHandle = handle;
                        activity.mainHandler.post(new NetworkSwitchTask(activity, 3));
                    } else activity.lastNetworkHandle = handle;
                }
                break;
            default:
                // The previous network is read and replaced under WebViewProxy.lock. Caches are
                // reset only when a known network is replaced by a different one, not when the
                // first network arrives.
                final boolean changed;
                synchronized(WebViewProxy.lock) {
                    final Network previous = WebViewProxy.activeNetwork;
                    changed = previous != null && !previous.equals(network);
                    WebViewProxy.activeNetwork = network;
                }
                if (changed) {
                    WebViewProxy.clearProxyCaches();
                    WebViewProxy.resetProxyState();
                }
                // Proxy state is re-read without link properties and posted to the main handler.
                final boolean currentProxySelected = WebViewProxy.isSystemProxyEnabled((Context) target, null);
                WebViewProxy.mainHandler.post(new SystemProxyChangeTask(1, currentProxySelected));
        }
    }

    @Override
    public void onLinkPropertiesChanged(final Network network, final LinkProperties linkProperties) {
        switch (kind) {
            case 2:
                // A link change re-reads proxy settings from the new LinkProperties.
                final boolean proxySelected = WebViewProxy.isSystemProxyEnabled((Context) target, linkProperties);
                WebViewProxy.mainHandler.post(new SystemProxyChangeTask(0, proxySelected));
                break;
            default:
                super.onLinkPropertiesChanged(network, linkProperties);
        }
    }

    @Override
    public void onLost(final Network network) {
        switch (kind) {
            case 0:
                if (((UpdateManager) target).silentDownloading && !((UpdateManager) target).isUnmeteredWifi()) {
                    ((UpdateManager) target).abortFlag.set(true);
                }
                break;
            case 2:
                // The stored network is cleared only if it is the one that was lost, but proxy
                // caches are reset on every loss.
                synchronized (WebViewProxy.lock) {
                    if (network != null && network.equals(WebViewProxy.activeNetwork)) {
                        WebViewProxy.activeNetwork = null;
                    }
                }
                WebViewProxy.clearProxyCaches();
                WebViewProxy.resetProxyState();
                break;
            default:
                super.onLost(network);
        }
    }
}
