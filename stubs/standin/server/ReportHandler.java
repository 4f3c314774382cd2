// Stand-in for the SDK's reporting endpoints (win/loss and bulk tracking, event, metrics, crash and
// remote-log telemetry, ILRD): prints each report's main fields and answers 204.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler implements StandInServer.Handler {

    @Override
    public StandInServer.Reply handle(StandInServer server, StandInServer.Req req) throws Exception {
        StandInServer.print("POST " + req.path + " " + summary(req.body.trim()));
        return new StandInServer.Reply(204, "");
    }

    /** Top-level keys with short values, skipping the bulky envelope parts (sdk, header). */
    private static String summary(String body) throws Exception {
        if (body.startsWith("[")) {
            JSONArray array = new JSONArray(body);
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) out.append(i == 0 ? "" : "; ").append(summary(array.get(i).toString()));
            return out.append("]").toString();
        }
        if (!body.startsWith("{")) return body;
        JSONObject json = new JSONObject(body);
        StringBuilder out = new StringBuilder();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("sdk") || key.equals("header")) continue;
            String value = String.valueOf(json.get(key));
            out.append(out.length() == 0 ? "" : " ").append(key).append('=')
                    .append(value.length() > 160 ? value.substring(0, 160) + "..." : value);
        }
        return out.toString();
    }
}
