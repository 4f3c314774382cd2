// Stand-in for the arbiter server: picks the winner among the bids it is sent by the value each
// shows in plain text ("revenue", or "price" for PubMatic); no bid with a value: 204 (no winner).
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArbiterHandler implements StandInServer.Handler {

    @Override
    public StandInServer.Reply handle(StandInServer server, StandInServer.Req req) throws Exception {
        JSONObject body = req.json();
        JSONArray bids = body.optJSONArray("bids");
        JSONObject winner = null;
        double best = Double.NEGATIVE_INFINITY;
        StringBuilder line = new StringBuilder("POST ").append(req.path).append(" id=").append(body.optString("id")).append(" bids=");
        for (int i = 0; bids != null && i < bids.length(); i++) {
            JSONObject bid = bids.getJSONObject(i);
            double value = bid.has("revenue") ? bid.optDouble("revenue") : bid.optDouble("price", Double.NaN);
            line.append(i == 0 ? "" : ",").append(bid.optString("platform")).append(':').append(bid.optString("bidId")).append('=').append(value);
            if (!Double.isNaN(value) && value > best) {
                best = value;
                winner = bid;
            }
        }
        if (winner == null) {
            StandInServer.print(line.append(" -> 204 no winner").toString());
            return new StandInServer.Reply(204, "");
        }
        StandInServer.print(line.append(" -> ").append(winner.optString("platform")).append(':').append(winner.optString("bidId")).toString());
        JSONObject answer = new JSONObject().put("platform", winner.getString("platform")).put("bidId", winner.getString("bidId"));
        if (winner.has("extras")) answer.put("extras", winner.getJSONObject("extras"));
        return StandInServer.Reply.json(answer);
    }
}
