// Stand-in for an external user ID (ids.ExternalUserId) as sent in a bid request's user.ext.eids.
package ids

import org.json.JSONArray
import org.json.JSONObject

class ExternalUserId(val source: String?, val id: String) {
    fun toJson(): JSONObject = JSONObject().put("source", source).put("uids", JSONArray().put(JSONObject().put("id", id)))
}
