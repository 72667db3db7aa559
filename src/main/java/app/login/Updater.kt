/*
 * Talks to the game server over HTTP and installs app updates. find asks the version endpoint for
 * update details. downloadUpdate fetches the APK named there into the cache and checks its size
 * and SHA-256. install then hands the verified file to the system package installer. fetchJson and
 * login are the other JSON calls against serverOrigin, and buildServerList turns ServerRegistry
 * entries into ServerInfo rows. Every stream is closed through closeAndSuppress, so a failure
 * while closing never hides the first failure.
 */
@file:JvmName("UpdateInstaller")

package app.login

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import app.UpdateInfo
import app.collections.CollectionHelpers
import com.solrovo.mobile.MainActivity
import org.json.JSONObject
import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Origin of the game's server: its API (login, servers, announcements, version) and the web files
 * that the local proxy passes on. The system property "solrovo.server" points it elsewhere, such as
 * at the stand-in server on this machine.
 */
@JvmField
var serverOrigin: String = System.getProperty("solrovo.server") ?: "http://203.0.113.10"

// Closes the stream; when cause is set, a failure while closing is attached to it as suppressed.
fun closeAndSuppress(closeable: Closeable?, cause: Throwable?) {
    if (closeable != null) {
        if (cause == null) {
            // With no earlier failure, an exception from close propagates to the caller.
            closeable.close()
        } else {
            try {
                closeable.close()
            } catch (closeFailure: Throwable) {
                // Throwable.addSuppressed throws IllegalArgumentException when passed itself, so a
                // close that rethrows the same object is skipped.
                if (cause !== closeFailure) {
                    cause.addSuppressed(closeFailure)
                }
            }
        }
    }
}

