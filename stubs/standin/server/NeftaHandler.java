// Stand-in for the Nefta init endpoint: a player without a nuid gets a new one, a known nuid is
// answered back.
package standin.server;

import java.util.UUID;
import org.json.JSONObject;

public class NeftaHandler implements StandInServer.Handler {

    @Override
    public StandInServer.Reply handle(StandInServer server, StandInServer.Req req) throws Exception {
        JSONObject body = req.json();
        String nuid = body.optString("nuid");
        boolean isNew = nuid.isEmpty();
        if (isNew) nuid = UUID.randomUUID().toString();
        StandInServer.print("POST " + req.path + " session_id=" + body.optInt("session_id") + " bundle=" + body.optString("app_bundle")
                + " -> nuid=" + nuid + (isNew ? " (new player)" : ""));
        return StandInServer.Reply.json(new JSONObject().put("nuid", nuid));
    }
}
