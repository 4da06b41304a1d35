// Stand-in for the Lormelio backend (/api/public/...) and for the sign-in service that issues and
// refreshes tokens (/auth/v1/token): a small HTTP server on 127.0.0.1 for the tests and the example.
// It is neither of them; it only keeps what it is sent in memory. Start by hand with the port as the
// argument.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int = 0, val apiKey: String = "stub-anon-key", private val accessTokenSeconds: Long = 3600) {

    /** The bound port once started; a restart binds the same one and keeps every token and call. */
    var port: Int = port
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private class StoredCall(val id: String, val call: JSONObject) {
        var recording: ByteArray? = null
    }

    private val lock = Any()
    private val secret = ByteArray(32).also { java.security.SecureRandom().nextBytes(it) }
    private val accessTokens = HashSet<String>()                      // live access tokens
    private val refreshTokens = HashMap<String, Pair<String, String>>() // unused -> (session id, user id)
    private val sessionAccessToken = HashMap<String, String>()        // session id -> its access token
    private val calls = LinkedHashMap<String, StoredCall>()
    private val heartbeats = ArrayList<JSONObject>()
    private var server: HttpServer? = null
    private var executor: java.util.concurrent.ExecutorService? = null

    fun start(): BackendServer {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool()
        http.executor = executor
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { reply(exchange, 500, JSONObject().put("error", e.toString())) }
            } finally {
                exchange.close()
            }
        }
        http.start()
        port = http.address.port
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** Every access token issued so far is expired from now on; new ones are not. */
    fun expireAccessTokens() {
        synchronized(lock) {
            accessTokens.clear()
            sessionAccessToken.clear()
        }
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            method == "POST" && path == "/auth/v1/token" -> token(ex)
            method == "GET" && path == "/stub/state" -> reply(ex, 200, state())
            method == "POST" && path.startsWith("/api/public/") -> {
                if (!hasValidBearer(ex)) return reply(ex, 401, JSONObject().put("error", "invalid_token"))
                api(ex, path.removePrefix("/api/public/"))
            }
            else -> reply(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun token(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("apikey") != apiKey) {
            return reply(ex, 401, JSONObject().put("error", "invalid_api_key"))
        }
        val grant = ex.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("grant_type=") }?.substringAfter('=')
        val body = jsonBody(ex) ?: return reply(ex, 400, JSONObject().put("error", "invalid_request"))
        when (grant) {
            "password" -> {
                val email = body.optString("email")
                if (email.isEmpty() || body.optString("password").isEmpty()) {
                    return reply(ex, 400, JSONObject().put("error", "invalid_grant")
                        .put("error_description", "Missing email or password"))
                }
                // Any non-empty email and password signs in, while a real sign-in service checks
                // the password against an account. The user ID is a name-based UUID of the email's
                // bytes, so the same email always gets the same user ID, but each sign-in opens a
                // new session ID.
                val userId = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
                reply(ex, 200, issue(UUID.randomUUID().toString(), userId))
            }
            "refresh_token" -> {
                val session = synchronized(lock) {
                    refreshTokens.remove(body.optString("refresh_token"))?.also { (sessionId, _) ->
                        sessionAccessToken.remove(sessionId)?.let { accessTokens.remove(it) }
                    }
                } ?: return reply(ex, 400, JSONObject().put("error", "invalid_grant")
                    .put("error_description", "Invalid Refresh Token: Already Used"))
                reply(ex, 200, issue(session.first, session.second))
            }
            else -> reply(ex, 400, JSONObject().put("error", "unsupported_grant_type"))
        }
    }

    /** A new access/refresh pair for the session (sessionId, userId). */
    private fun issue(sessionId: String, userId: String): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val exp = now + accessTokenSeconds
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = JSONObject().put("sub", userId).put("session_id", sessionId).put("iat", now).put("exp", exp)
            .put("jti", UUID.randomUUID().toString())
        val unsigned = header + "." + encoder.encodeToString(claims.toString().toByteArray())
        val access = unsigned + "." + encoder.encodeToString(sign(unsigned))
        val refresh = UUID.randomUUID().toString().replace("-", "")
        synchronized(lock) {
            accessTokens.add(access)
            sessionAccessToken[sessionId] = access
            refreshTokens[refresh] = sessionId to userId
        }
        return JSONObject().put("access_token", access).put("token_type", "bearer")
            .put("expires_in", accessTokenSeconds).put("expires_at", exp)
            .put("refresh_token", refresh).put("user", JSONObject().put("id", userId))
    }

    private fun sign(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    /** A Bearer token issued here, signed, not replaced by a refresh and not expired. */
    private fun hasValidBearer(ex: HttpExchange): Boolean {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return false
        val parts = token.split('.')
        if (parts.size != 3) return false
        val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(sign(parts[0] + "." + parts[1]))
        if (expected != parts[2]) return false
        val exp = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).getLong("exp")
        return exp > System.currentTimeMillis() / 1000 && synchronized(lock) { token in accessTokens }
    }

    private fun api(ex: HttpExchange, path: String) {
        when {
            path == "agent-heartbeat" -> {
                val body = jsonBody(ex) ?: return reply(ex, 400, JSONObject().put("error", "invalid_json"))
                synchronized(lock) { heartbeats.add(body) }
                reply(ex, 200, JSONObject().put("ok", true))
            }
            path == "calls" -> {
                val body = jsonBody(ex) ?: return reply(ex, 400, JSONObject().put("error", "invalid_json"))
                val id = UUID.randomUUID().toString()
                synchronized(lock) { calls[id] = StoredCall(id, body) }
                reply(ex, 201, JSONObject().put("id", id))
            }
            path.startsWith("calls/") && path.endsWith("/recording") -> {
                val id = path.removePrefix("calls/").removeSuffix("/recording")
                val bytes = ex.requestBody.readBytes()
                val call = synchronized(lock) { calls[id]?.also { it.recording = bytes } }
                    ?: return reply(ex, 404, JSONObject().put("error", "not_found"))
                reply(ex, 200, JSONObject().put("id", call.id).put("recording_confirmed", true).put("size", bytes.size))
            }
            else -> reply(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun state(): JSONObject = synchronized(lock) {
        val callArray = JSONArray()
        for (c in calls.values) {
            callArray.put(JSONObject().put("id", c.id).put("call", c.call)
                .put("recording_confirmed", c.recording != null)
                .put("recording_base64", c.recording?.let { Base64.getEncoder().encodeToString(it) } ?: JSONObject.NULL))
        }
        JSONObject().put("calls", callArray).put("heartbeats", JSONArray(heartbeats))
    }

    private fun jsonBody(ex: HttpExchange): JSONObject? = try {
        JSONObject(String(ex.requestBody.readBytes(), Charsets.UTF_8))
    } catch (e: Exception) {
        null
    }

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stand-in backend and sign-in service on ${server.baseUrl} (apikey ${server.apiKey})")
}
