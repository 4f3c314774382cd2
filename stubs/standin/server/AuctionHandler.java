// Stand-in for the bid server's auction endpoint: answers a bid request with the bids that
// settings.json lists for the request's ad unit ("adUnits"[i]."bids": "adNetwork", "revenue", and
// as the adapter needs "adm", "creativeType", "networkPlacement", "adapterExtras"), the highest
// revenue ranked first. A CloudX bid without "adm" gets an HTML creative made for the unit.
// No bids: 204 (no fill).
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class AuctionHandler implements StandInServer.Handler {

    @Override
    public StandInServer.Reply handle(StandInServer server, StandInServer.Req req) throws Exception {
        JSONObject body = req.json();
        String auctionId = body.optString("id");
        JSONObject load = body.optJSONObject("load") != null ? body.optJSONObject("load") : new JSONObject();
        String adUnitId = load.optString("adUnitId");
        JSONObject unit = findAdUnit(server.settings(), adUnitId);
        List<JSONObject> bids = new ArrayList<>();
        JSONArray listed = unit == null ? null : unit.optJSONArray("bids");
        for (int i = 0; listed != null && i < listed.length(); i++) bids.add(listed.getJSONObject(i));
        bids.sort((a, b) -> Double.compare(b.optDouble("revenue", 0), a.optDouble("revenue", 0)));

        StringBuilder line = new StringBuilder("POST ").append(req.path).append(" auction=").append(auctionId)
                .append(" adUnit=").append(adUnitId).append(" format=").append(load.optString("format"));
        JSONObject session = body.optJSONObject("session");
        if (session != null && session.has("user")) line.append(" user=").append(session.get("user"));
        if (session != null && session.has("appKeyValues")) line.append(" appKeyValues=").append(session.get("appKeyValues"));
        if (load.has("localExtraParameters")) line.append(" extras=").append(load.get("localExtraParameters"));
        if (load.has("bidderSignals")) line.append(" signals=").append(load.getJSONObject("bidderSignals").names());
        if (load.has("nefta")) line.append(" nuid=").append(load.getJSONObject("nefta").optString("nuid"));

        if (bids.isEmpty()) {
            StandInServer.print(line.append(" -> 204 no bid").toString());
            return new StandInServer.Reply(204, "");
        }
        Map<String, JSONArray> seats = new LinkedHashMap<>();
        for (int rank = 0; rank < bids.size(); rank++) {
            JSONObject b = bids.get(rank);
            String network = b.getString("adNetwork");
            double revenue = b.optDouble("revenue", 0);
            boolean cloudx = network.equalsIgnoreCase("cloudx");
            JSONObject bid = new JSONObject()
                    .put("adNetwork", network)
                    .put("adm", b.has("adm") ? b.getString("adm") : cloudx ? creative(adUnitId, load, b) : "")
                    .put("revenue", revenue)
                    .put("rank", rank + 1)
                    .put("bidPayload", "bid:" + auctionId + ":" + network + ":" + revenue)
                    .put("adapterExtras", b.has("adapterExtras") ? b.getJSONObject("adapterExtras") : new JSONObject());
            if (cloudx) bid.put("creativeType", b.optString("creativeType", "HTML"));
            if (b.has("networkPlacement")) bid.put("networkPlacement", b.getString("networkPlacement"));
            seats.computeIfAbsent(network, n -> new JSONArray()).put(bid);
            line.append(rank == 0 ? " -> " : ", ").append(network).append(':').append(revenue);
        }
        JSONArray seatBids = new JSONArray();
        for (Map.Entry<String, JSONArray> seat : seats.entrySet()) {
            seatBids.put(new JSONObject().put("seat", seat.getKey()).put("bids", seat.getValue()));
        }
        StandInServer.print(line.toString());
        return StandInServer.Reply.json(new JSONObject().put("id", auctionId).put("seatBids", seatBids)
                .put("auctionPayload", "auction:" + auctionId + ":" + adUnitId));
    }

    static JSONObject findAdUnit(JSONObject settings, String adUnitId) throws Exception {
        JSONArray units = settings.optJSONArray("adUnits");
        for (int i = 0; units != null && i < units.length(); i++) {
            if (units.getJSONObject(i).optString("id").equals(adUnitId)) return units.getJSONObject(i);
        }
        return null;
    }

    /** A small HTML ad sized to the request's format, naming its unit and revenue; a click opens a page. */
    private static String creative(String adUnitId, JSONObject load, JSONObject bid) throws Exception {
        String size = load.has("w") ? "width:" + load.optInt("w") + "px;height:" + load.optInt("h") + "px" : "width:100%;height:100%";
        return "<html><body style=\"margin:0\"><a href=\"https://example.com/?adUnit=" + adUnitId + "\" style=\"display:flex;"
                + size + ";align-items:center;justify-content:center;background:#1e6fd9;color:#fff;font:16px sans-serif;"
                + "text-decoration:none\">CloudX ad " + adUnitId + " $" + bid.optDouble("revenue", 0) + "</a></body></html>";
    }
}
