// Stand-in for the SDK config server: answers the init request from settings.json.
package standin.server;

import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /config: an app key that settings.json lists gets the config (its ad units and bidders, and
 * this server's own endpoints); any other key gets 401.
 */
final class ConfigHandler implements StandInServer.Handler {

    @Override
    public StandInServer.Reply handle(StandInServer server, StandInServer.Req req) throws Exception {
        JSONObject body = req.json();
        String appKey = req.bearer();
        StandInServer.print(req.method + " " + req.path + " appKey=" + appKey
                + " sdk=" + body.optJSONObject("sdk") + " privacy=" + body.optJSONObject("privacy")
                + " adapters=" + body.optJSONArray("adapters"));

        JSONObject settings = server.settings();
        JSONArray keys = settings.optJSONArray("appKeys");
        boolean known = false;
        for (int i = 0; keys != null && i < keys.length(); i++) known |= keys.getString(i).equals(appKey);
        if (!known) return new StandInServer.Reply(401, "{\"error\":\"unknown app key\"}");

        String base = server.baseUrl();
        JSONObject config = new JSONObject()
                .put("configPayload", "standin-" + UUID.randomUUID())
                .put("country", settings.optString("country", "US"))
                .put("testMode", true)
                .put("auctionEndpointUrl", base + "/auction")
                .put("arbiterEndpointUrl", base + "/arbiter")
                .put("sdkInitEndpointUrl", base + "/telemetry/event/init")
                .put("sdkBidReqEndpointUrl", base + "/telemetry/event/bidreq")
                .put("sdkLoadSuccessEndpointUrl", base + "/telemetry/event/loadsuccess")
                .put("sdkLossEndpointUrl", base + "/telemetry/event/loss")
                .put("sdkImpressionEndpointUrl", base + "/telemetry/event/impression")
                .put("sdkClickEndpointUrl", base + "/telemetry/event/click")
                .put("sdkRewardEndpointUrl", base + "/telemetry/event/reward")
                .put("sdkErrorEndpointUrl", base + "/telemetry/event/error")
                .put("metricsEndpointUrl", base + "/telemetry/metrics")
                .put("metrics", new JSONObject().put("sendIntervalSeconds", 10))
                .put("crashEndpointUrl", base + "/telemetry/crash")
                .put("remoteLogEndpointUrl", base + "/telemetry/logs")
                .put("remoteLog", new JSONObject().put("minLevel", "WARN").put("flushIntervalSeconds", 10))
                .put("winLossEndpointUrl", base + "/track/winloss")
                .put("winLossPayload", settings.optJSONObject("winLossPayload") == null ? new JSONObject() : settings.getJSONObject("winLossPayload"))
                .put("bulkEventsEndpointUrl", base + "/track/events")
                .put("ilrdEndpointUrl", base + "/ilrd")
                .put("neftaEndpointUrl", base + "/nefta/init")
                .put("bidders", settings.optJSONObject("bidders") == null ? new JSONObject() : settings.getJSONObject("bidders"));

        JSONArray units = new JSONArray();
        JSONArray configured = settings.getJSONArray("adUnits");
        for (int i = 0; i < configured.length(); i++) {
            JSONObject unit = new JSONObject(configured.getJSONObject(i).toString());
            unit.remove("bids");
            if (!unit.has("name")) unit.put("name", unit.getString("id"));
            units.put(unit);
        }
        return StandInServer.Reply.json(config.put("adUnits", units));
    }
}
