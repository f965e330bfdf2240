/*
 * Supplier whose get calls WebViewCompat.createWebView with a themed context made from the held
 * activity and the phone_login tag.
 */
package app.update;

import java.util.function.Supplier;

import app.web.support.WebAppSupport;
import land.deepseek.app.MainActivity;

public final class PhoneLoginSupplier implements Supplier {
    public final MainActivity activity;

    public PhoneLoginSupplier(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object get() {
        return WebViewCompat.createWebView(WebAppSupport.createThemedContext(activity), "phone_login");
    }
}
