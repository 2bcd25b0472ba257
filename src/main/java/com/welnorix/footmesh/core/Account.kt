/*
 * Keeps the app's account session: the bearer token and email live in encrypted preferences and
 * are mirrored into Compose state. The login, registration and reset calls go to the native-auth
 * JSON API, and the server's tier is read into Me. init must run before anything that touches
 * storage, because secure is lateinit. Each successful login passes through accept, which stores
 * the token, hands it to Net and then calls refreshTier. refreshTier reads /data/_me and reloads
 * AppModel only when the pro flag changes. Avatar upload and removal use a separate raw POST that
 * sends the token as a session cookie.
 */
package com.welnorix.footmesh.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Unified account session: sign-in, token storage and the server-reported tier. */
object Account {
  /**
   * Snapshot built by refreshTier. pro is personal OR open, so these two fields record which cause
   * applied. The defaults mean signed out, and clearLocal resets to Me().
   */
  data class Me(
    val signedIn: Boolean = false,
    val pro: Boolean = false,
    val source: String? = null,
    val validUntil: String? = null,
    val displayName: String? = null,
    val avatarUrl: String? = null,
    val personal: Boolean = false,     // the server's pro flag
    val open: Boolean = false,         // the server reports mode PUBLIC
  )
  var me by mutableStateOf(Me()); private set
  var email by mutableStateOf<String?>(null); private set
  /**
   * loadReadiness stores J.Null here whenever the readiness fetch fails or reports an unexpected
   * schema version.
   */
  var readiness by mutableStateOf<J>(J.Null); internal set
  var token by mutableStateOf<String?>(null); private set
  /**
   * Derived only from the token, so this can be true while me.signedIn is still false until
   * refreshTier completes.
   */
  val signedIn get() = token != null
  private val ORIGIN = Net.origin("https://www.sportsapp.example")
  const val CLIENT = "ANDROID"
  private const val DEVICE_NAME = "SportsApp Android"
  private lateinit var secure: SharedPreferences

