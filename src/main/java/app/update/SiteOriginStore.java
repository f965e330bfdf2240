package app.update;

import android.content.Context;

/**
 * The application context through which the origin policy and the resolver read and keep their
 * state (prefs "deepseek_site_origins").
 */
public final class SiteOriginStore {
    public final Context context;

    public SiteOriginStore(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }
}
