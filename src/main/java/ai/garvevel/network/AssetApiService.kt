/*
 * Sends the asset and trip REST requests and hands each outcome back to its callback. Each public
 * method turns its arguments into a method, a path with percent-encoded ids, an optional JSON body
 * and a parser for the reply text, then passes them to request. request does all the work on the
 * pooled background threads: it builds the URL, sets the key, User-Agent and user-id headers from
 * UserAgentInfo, reads the reply and posts either the parsed value or an AssetException to the
 * main looper. Asset calls pass no cluster, while trip calls forward theirs. The executor and
 * UserAgentInfo's values are the only state the calls share.
 */
package ai.garvevel.network

import ai.garvevel.network.create.AssetCreationResponse
import ai.garvevel.network.dataupload.AssetTrackingInfo
import ai.garvevel.network.get.GetAssetResponse
import ai.garvevel.network.trip.TripProfile
import ai.garvevel.network.trip.TripUpdateProfile
import ai.garvevel.network.trip.entity.Trip
import ai.garvevel.network.trip.entity.TripSummary
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * Client of the asset-tracking REST API. Each call runs on a shared background executor and
 * reports to its callback on the main thread.
 *
 * The key travels in the header named keyOfRequestHeader when that is non-empty, otherwise as
 * query parameter `key`; a non-empty cluster goes as query parameter `cluster`.
 */
object AssetApiService {
    /**
     * A cached pool gives each call an idle or a new thread, so a slow request never holds up the
     * next one.
     */
    private val executor = Executors.newCachedThreadPool()

    fun bindAsset(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        assetId: String,
        deviceId: String,
        callback: AssetApiCallback<Unit>
    ) {
        // The body is {"device_id": deviceId}. The empty parser ignores the reply text, so any 2xx
        // status counts as success.
        val body = JSONObject().put("device_id", deviceId)
        request("POST", baseUrl, "/assets/${encode(assetId)}/bind", apiKey, keyOfRequestHeader, null, body, callback) {}
    }

    fun createAsset(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        assetProfile: AssetProfile,
        callback: AssetApiCallback<AssetCreationResponse>
    ) {
        // getString throws when the reply has no id, and request reports that as a -1 failure.
        request("POST", baseUrl, "/assets", apiKey, keyOfRequestHeader, null, assetProfile.toJson(), callback) {
            AssetCreationResponse(JSONObject(it).getString("id"))
        }
    }

    fun getAssetDetail(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        assetId: String,
        callback: AssetApiCallback<GetAssetResponse>
    ) {
        request("GET", baseUrl, "/assets/${encode(assetId)}", apiKey, keyOfRequestHeader, null, null, callback) {
            val json = JSONObject(it)
            // Only id is required. custom_id, name and description use optString, so missing ones
            // arrive as "". attributes is empty when the reply has none.
            GetAssetResponse(
                json.getString("id"),
                json.optString("custom_id"),
                json.optString("name"),
                json.optString("description"),
                json.attributes()
            )
        }
    }

    fun updateAssetDetail(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        assetId: String,
        assetProfile: AssetProfile,
        callback: AssetApiCallback<Unit>
    ) {
        request("PUT", baseUrl, "/assets/${encode(assetId)}", apiKey, keyOfRequestHeader, null, assetProfile.toJson(), callback) {}
    }

    /**
     * Reports the new trip's id, or "" when the reply carries none.
     */
    fun startTrip(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        assetId: String,
        tripProfile: TripProfile,
        cluster: String?,
        callback: AssetApiCallback<String>
    ) {
        // TripProfile("t1", "Morning") gives
        // {"name":"Morning","description":"","attributes":{},"asset_id":assetId,"custom_id":"t1"}.
        val body = profileJson(tripProfile.name, tripProfile.description, tripProfile.attributes)
            .put("asset_id", assetId)
            .put("custom_id", tripProfile.customId)
        request("POST", baseUrl, "/trips", apiKey, keyOfRequestHeader, cluster, body, callback) {
            // optString yields "" for a missing id, where createAsset's getString fails the call
            // instead.
            JSONObject(it).optString("id")
        }
    }

    fun endTrip(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        tripId: String,
        cluster: String?,
        callback: AssetApiCallback<Unit>
    ) {
        // With no body, request sends no Content-Type and leaves output off.
        request("POST", baseUrl, "/trips/${encode(tripId)}/end", apiKey, keyOfRequestHeader, cluster, null, callback) {}
    }

    fun updateTrip(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        tripId: String,
        assetId: String,
        tripUpdateProfile: TripUpdateProfile,
        cluster: String?,
        callback: AssetApiCallback<Unit>
    ) {
        // The update body carries asset_id but no custom_id.
        val body = profileJson(tripUpdateProfile.name, tripUpdateProfile.description, tripUpdateProfile.attributes)
            .put("asset_id", assetId)
        request("PUT", baseUrl, "/trips/${encode(tripId)}", apiKey, keyOfRequestHeader, cluster, body, callback) {}
    }

    fun getTripInfo(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        tripId: String,
        cluster: String?,
        callback: AssetApiCallback<Trip>
    ) {
        request("GET", baseUrl, "/trips/${encode(tripId)}", apiKey, keyOfRequestHeader, cluster, null, callback) {
            val json = JSONObject(it)
            // A missing started_at reads as 0. isNull is true both for an absent ended_at and for
            // a JSON null, so both give null.
            Trip(
                json.getString("id"),
                json.optString("asset_id"),
                json.optString("custom_id"),
                json.optString("name"),
                json.optString("description"),
                json.attributes(),
                json.optString("state"),
                json.optLong("started_at"),
                if (json.isNull("ended_at")) null else json.getLong("ended_at")
            )
        }
    }