fun find(user: String?): UpdateInfo? {
    // Any Exception, such as a network, HTTP or JSON parse failure, turns into null. Errors that
    // are not Exceptions still propagate.
    return try {
        // The user parameter is added only when non-null and non-empty, and it is URL-encoded as
        // UTF-8.
        val query = "?code=14" + (if (user != null && !user.isEmpty()) "&user=" + URLEncoder.encode(user, "UTF-8") else "")
        val url = URL("$serverOrigin/office/api/app_version.php$query")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 10000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // The inner catch only disconnects and rethrows; the outer catch does the conversion to
        // null.
        try {
            val responseCode = connection.responseCode
            if (200 <= responseCode && responseCode < 300) {
                val inputStream = connection.inputStream
                val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                var text: String
                try {
                    text = readText(bufferedReader)
                } catch (e: Throwable) {
                    closeAndSuppress(bufferedReader, e)
                    throw e
                }
                closeAndSuppress(bufferedReader, null)
                val json = JSONObject(text)
                // A missing or false "success" yields null. Missing fields fall back to the opt
                // defaults: 0, "" and 0L, while "enabled" defaults to true.
                if (json.optBoolean("success")) {
                    val enabled = json.optBoolean("enabled", true)
                    val title = json.optString("title")
                    val message = json.optString("message")
                    val latestCode = json.optInt("latestCode")
                    val latestName = json.optString("latestName")
                    val minCode = json.optInt("minCode")
                    val apkUrl = json.optString("apkUrl")
                    val apkSize = json.optLong("apkSize")
                    val apkSha256 = json.optString("apkSha256")
                    val changelog = json.optString("changelog")
                    val info = UpdateInfo(enabled, title, message, latestCode, latestName, minCode, apkUrl, apkSize, apkSha256, changelog)
                    connection.disconnect()
                    info
                } else {
                    connection.disconnect()
                    null
                }
            } else {
                connection.disconnect()
                null
            }
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
    } catch (e: Exception) {
        null
    }
}

fun downloadUpdate(context: Context, info: UpdateInfo, progress: ProgressUpdater, cancelFlag: SessionCallback): File {
    val expectedHash = info.apkSha256
    val updateDir = File(context.cacheDir, "update")
    // Files already in the update directory are deleted first, so a partial download left by an
    // earlier failed or cancelled call is removed on the next attempt.
    updateDir.mkdirs()
    val oldFiles = updateDir.listFiles()
    if (oldFiles != null) {
        for (file in oldFiles) {
            file.delete()
        }
    }
    val tempFile = File(updateDir, "download.tmp")
    val connection = URL(info.apkUrl).openConnection() as HttpURLConnection
    connection.connectTimeout = 15000
    connection.readTimeout = 30000
    connection.useCaches = false
    connection.instanceFollowRedirects = true
    val sha256 = MessageDigest.getInstance("SHA-256")

    // Only a 2xx status continues. Any other status throws IOException with the HTTP code in its
    // message.
    val contentLength = try {
        val responseCode = connection.responseCode
        if (!(200 <= responseCode && responseCode < 300)) {
            throw IOException("ดาวน์โหลดไม่สำเร็จ (HTTP ${connection.responseCode})")
        }
        connection.contentLengthLong
    } catch (e: Throwable) {
        connection.disconnect()
        throw e
    }
    var downloaded: Long = 0
    val expectedSize = info.apkSize
    val total = try {
        // When the server sends no length (-1) or 0, the size from UpdateInfo is used as the
        // progress total. That total may itself be 0 when the JSON had no apkSize.
        if (contentLength <= 0) expectedSize else connection.contentLengthLong
    } catch (e: Throwable) {
        connection.disconnect()
        throw e
    }
    val inputStream = try {
        connection.inputStream
    } catch (e: Throwable) {
        connection.disconnect()
        throw e
    }
    try {
        try {
            val fileOutputStream = FileOutputStream(tempFile)
            try {
                val buffer = ByteArray(65536)
                var lastReported: Long = 0
                while (true) {
                    // Cancellation is checked before each read, so it takes effect within at most
                    // one 64 KiB buffer.
                    if (cancelFlag.invoke() == true) {
                        throw IOException("ยกเลิกแล้ว")
                    }
                    val read = inputStream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    fileOutputStream.write(buffer, 0, read)
                    // The hash is updated with exactly the bytes written, so the digest matches
                    // the file on disk without reading it again.
                    sha256.update(buffer, 0, read)
                    downloaded += read.toLong()
                    // Report progress once more than 128 KiB arrived since the last report.
                    if (downloaded - lastReported > 131072) {
                        progress.onProgress(downloaded, total)
                        lastReported = downloaded
                    }
                }
            } catch (e: Throwable) {
                closeAndSuppress(fileOutputStream, e)
                throw e
            }
            closeAndSuppress(fileOutputStream, null)
        } catch (e: Throwable) {
            closeAndSuppress(inputStream, e)
            throw e
        }
    } catch (e: Throwable) {
        connection.disconnect()
        throw e
    }
    try {
        closeAndSuppress(inputStream, null)
        // A final report is made even when less than 128 KiB arrived after the last in-loop
        // report, so the caller always sees the end count.
        progress.onProgress(downloaded, total)
        // The size check applies only when apkSize is positive. For example, an expected 5000000
        // against 4999000 downloaded throws.
        if (expectedSize > 0 && downloaded != expectedSize) {
            throw IOException("ไฟล์ไม่ครบ (${downloaded}/${expectedSize}) ลองใหม่อีกครั้ง")
        }
        val digest = sha256.digest()

        // Each byte becomes two lowercase hex digits, since %x formats a negative Byte as
        // unsigned. A 32-byte digest therefore gives 64 characters.
        val hash = digest.joinToString("") { "%02x".format(it) }

        // An empty apkSha256 skips verification. Otherwise the case-insensitive comparison accepts
        // upper- or lowercase hex from the server.
        if (expectedHash.isNotEmpty() && !hash.equals(expectedHash, true)) {
            throw IOException("ไฟล์เสียหาย (sha256 ไม่ตรง) ลองใหม่อีกครั้ง")
        }
    } catch (e: Throwable) {
        connection.disconnect()
        throw e
    }
    connection.disconnect()
    val apkFile = File(updateDir, "update.apk")
    // The file takes the name update.apk only after the size and hash checks pass. Any earlier
    // throw leaves only download.tmp behind.
    if (tempFile.renameTo(apkFile)) {
        return apkFile
    }
    throw IOException("บันทึกไฟล์อัปเดตไม่สำเร็จ")
}

fun install(activity: Activity, file: File) {
    val packageInstaller = activity.packageManager.packageInstaller
    val sessionParams = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
    // Setting the app package name limits the session to installing this app's own package.
    sessionParams.setAppPackageName(activity.packageName)
    val session = packageInstaller.openSession(packageInstaller.createSession(sessionParams))
    try {
        // The declared length lets the installer know the full size of base.apk before the copy
        // begins.
        val outputStream = session.openWrite("base.apk", 0, file.length())
        try {
            val fileInputStream = FileInputStream(file)
            try {
                val buffer = ByteArray(8192)
                var read = fileInputStream.read(buffer)
                while (read >= 0) {
                    outputStream.write(buffer, 0, read)
                    read = fileInputStream.read(buffer)
                }
            } catch (e: Throwable) {
                closeAndSuppress(fileInputStream, e)
                throw e
            }
            closeAndSuppress(fileInputStream, null)
            // fsync makes sure the written bytes reach storage before the stream closes and the
            // session commits.
            session.fsync(outputStream)
        } catch (e: Throwable) {
            closeAndSuppress(outputStream, e)
            throw e
        }
        closeAndSuppress(outputStream, null)
        // The install result comes back as this intent to MainActivity, with the INSTALL_STATUS
        // action set here.
        val intent = Intent(activity, MainActivity::class.java)
            .setAction("com.solrovo.mobile.INSTALL_STATUS")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        var mutableFlag = 0
        // From API 31 a PendingIntent must state its mutability. FLAG_MUTABLE lets the installer
        // add its status extras to the intent.
        if (Build.VERSION.SDK_INT >= 31) {
            mutableFlag = PendingIntent.FLAG_MUTABLE
        }
        // Request code 7 combined with FLAG_UPDATE_CURRENT reuses one PendingIntent for every
        // install and refreshes its extras.
        session.commit(PendingIntent.getActivity(activity, 7, intent, mutableFlag or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
    } catch (e: Throwable) {
        closeAndSuppress(session, e)
        throw e
    }
    // The local session handle is closed after commit, once the installer has taken the commit.
    closeAndSuppress(session, null)
}

fun buildServerList(): ArrayList<ServerInfo> {
    val entries = ServerRegistry.servers
    val servers = ArrayList<ServerInfo>(CollectionHelpers.sizeOrDefault(entries))
    for (server in entries) {
        val serverId = server.serverId
        val name = server.name
        val host = server.host
        val loginPort = server.loginPort
        val gamePort = server.gamePort
        // Every entry gets a label built from its id plus the same fixed values in the remaining
        // fields; only id, name, host and ports come from the registry.
        servers.add(ServerInfo(serverId, name, "เซิร์ฟเวอร์ $serverId", host, loginPort, gamePort, -1, 100, "unknown", true, ""))
    }
    return servers
}

fun fetchJson(path: String): JSONObject {
    val connection = URL("$serverOrigin$path").openConnection() as HttpURLConnection
    connection.connectTimeout = 8000
    connection.readTimeout = 10000
    connection.useCaches = false
    connection.setRequestProperty("Accept", "application/json")
    try {
        val responseCode = connection.responseCode
        // For non-2xx responses the error body is parsed too, so callers receive the server's JSON
        // error object instead of an exception.
        val inputStream: InputStream? = if (200 <= responseCode && responseCode < 300) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // With no body stream the result is an empty JSONObject. A body that is not valid JSON
        // throws JSONException to the caller.
        var text = "{}"
        if (inputStream != null) {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            try {
                text = readText(bufferedReader)
            } catch (e: Throwable) {
                closeAndSuppress(bufferedReader, e)
                throw e
            }
            closeAndSuppress(bufferedReader, null)
        }
        return JSONObject(text)
    } finally {
        connection.disconnect()
    }
}

fun login(username: String, password: String, serverId: Int): LoginResult {
    val connection = URL("$serverOrigin/api/login.php").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 10000
    connection.readTimeout = 15000
    connection.doOutput = true
    connection.useCaches = false
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("Accept", "application/json")
    try {
        val charset = Charsets.UTF_8
        // The credentials and serverId go out as a UTF-8 JSON body, which matches the Content-Type
        // header.
        val bytes = JSONObject().put("username", username).put("password", password).put("serverId", serverId).toString().toByteArray(charset)
        val outputStream = connection.outputStream
        try {
            outputStream.write(bytes)
        } catch (e: Throwable) {
            closeAndSuppress(outputStream, e)
            throw e
        }
        closeAndSuppress(outputStream, null)
        val responseCode = connection.responseCode
        val inputStream: InputStream? = if (200 <= responseCode && responseCode < 300) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        // An absent body leaves the text empty. JSONObject("") then throws, and the catch below
        // reports it as a malformed reply.
        var text = ""
        if (inputStream != null) {
            val bufferedReader = BufferedReader(InputStreamReader(inputStream, charset), DEFAULT_BUFFER_SIZE)
            try {
                text = readText(bufferedReader)
            } catch (e: Throwable) {
                closeAndSuppress(bufferedReader, e)
                throw e
            }
            closeAndSuppress(bufferedReader, null)
        }
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
        return if (json == null) {
            // responseCode is cached by the connection, so reading it again here makes no second
            // request.
            LoginResult(false, null, null, null, null, "เซิร์ฟเวอร์ตอบกลับผิดรูปแบบ (HTTP ${connection.responseCode})", 30)
        } else if (json.optBoolean("success")) {
            // When the reply has no userName, the username the caller passed in is used.
            LoginResult(true, json.optString("userId"), json.optString("userName", username), json.optString("sign"), json.optString("time"), null, 32)
        } else {
            LoginResult(false, null, null, null, null, json.optString("error", "เข้าสู่ระบบไม่สำเร็จ"), 30)
        }
    } finally {
        connection.disconnect()
    }
}

// Capacity for a hash map that holds size entries at load factor 0.75.
fun expandCapacity(size: Int): Int {
    // For example, 12 becomes (int)(16 + 1) = 17, 2 becomes 3, and negative sizes are returned
    // unchanged.
    return when {
        size < 0 -> size
        size < 3 -> size + 1
        size < 1_073_741_824 -> ((size / 0.75f) + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }
}

fun readLines(file: File): ArrayList<String> {
    val charset = Charsets.UTF_8
    val lines = ArrayList<String>()
    val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(file), charset))
    try {
        // lineSequence splits on \n, \r\n or \r, and it drops the terminators. A final terminator
        // does not add an empty line.
        for (line in bufferedReader.lineSequence()) {
            lines.add(line)
        }
    } catch (e: Throwable) {
        closeAndSuppress(bufferedReader, e)
        throw e
    }
    closeAndSuppress(bufferedReader, null)
    return lines
}

/**
 * The reader is read to end of stream but not closed; every caller here closes it through
 * closeAndSuppress.
 */
fun readText(reader: Reader): String {
    val stringWriter = StringWriter()
    val buffer = CharArray(8192)
    var read = reader.read(buffer)
    while (read >= 0) {
        stringWriter.write(buffer, 0, read)
        read = reader.read(buffer)
    }
    return stringWriter.toString()
}
