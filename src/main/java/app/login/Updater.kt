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

// Closes the stream; when e1 is set, a failure while closing is attached to it as suppressed.
fun closeAndSuppress(closeable: Closeable?, e1: Throwable?) {
    if (closeable != null) {
        if (e1 == null) {
            closeable.close()
        } else {
            try {
                closeable.close()
            } catch (e2: Throwable) {
                if (e1 !== e2) {
                    e1.addSuppressed(e2)
                }
            }
        }
    }
}

fun find(s: String?): UpdateInfo? {
    return try {
        val query = "?code=14" + (if (s != null && !s.isEmpty()) "&user=" + URLEncoder.encode(s, "UTF-8") else "")
        val url = URL("$serverOrigin/office/api/app_version.php$query")
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 10000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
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
        } catch (e2: Throwable) {
            connection.disconnect()
            throw e2
        }
    } catch (e: Exception) {
        null
    }
}

fun downloadUpdate(context: Context, info: UpdateInfo, progress: ProgressUpdater, reasonDisplayer: SessionCallback): File {
    val expectedHash = info.apkSha256
    val updateDir = File(context.cacheDir, "update")
    updateDir.mkdirs()
    val listFiles = updateDir.listFiles()
    if (listFiles != null) {
        for (file in listFiles) {
            file.delete()
        }
    }
    val tempFile = File(updateDir, "download.tmp")
    val openConnection = URL(info.apkUrl).openConnection() as HttpURLConnection
    openConnection.connectTimeout = 15000
    openConnection.readTimeout = 30000
    openConnection.useCaches = false
    openConnection.instanceFollowRedirects = true
    val instance = MessageDigest.getInstance("SHA-256")

    val contentLength = try {
        val responseCode = openConnection.responseCode
        if (!(200 <= responseCode && responseCode < 300)) {
            throw IOException("ดาวน์โหลดไม่สำเร็จ (HTTP ${openConnection.responseCode})")
        }
        openConnection.contentLengthLong
    } catch (e: Throwable) {
        openConnection.disconnect()
        throw e
    }
    var downloaded: Long = 0
    val expectedSize = info.apkSize
    val total = try {
        if (contentLength <= 0) expectedSize else openConnection.contentLengthLong
    } catch (e: Throwable) {
        openConnection.disconnect()
        throw e
    }
    val inputStream = try {
        openConnection.inputStream
    } catch (e: Throwable) {
        openConnection.disconnect()
        throw e
    }
    try {
        try {
            val fileOutputStream = FileOutputStream(tempFile)
            try {
                val buffer = ByteArray(65536)
                var lastReported: Long = 0
                while (true) {
                    if (reasonDisplayer.invoke() == true) {
                        throw IOException("ยกเลิกแล้ว")
                    }
                    val read = inputStream.read(buffer)
                    if (read < 0) {
                        break
                    }
                    fileOutputStream.write(buffer, 0, read)
                    instance.update(buffer, 0, read)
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
        openConnection.disconnect()
        throw e
    }
    try {
        closeAndSuppress(inputStream, null)
        progress.onProgress(downloaded, total)
        if (expectedSize > 0 && downloaded != expectedSize) {
            throw IOException("ไฟล์ไม่ครบ (${downloaded}/${expectedSize}) ลองใหม่อีกครั้ง")
        }
        val digest = instance.digest()

        val hash = digest.joinToString("") { "%02x".format(it) }

        if (expectedHash.isNotEmpty() && !hash.equals(expectedHash, true)) {
            throw IOException("ไฟล์เสียหาย (sha256 ไม่ตรง) ลองใหม่อีกครั้ง")
        }
    } catch (e: Throwable) {
        openConnection.disconnect()
        throw e
    }
    openConnection.disconnect()
    val apkFile = File(updateDir, "update.apk")
    if (tempFile.renameTo(apkFile)) {
        return apkFile
    }
    throw IOException("บันทึกไฟล์อัปเดตไม่สำเร็จ")
}

fun install(activity: Activity, file: File) {
    val packageInstaller = activity.packageManager.packageInstaller
    val sessionParams = PackageInstaller.SessionParams(1)
    sessionParams.setAppPackageName(activity.packageName)
    val session = packageInstaller.openSession(packageInstaller.createSession(sessionParams))
    try {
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
            session.fsync(outputStream)
        } catch (e: Throwable) {
            closeAndSuppress(outputStream, e)
            throw e
        }
        closeAndSuppress(outputStream, null)
        val intent = Intent(activity, MainActivity::class.java)
            .setAction("com.solrovo.mobile.INSTALL_STATUS")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        var mutableFlag = 0
        if (Build.VERSION.SDK_INT >= 31) {
            mutableFlag = 33554432
        }
        session.commit(PendingIntent.getActivity(activity, 7, intent, mutableFlag or 134217728).intentSender)
    } catch (e: Throwable) {
        closeAndSuppress(session, e)
        throw e
    }
    closeAndSuppress(session, null)
}

fun buildServerList(): ArrayList<ServerInfo> {
    val servers = ServerRegistry.servers
    val arrayList = ArrayList<ServerInfo>(CollectionHelpers.sizeOrDefault(servers))
    for (server in servers) {
        val serverId = server.serverId
        val name = server.name
        val host = server.host
        val loginPort = server.loginPort
        val gamePort = server.gamePort
        arrayList.add(ServerInfo(serverId, name, "เซิร์ฟเวอร์ $serverId", host, loginPort, gamePort, -1, 100, "unknown", true, ""))
    }
    return arrayList
}

fun fetchJson(s: String): JSONObject {
    val connection = URL("$serverOrigin$s").openConnection() as HttpURLConnection
    connection.connectTimeout = 8000
    connection.readTimeout = 10000
    connection.useCaches = false
    connection.setRequestProperty("Accept", "application/json")
    try {
        val responseCode = connection.responseCode
        val inputStream: InputStream? = if (200 <= responseCode && responseCode < 300) {
            connection.inputStream
        } else {
            connection.errorStream
        }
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
    val httpURLConnection = URL("$serverOrigin/api/login.php").openConnection() as HttpURLConnection
    httpURLConnection.requestMethod = "POST"
    httpURLConnection.connectTimeout = 10000
    httpURLConnection.readTimeout = 15000
    httpURLConnection.doOutput = true
    httpURLConnection.useCaches = false
    httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    httpURLConnection.setRequestProperty("Accept", "application/json")
    try {
        val charset = Charsets.UTF_8
        val bytes = JSONObject().put("username", username).put("password", password).put("serverId", serverId).toString().toByteArray(charset)
        val outputStream = httpURLConnection.outputStream
        try {
            outputStream.write(bytes)
        } catch (e: Throwable) {
            closeAndSuppress(outputStream, e)
            throw e
        }
        closeAndSuppress(outputStream, null)
        val responseCode = httpURLConnection.responseCode
        val inputStream: InputStream? = if (200 <= responseCode && responseCode < 300) {
            httpURLConnection.inputStream
        } else {
            httpURLConnection.errorStream
        }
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
        } catch (e2: Exception) {
            null
        }
        return if (json == null) {
            LoginResult(false, null, null, null, null, "เซิร์ฟเวอร์ตอบกลับผิดรูปแบบ (HTTP ${httpURLConnection.responseCode})", 30)
        } else if (json.optBoolean("success")) {
            LoginResult(true, json.optString("userId"), json.optString("userName", username), json.optString("sign"), json.optString("time"), null, 32)
        } else {
            LoginResult(false, null, null, null, null, json.optString("error", "เข้าสู่ระบบไม่สำเร็จ"), 30)
        }
    } finally {
        httpURLConnection.disconnect()
    }
}

// Capacity for a hash map that holds i entries at load factor 0.75.
fun expandCapacity(i: Int): Int {
    return when {
        i < 0 -> i
        i < 3 -> i + 1
        i < 1_073_741_824 -> ((i / 0.75f) + 1.0f).toInt()
        else -> Int.MAX_VALUE
    }
}

fun readLines(file: File): ArrayList<String> {
    val charset = Charsets.UTF_8
    val arrayList = ArrayList<String>()
    val bufferedReader = BufferedReader(InputStreamReader(FileInputStream(file), charset))
    try {
        for (next in bufferedReader.lineSequence()) {
            arrayList.add(next)
        }
    } catch (e: Throwable) {
        closeAndSuppress(bufferedReader, e)
        throw e
    }
    closeAndSuppress(bufferedReader, null)
    return arrayList
}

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