    fun tripSummary(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        tripId: String,
        cluster: String?,
        callback: AssetApiCallback<TripSummary>
    ) {
        // Every numeric field uses a get call, so a reply missing distance, duration or
        // location_count fails with -1.
        request("GET", baseUrl, "/trips/${encode(tripId)}/summary", apiKey, keyOfRequestHeader, cluster, null, callback) {
            val json = JSONObject(it)
            TripSummary(
                json.getString("id"),
                json.optString("asset_id"),
                json.getDouble("distance"),
                json.getDouble("duration"),
                json.getInt("location_count")
            )
        }
    }

    fun deleteTrip(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        tripId: String,
        cluster: String?,
        callback: AssetApiCallback<Unit>
    ) {
        request("DELETE", baseUrl, "/trips/${encode(tripId)}", apiKey, keyOfRequestHeader, cluster, null, callback) {}
    }

    /**
     * context and dataIds are not sent: the caller keeps dataIds to settle the batch when the
     * callback fires.
     */
    @Suppress("UNUSED_PARAMETER")
    fun uploadLocationData(
        baseUrl: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        context: Context,
        assetId: String,
        assetTrackInfo: AssetTrackingInfo,
        dataIds: List<Long>,
        callback: AssetApiCallback<Unit>
    ) {
        // The body is AssetTrackingInfo.toJson: the device id plus the batch of fixes.
        request("POST", baseUrl, "/assets/${encode(assetId)}/track", apiKey, keyOfRequestHeader, null, assetTrackInfo.toJson(), callback) {}
    }

    /**
     * Sends one request and posts the parsed reply, or the failure, to the main thread. A non-2xx
     * status fails with that status and the server's `message`; anything thrown on the way
     * (I/O, JSON) fails with -1.
     */
    private fun <T> request(
        method: String,
        baseUrl: String,
        path: String,
        apiKey: String,
        keyOfRequestHeader: String?,
        cluster: String?,
        body: JSONObject?,
        callback: AssetApiCallback<T>,
        parse: (String) -> T
    ) {
        // URL building, I/O and parsing all run on the pool thread, and only the chosen callback
        // goes to the main thread.
        executor.execute {
            // The try expression yields one closure, so each call reports exactly once: success or
            // failure, never both.
            val report: () -> Unit = try {
                val query = buildList {
                    // The key goes in the query only when no header name is given. For example,
                    // baseUrl "api/v1/", path "/trips/t1", a null header name and cluster "eu"
                    // give "api/v1/trips/t1?key=K&cluster=eu".
                    if (keyOfRequestHeader.isNullOrEmpty()) add("key=${encode(apiKey)}")
                    if (!cluster.isNullOrEmpty()) add("cluster=${encode(cluster)}")
                }
                // trimEnd stops a trailing slash from doubling against the path's leading one. The
                // "?" is added only when there is at least one parameter.
                val url = baseUrl.trimEnd('/') + path + query.joinToString("&", prefix = if (query.isEmpty()) "" else "?")
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = method
                if (!keyOfRequestHeader.isNullOrEmpty()) {
                    connection.setRequestProperty(keyOfRequestHeader, apiKey)
                }
                connection.setRequestProperty("User-Agent", UserAgentInfo.userAgent())
                val userId = UserAgentInfo.getUserId()
                // An empty user id sends no user-id header at all.
                if (userId.isNotEmpty()) {
                    connection.setRequestProperty("user-id", userId)
                }
                // Only calls with a body enable output. The JSON is written as UTF-8 bytes,
                // matching the declared charset.
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                // responseCode makes the request if it has not gone yet. A network failure throws
                // here and becomes a -1 failure.
                val status = connection.responseCode
                val ok = status in 200..299
                // errorStream can be null for an empty error reply, so text falls back to "".
                val text = (if (ok) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                if (!ok) {
                    // runCatching covers error bodies that are not JSON. The message is taken from
                    // the first of these that is non-empty: the body's message, the raw text,
                    // responseMessage, then "HTTP <status>". For example, a 404 with an empty body
                    // and no reason phrase gives "HTTP 404".
                    val message = runCatching { JSONObject(text).optString("message") }.getOrNull()
                    throw AssetException(
                        status,
                        message.takeUnless { it.isNullOrEmpty() }
                            ?: text.ifEmpty { connection.responseMessage ?: "HTTP $status" }
                    )
                }
                // The parser runs inside the try, so a reply that parses badly still reaches the
                // callback, as a -1 failure.
                val result = parse(text)
                ({ callback.onSuccess(result) })
            } catch (e: AssetException) {
                ({ callback.onFailure(e) })
            } catch (e: Exception) {
                // AssetException is caught first, so a refused request keeps its HTTP status.
                // Anything else is wrapped with -1.
                val failure = AssetException(-1, e.message ?: e.toString())
                ({ callback.onFailure(failure) })
            }
            // Posting to the main looper is what puts every callback on the main thread.
            Handler(Looper.getMainLooper()).post { report() }
        }
    }

    /**
     * URLEncoder turns a space into "+", which a path would read as a literal plus, so it becomes
     * %20. A real "+" is already %2B, so "a b+c" becomes "a%20b%2Bc".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * Asset bodies are the shared name, description and attributes object plus custom_id.
     */
    private fun AssetProfile.toJson(): JSONObject =
        profileJson(name, description, attributes).put("custom_id", customId)

    private fun profileJson(name: String, description: String, attributes: Map<String, String>): JSONObject =
        JSONObject()
            .put("name", name)
            .put("description", description)
            .put("attributes", JSONObject(attributes))

    private fun JSONObject.attributes(): Map<String, String> {
        // A reply with no attributes object gives an empty map rather than failing.
        val json = optJSONObject("attributes") ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.getString(it) }
    }
}
