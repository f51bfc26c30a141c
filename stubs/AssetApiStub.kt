// Stands in for the maker's asset-tracking REST API, for tests and local runs. It keeps assets,
// device bindings, trips and uploaded fixes in memory and answers the same REST contract.
package apistub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Requests are accepted with one of [keys], either as query parameter `key` or as the value of any
 * request header. Bind to port 0 to get a free port; [baseUrl] tells which one.
 */
class AssetApiStub(port: Int = 0, private val keys: Set<String>) {
    data class Fix(
        val deviceId: String,
        val latitude: Double,
        val longitude: Double,
        val accuracy: Double,
        val altitude: Double,
        val speed: Double,
        val bearing: Double,
        val timestamp: Long
    )

    private class Failure(val status: Int, message: String) : Exception(message)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val lock = Any()
    private val assets = mutableMapOf<String, JSONObject>()
    private val bindings = mutableMapOf<String, String>()
    private val fixes = mutableMapOf<String, MutableList<Fix>>()
    private val trips = mutableMapOf<String, JSONObject>()
    private val tripFixes = mutableMapOf<String, MutableList<Fix>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    @Volatile
    var lastUserAgent: String? = null
        private set

    @Volatile
    var lastUserId: String? = null
        private set

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** The fixes received for [assetId], in arrival order. */
    fun fixes(assetId: String): List<Fix> = synchronized(lock) { fixes[assetId]?.toList() ?: emptyList() }

    /** The device [assetId] is bound to, or null. */
    fun boundDevice(assetId: String): String? = synchronized(lock) { bindings[assetId] }

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = try {
            lastUserAgent = exchange.requestHeaders.getFirst("User-Agent")
            lastUserId = exchange.requestHeaders.getFirst("user-id")
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val (name, value) = (it.split('=', limit = 2) + "").take(2)
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            val key = query["key"]
            if (key !in keys && exchange.requestHeaders.values.flatten().none { it in keys }) {
                throw Failure(401, "Invalid api key")
            }
            val text = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val path = exchange.requestURI.path.trim('/').split('/')
            200 to synchronized(lock) { route(exchange.requestMethod, path, body) }
        } catch (e: Failure) {
            e.status to JSONObject().put("message", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("message", "Malformed JSON: ${e.message}")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, body: JSONObject): JSONObject {
        val done = JSONObject()
        return when {
            method == "POST" && path == listOf("assets") -> {
                val id = UUID.randomUUID().toString()
                assets[id] = profile(body).put("id", id)
                JSONObject().put("id", id)
            }
            method == "GET" && path.size == 2 && path[0] == "assets" -> asset(path[1])
            method == "PUT" && path.size == 2 && path[0] == "assets" -> {
                assets[path[1]] = profile(body).put("id", asset(path[1]).getString("id"))
                done
            }
            method == "POST" && path.size == 3 && path[0] == "assets" && path[2] == "bind" -> {
                asset(path[1])
                bindings[path[1]] = body.getString("device_id")
                done
            }
            method == "POST" && path.size == 3 && path[0] == "assets" && path[2] == "track" -> {
                track(path[1], body)
                done
            }
            method == "POST" && path == listOf("trips") -> {
                val assetId = body.getString("asset_id")
                asset(assetId)
                val id = UUID.randomUUID().toString()
                trips[id] = profile(body)
                    .put("id", id)
                    .put("asset_id", assetId)
                    .put("state", "active")
                    .put("started_at", System.currentTimeMillis())
                tripFixes[id] = mutableListOf()
                JSONObject().put("id", id)
            }
            method == "PUT" && path.size == 2 && path[0] == "trips" -> {
                trip(path[1])
                    .put("name", body.optString("name"))
                    .put("description", body.optString("description"))
                    .put("attributes", body.optJSONObject("attributes") ?: JSONObject())
                done
            }
            method == "POST" && path.size == 3 && path[0] == "trips" && path[2] == "end" -> {
                val trip = trip(path[1])
                if (trip.getString("state") == "active") {
                    trip.put("state", "ended").put("ended_at", System.currentTimeMillis())
                }
                done
            }
            method == "GET" && path.size == 2 && path[0] == "trips" -> trip(path[1])
            method == "GET" && path.size == 3 && path[0] == "trips" && path[2] == "summary" -> summary(path[1])
            method == "DELETE" && path.size == 2 && path[0] == "trips" -> {
                trip(path[1])
                trips.remove(path[1])
                tripFixes.remove(path[1])
                done
            }
            else -> throw Failure(404, "No such resource: $method /${path.joinToString("/")}")
        }
    }

    private fun asset(id: String) = assets[id] ?: throw Failure(404, "Asset not found: $id")

    private fun trip(id: String) = trips[id] ?: throw Failure(404, "Trip not found: $id")

    private fun profile(body: JSONObject): JSONObject {
        return JSONObject()
            .put("custom_id", body.optString("custom_id"))
            .put("name", body.optString("name"))
            .put("description", body.optString("description"))
            .put("attributes", body.optJSONObject("attributes") ?: JSONObject())
    }

    /**
     * Stores the fixes for the asset and for each of its trips still active now.
     */
    private fun track(assetId: String, body: JSONObject) {
        asset(assetId)
        val deviceId = body.getString("device_id")
        if (bindings[assetId] != deviceId) {
            throw Failure(460, "Asset $assetId is bound to another device")
        }
        val locations = body.optJSONArray("locations") ?: JSONArray()
        val received = (0 until locations.length()).map {
            val json = locations.getJSONObject(it)
            Fix(
                deviceId,
                json.getDouble("latitude"),
                json.getDouble("longitude"),
                json.optDouble("accuracy", 0.0),
                json.optDouble("altitude", 0.0),
                json.optDouble("speed", 0.0),
                json.optDouble("bearing", 0.0),
                json.getLong("timestamp")
            )
        }
        fixes.getOrPut(assetId) { mutableListOf() }.addAll(received)
        for ((id, trip) in trips) {
            if (trip.getString("asset_id") == assetId && trip.getString("state") == "active") {
                tripFixes.getOrPut(id) { mutableListOf() }.addAll(received)
            }
        }
    }

    private fun summary(tripId: String): JSONObject {
        val trip = trip(tripId)
        val route = tripFixes[tripId].orEmpty().sortedBy { it.timestamp }
        val distance = route.zipWithNext { a, b -> haversine(a, b) }.sum()
        val duration = if (route.isEmpty()) 0.0 else (route.last().timestamp - route.first().timestamp) / 1000.0
        return JSONObject()
            .put("id", tripId)
            .put("asset_id", trip.getString("asset_id"))
            .put("distance", distance)
            .put("duration", duration)
            .put("location_count", route.size)
    }

    private fun haversine(a: Fix, b: Fix): Double {
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        return 2 * EARTH_RADIUS_M * asin(sqrt(h))
    }

    private companion object {
        const val EARTH_RADIUS_M = 6_371_000.0
    }
}

/** Usage: port key1 key2 ... */
fun main(args: Array<String>) {
    val stub = AssetApiStub(args[0].toInt(), args.drop(1).toSet())
    stub.start()
    println("Asset API stand-in listening on ${stub.baseUrl}")
}
