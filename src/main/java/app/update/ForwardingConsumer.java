package app.update;

import android.content.Intent;

import java.util.function.Consumer;

import app.intent.IntentHandler;

/**
 * Dispatches on kind: 0 hands an Intent to an IntentHandler, and any other kind posts a String
 * message.
 */
public final class ForwardingConsumer implements Consumer {
    public final int kind; // 0 = Intent handler, otherwise = String message posted to the reply proxy
    public final Object target;

    public ForwardingConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object arg) {
        switch (kind) {
            case 0:
                ((IntentHandler) target).handle((Intent) arg);
                return;
            default: {
                v.g_2 holder = (v.g_2) target;
                String message = (String) arg;
                // When the WEB_MESSAGE_LISTENER check fails, the exception from WebViewFeatureInternal.getUnsupportedOperationException() is thrown and nothing
                // is posted.
                if (!webinternal.WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupportedByWebView()) {
                    throw webinternal.WebViewFeatureInternal.getUnsupportedOperationException();
                }
                holder.a.postMessage(message);
                return;
            }
        }
    }
}
