/*
 * Host stand-in: the site's telemetry sinks on every up origin. POST /api/telemetry takes a JSON body
 * {"events":[...]} of event lines; POST /glitchtip/envelope/ takes a Sentry envelope (header line, item
 * header line, item payload). Each keeps what it accepted so a run can read it back, and answers as a
 * sink does: 200 with the count or the envelope's event id, 400 for a body it cannot read, 405 for
 * another method. A host that is not up falls through to the site's 503.
 */
package standin.site;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TelemetryRoutes implements SiteServer.Route {
    public static final String EVENTS_PATH = "/api/telemetry";
    public static final String ENVELOPE_PATH = "/glitchtip/envelope/";

    /** The event lines accepted, in arrival order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    /** The envelopes accepted: [0] header, [1] item header, [2] event, in arrival order. */
    public final List<JSONObject[]> envelopes = new CopyOnWriteArrayList<>();
    private final SiteServer site;

    private TelemetryRoutes(SiteServer site) {
        this.site = site;
    }

    /** Adds the telemetry routes to the site. */
    public static TelemetryRoutes install(SiteServer site) {
        TelemetryRoutes routes = new TelemetryRoutes(site);
        site.route(routes);
        return routes;
    }

    /** The accepted events with this name. */
    public List<JSONObject> events(String name) {
        List<JSONObject> out = new CopyOnWriteArrayList<>();
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                out.add(event);
            }
        }
        return out;
    }

    @Override
    public SiteServer.Response answer(SiteServer.Request request) {
        boolean eventsPath = EVENTS_PATH.equals(request.path);
        boolean envelopePath = ENVELOPE_PATH.equals(request.path);
        if ((!eventsPath && !envelopePath) || request.host == null || !site.upHosts.contains(request.host)) {
            return null;
        }
        if (!"POST".equals(request.method)) {
            return SiteServer.Response.text(405, "application/json", "{\"detail\":\"method not allowed\"}");
        }
        try {
            if (eventsPath) {
                JSONArray batch = new JSONObject(request.bodyText()).getJSONArray("events");
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
                return SiteServer.Response.text(200, "application/json", new JSONObject().put("accepted", batch.length()).toString());
            }
            String[] lines = request.bodyText().split("\n");
            if (lines.length < 3) {
                throw new JSONException("envelope needs a header, an item header and an item");
            }
            JSONObject header = new JSONObject(lines[0]);
            JSONObject item = new JSONObject(lines[1]);
            JSONObject event = new JSONObject(lines[2]);
            String id = header.getString("event_id");
            if (!id.equals(event.optString("event_id"))) {
                throw new JSONException("event_id differs between the header and the event");
            }
            envelopes.add(new JSONObject[]{header, item, event});
            return SiteServer.Response.text(200, "application/json", new JSONObject().put("id", id).toString());
        } catch (JSONException e) {
            return SiteServer.Response.text(400, "application/json", "{\"detail\":" + JSONObject.quote(e.getMessage()) + "}");
        }
    }
}