  /**
   * If encrypted preferences cannot be created, plain private preferences are used, so the token
   * is then stored unencrypted. Net.token is seeded from the stored token.
   */
  fun init(c: Context) {
    secure = try {
      val key = MasterKey.Builder(c).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
      EncryptedSharedPreferences.create(c, "footmesh-auth", key,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
    } catch (_: Throwable) { c.getSharedPreferences("footmesh-auth-fallback", Context.MODE_PRIVATE) }
    token = secure.getString("access-token", null)
    email = secure.getString("email", null)
    Net.token = token
  }

  /**
   * Created once and persisted in Prefs, not in secure, so every login sends the same id and
   * clearLocal never resets it.
   */
  internal val deviceId: String get() {
    val key = "fm-installation-id"
    return Prefs.get(key) ?: UUID.randomUUID().toString().also { Prefs.put(key, it) }
  }

  val emailEnabled: Boolean get() = readiness["emailLogin"]["enabled"].truthy &&
      readiness["emailLogin"]["status"].str == "READY"
  /**
   * Password login is enabled only for this exact contract string. Register and reset also require
   * passwordEnabled, so they turn off with it.
   */
  val passwordEnabled: Boolean get() = readiness["emailPassword"]["contractVersion"].str ==
      "footmesh-email-password-auth-v1" && readiness["emailPassword"]["loginEnabled"].truthy
  val registerEnabled: Boolean get() = passwordEnabled && readiness["emailPassword"]["registerEnabled"].truthy
  val resetEnabled: Boolean get() = passwordEnabled && readiness["emailPassword"]["resetEnabled"].truthy

  /**
   * Posts JSON to ORIGIN/api/v1/app/path and returns envelope["data"]. Success needs a 2xx status
   * and an envelope code of 0. For example, a 200 response with code 5 and errorCode
   * APP_USER_DISABLED throws that code. Redirects are not followed, so a 3xx surfaces as HTTP_3xx.
   * Null body values are dropped before encoding.
   */
  internal fun call(path: String, method: String, body: Map<String, Any?>? = null, bearer: String? = null): J {
    val connection = (URL("$ORIGIN/api/v1/app/$path").openConnection() as HttpURLConnection).apply {
      requestMethod = method; connectTimeout = 15_000; readTimeout = 20_000
      useCaches = false; instanceFollowRedirects = false
      setRequestProperty("Accept", "application/json"); setRequestProperty("Accept-Language", "en")
      setRequestProperty("Cache-Control", "no-store"); setRequestProperty("X-Client-Type", CLIENT)
      bearer?.let { setRequestProperty("Authorization", "Bearer $it") }
    }
    try {
      if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(JSONObject(body.filterValues { v -> v != null })
          .toString().toByteArray()) }
      }
      val status = connection.responseCode
      val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
        ?.use { String(it.readBytes(), Charsets.UTF_8) }.orEmpty()
      // An empty or unparsable body becomes J.Null, so the error falls back to UNAUTHORIZED or
      // HTTP_status.
      val envelope = runCatching { J.parse(text) }.getOrDefault(J.Null)
      if (status !in 200..299 || envelope["code"].int != 0) {
        // A 401 on a bearer request is always UNAUTHORIZED, whatever errorCode says. restore
        // relies on this to clear a dead token.
        if (status == 401 && bearer != null) throw AuthError("UNAUTHORIZED")
        throw AuthError(envelope["errorCode"].str ?: (if (status == 401) "UNAUTHORIZED" else "HTTP_$status"))
      }
      return envelope["data"]
    } catch (exc: IOException) { throw AuthError("NETWORK") } finally { connection.disconnect() }
  }

  /**
   * Any failure or schema mismatch resets readiness to J.Null, so a failed reload never leaves
   * stale flags.
   */
  suspend fun loadReadiness() = withContext(Dispatchers.IO) {
    runCatching { call("native-auth/ANDROID/readiness", "GET") }.getOrDefault(J.Null)
      .takeIf { it["schemaVersion"].str == "FOOTMESHAI_NATIVE_AUTH_V1" }
      ?.let { readiness = it } ?: run { readiness = J.Null }
  }

  fun normalized(raw: String): String {
    val value = raw.trim().lowercase()
    val parts = value.split("@")
    if (value.length > 254 || value.any { it.isWhitespace() } || parts.size != 2 || parts[0].isEmpty() ||
      !parts[1].contains('.') || parts[1].startsWith('.') || parts[1].endsWith('.')) {
      throw AuthError("EMAIL_INVALID")
    }
    return value
  }

  /**
   * Only the exact locale zh-CN is sent as zh-CN; every other locale sends en.
   */
  suspend fun sendCode(email: String, scene: String) = withContext(Dispatchers.IO) {
    call("native-auth/ANDROID/email/send", "POST",
      mapOf("email" to normalized(email), "scene" to scene, "clientType" to CLIENT,
        "lang" to if (I18n.locale == "zh-CN") "zh-CN" else "en"))
  }

  /**
   * The response goes through accept, which validates it before anything is stored.
   */
  suspend fun loginWithCode(email: String, code: String) = accept(withContext(Dispatchers.IO) {
    call("native-auth/ANDROID/email/login", "POST",
      mapOf("email" to normalized(email), "code" to code,
        "registerChannel" to "FOOTMESH_ANDROID", "clientType" to CLIENT,
        "deviceId" to deviceId, "deviceName" to DEVICE_NAME))
  })

  suspend fun loginWithPassword(email: String, password: String) = accept(withContext(Dispatchers.IO) {
    call("native-auth/ANDROID/email/password/login", "POST",
      mapOf("email" to normalized(email), "password" to password, "clientType" to CLIENT,
        "deviceId" to deviceId, "deviceName" to DEVICE_NAME))
  })

  suspend fun register(email: String, password: String, code: String) = accept(withContext(Dispatchers.IO) {
    call("native-auth/ANDROID/email/password/register", "POST",
      mapOf("email" to normalized(email), "password" to password, "code" to code,
        "clientType" to CLIENT, "deviceId" to deviceId, "deviceName" to DEVICE_NAME))
  })

  /**
   * The address is normalized once and reused. Device fields are sent empty because no session is
   * opened here. After the server confirms passwordReset, the user is signed in with the new
   * password.
   */
  suspend fun resetPassword(email: String, password: String, code: String) {
    val address = normalized(email)
    val data = withContext(Dispatchers.IO) {
      call("native-auth/ANDROID/email/password/reset", "POST",
        mapOf("email" to address, "password" to password, "code" to code,
          "clientType" to CLIENT, "deviceId" to "", "deviceName" to ""))
    }
    if (!data["passwordReset"].truthy) throw AuthError("APP_AUTH_UNAVAILABLE")
    loginWithPassword(address, password)
  }

  /**
   * Nothing is stored unless tokenType is Bearer, the profile is ACTIVE and the token is
   * non-empty. refreshTier runs last, after Net.token holds the new token.
   */
  private suspend fun accept(data: J) {
    val accessToken = data["accessToken"].str
    if (data["tokenType"].str != "Bearer" || data["profile"]["status"].str != "ACTIVE" ||
      accessToken.isNullOrEmpty()) throw AuthError("APP_AUTH_UNAVAILABLE")
    secure.edit()
      .putString("access-token", accessToken)
      .putString("email", data["profile"]["email"].str)
      .apply()
    token = accessToken
    email = data["profile"]["email"].str
    Net.token = accessToken
    refreshTier()
  }

  /**
   * A non-ACTIVE profile or UNAUTHORIZED clears the session. Other errors, such as NETWORK, keep
   * the stored token. The tier is refreshed in every case.
   */
  suspend fun restore() {
    try {
      token?.let {
        val profile = withContext(Dispatchers.IO) { call("me", "GET", bearer = it) }
        if (profile["status"].str != "ACTIVE") clearLocal()
      }
    } catch (exc: AuthError) {
      if (exc.code == "UNAUTHORIZED") clearLocal()
    }
    refreshTier()
  }

  /**
   * The token is captured first because clearLocal nulls it. Local state is cleared before the
   * remote call, whose failure is ignored, so the user is signed out regardless.
   */
  suspend fun logout() {
    val remote = token
    clearLocal()
    remote?.let { withContext(Dispatchers.IO) { runCatching { call("me/logout", "POST", mapOf("clientType" to CLIENT), it) } } }
    refreshTier()
  }

  private fun clearLocal() {
    secure.edit().remove("access-token").remove("email").apply()
    token = null; email = null; Net.token = null; me = Me()
  }

  /**
   * If fetching or parsing fails, the method returns and leaves me unchanged. Both a wrapped
   * {data:{…}} payload and a bare payload are accepted.
   */
  suspend fun refreshTier() {
    // The tier comes from /data/_me; AppModel reloads only when pro actually changes.
    val envelope = withContext(Dispatchers.IO) {
      runCatching { J.parse(Net.getText("/data/_me")) }.getOrNull()
    } ?: return
    val data = if (envelope["data"].isNull) envelope else envelope["data"]
    // For example, pro false with mode PUBLIC gives pro true, personal false and open true.
    me = Me(signedIn = data["signedIn"].truthy,
      pro = data["pro"].truthy || data["mode"].str == "PUBLIC",
      source = data["source"].str, validUntil = data["validUntilUtc"].str,
      displayName = data["displayName"].str, avatarUrl = safeAvatar(data["avatarUrl"].str),
      personal = data["pro"].truthy, open = data["mode"].str == "PUBLIC")
    // The forced reload happens only when the effective pro value flips.
    if (AppModel.pro != me.pro) { AppModel.pro = me.pro; AppModel.load(true) }
  }

  private val AVATAR = Regex("^" + Net.origin("https://(h5\\.|www\\.)?sportsapp\\.example") + "/avatar-assets/[0-9a-f]{40}\\.jpg$")

  /** Accepts only content-addressed avatar URLs (/avatar-assets/<40 hex>.jpg) on the app's own
   *  hosts; anything else is rejected. */
  fun safeAvatar(u: String?): String? = u?.takeIf { it.matches(AVATAR) }

  /** Uploads a JPEG profile photo. Returns the HTTP status (200 ok, 0 on failure). */
  suspend fun uploadAvatar(jpeg: ByteArray): Int {
    // On 200 the tier is refreshed so me picks up the new avatarUrl. Any other status leaves me
    // untouched.
    val code = withContext(Dispatchers.IO) { post("/data/_avatar", jpeg, "image/jpeg") }
    if (code == 200) refreshTier()                 // pull the new avatarUrl from /data/_me
    return code
  }

  /** Remove the profile photo for this account. */
  suspend fun removeAvatar(): Boolean {
    // An empty body with no Content-Type; returns true only for status 200.
    val code = withContext(Dispatchers.IO) { post("/data/_avatar/remove", ByteArray(0), null) }
    if (code == 200) refreshTier()
    return code == 200
  }

  /** Authenticated raw POST (bytes body, fixed Content-Length) using the account session
   *  cookie. Returns 401 without a token and 0 on any failure. */
  internal fun post(path: String, body: ByteArray, type: String?): Int {
    // Returns 401 without contacting the server when there is no token.
    val t = token ?: return 401
    return try {
      val c = (URL(Net.origin("https://h5.sportsapp.example") + path).openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"; connectTimeout = 8_000; readTimeout = 20_000
        useCaches = false; doOutput = true
        setRequestProperty("Accept", "application/json")
        setRequestProperty("Cookie", "mf_np_session=$t")
        if (type != null) setRequestProperty("Content-Type", type)
        // The body is streamed with an exact Content-Length, which is 0 for removal.
        setFixedLengthStreamingMode(body.size)
      }
      // Any Throwable, not only IOException, is turned into 0 by the outer catch.
      try { c.outputStream.use { it.write(body) }; c.responseCode }
      finally { c.disconnect() }
    } catch (_: Throwable) { 0 }
  }

  /**
   * Keyed by AuthError code. HTTP_429 and TOO_MANY_REQUESTS share the same text.
   */
  private val messages = mapOf(
    "NETWORK" to "网络连接失败，请稍后重试。",
    "APP_EMAIL_PASSWORD_INVALID" to "邮箱或密码不正确。",
    "APP_PASSWORD_INVALID" to "密码不符合要求，请至少使用 8 位。",
    "APP_PASSWORD_NOT_SET" to "该账号还没有设置密码，请用验证码登录。",
    "APP_EMAIL_CODE_INVALID" to "验证码不正确或已过期。",
    "APP_EMAIL_DELIVERY_UNAVAILABLE" to "验证码邮件暂时无法发送，请稍后再试。",
    "APP_USER_DISABLED" to "该账号已停用。",
    "APP_USER_NOT_FOUND" to "没有找到这个账号。",
    "APP_AUTH_UNAVAILABLE" to "登录服务暂时不可用。",
    "TOO_MANY_REQUESTS" to "操作太频繁，请稍后再试。",
    "HTTP_429" to "操作太频繁，请稍后再试。",
    "EMAIL_INVALID" to "请输入有效的邮箱地址。",
  )

  /**
   * Unknown codes and throwables that are not AuthError get the generic fallback, and the chosen
   * text is passed through L.
   */
  fun message(e: Throwable): String = L(
    ((e as? AuthError)?.code)?.let { messages[it] } ?: "登录未完成，请稍后重试。")
}
