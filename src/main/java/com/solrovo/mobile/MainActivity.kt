/*
 * Builds a two-page launcher screen entirely in code: a login form and a server-selection page
 * stacked in one FrameLayout, with only one of them visible at a time. Login validates the fields
 * and saves the user name. When "remember" is checked it also saves the password,
 * AES/GCM-encrypted, in SharedPreferences, then passes the credentials to a task on the shared
 * thread pool. Public mutable fields such as serverItems, selectedServerId, accountName and
 * pendingUpdate are the state that renderServers and the lifecycle methods read, and every worker
 * task receives this activity. An update flow checks the install-from-unknown-sources permission,
 * downloads the update with a progress dialog, and handles installer status intents that arrive
 * through onCreate or onNewIntent.
 */
package com.solrovo.mobile

import app.login.Attempts
import app.login.ClickListener
import app.login.DialogAction
import app.login.DownloadTask
import app.login.ErrorChecker
import app.login.LazyFactory
import app.login.LoginTask
import app.login.RefreshRunnable
import app.login.SecretStore
import app.login.SecurityResult
import app.login.ServerClickListener
import app.login.ServerFetchTask
import app.login.ServerInfo
import app.login.StartupTask
import app.login.UpdateDialogListener
import app.UpdateInfo

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import javax.crypto.Cipher

import kotlin.jvm.internal.Ref

class MainActivity : Activity() {
    /**
     * Views assigned once in onCreate; touching any of them before onCreate has built the layout
     * throws UninitializedPropertyAccessException.
     */
    lateinit var root: FrameLayout
    lateinit var loginPage: ScrollView
    lateinit var serverPage: LinearLayout
    lateinit var userBox: EditText
    lateinit var passBox: EditText
    lateinit var remember: CheckBox
    lateinit var loginBtn: Button
    lateinit var loginSpin: ProgressBar
    lateinit var loginStatus: TextView
    lateinit var serverList: LinearLayout
    lateinit var newsBox: LinearLayout
    lateinit var accountLabel: TextView
    lateinit var playBtn: Button
    lateinit var playSpin: ProgressBar
    lateinit var playStatus: TextView

    /**
     * Id of the server whose card renderServers highlights and whose name it puts on the play
     * button; the initial 0 only matches a server whose id is 0.
     */
    @JvmField
    var selectedServerId = 0
    @JvmField
    var loading = false
    var started = false
    /**
     * Set by LoginTask2 when it shows the maintenance dialog or offers an optional update, so each
     * appears at most once for the life of the activity.
     */
    @JvmField var maintenanceShown = false
    @JvmField var updateOffered = false
    /**
     * Read and set by showUpdateDialog so that at most one update dialog opens; nothing in this
     * class sets it back to false: the dialog's update and later buttons do, in UpdateDialogListener.
     */
    @JvmField
    var updateDialogShown = false
    /**
     * Set by startDownload when the app may not yet install packages; onResume consumes it once
     * permission has been granted, which continues the update after the user returns from
     * settings.
     */
    @JvmField
    var pendingUpdate: UpdateInfo? = null
    /**
     * A cached pool creates threads on demand, so fetches, logins and downloads can overlap;
     * onDestroy shuts it down, after which execute throws RejectedExecutionException.
     */
    @JvmField
    val worker: ExecutorService = Executors.newCachedThreadPool()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The value is built on the first read of prefs, which casts it to SharedPreferences; the
     * first such read happens in onCreate, after the layout exists.
     */
    val prefsLazy = lazy(LazyFactory(this, 1))
    val prefs: SharedPreferences get() = prefsLazy.value as SharedPreferences
    @JvmField
    var accountPassword = ""
    /**
     * Cleared by showLoginPage, so switching accounts discards it.
     */
    @JvmField
    var accountName = ""
    /**
     * Starts empty, so a render before any data arrives only clears the list.
     */
    @JvmField
    var serverItems: List<ServerInfo> = emptyList()
    /**
     * Posted 10 seconds after each resume and removed in onPause and onDestroy, so it is only ever
     * pending while the activity is resumed.
     */
    val refreshTask = RefreshRunnable(this)
    /**
     * Result of ErrorChecker.check in onCreate; while it is non-null, login returns at once and
     * StartupTask is never queued.
     */
    @JvmField
    var startupError: SecurityResult? = null
    /**
     * Resolved on first use; createTextView reads font while onCreate builds the views, so loading
     * happens there.
     */
    val fontLazy = lazy(LazyFactory(this, 2))
    val font: Typeface get() = fontLazy.value as Typeface

    /**
     * Walks the view tree depth-first and re-creates each TextView's typeface from the shared font
     * while keeping its current style. A bold label stays bold, and a TextView with no typeface
     * gets NORMAL. Buttons and EditTexts are TextViews, so they are covered too.
     */
    fun applyFont(view: View) {
        if (view is TextView) {
            val s = view.typeface?.style ?: Typeface.NORMAL
            view.typeface = Typeface.create(font, s)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) applyFont(view.getChildAt(i))
    }

    /**
     * Builds the whole UI in code. Children added to root later draw above earlier ones, so the
     * order is: gradient background, cover image, translucent tint, login page, then server page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        root = FrameLayout(this).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.parseColor("#5C0F0F"), Color.parseColor("#2A0606"), Color.parseColor("#0A0202")))
        }
        root.addView(ImageView(this).apply {
            setImageResource(R.drawable.winter_cover)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(View(this).apply {
            setBackgroundColor(Color.parseColor("#18091629"))
        }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // isFillViewport lets the inner row stretch to the full screen height, so the panel can
        // centre vertically even when its content is short.
        loginPage = ScrollView(this).apply { isFillViewport = true }.also {
            val landscape = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(12), dp(24), dp(12))
            }
            it.addView(landscape, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The empty spacer has weight 1.15 against the panel's 1, so it takes 1.15/2.15, about
            // 53%, of the row width and leaves the cover image visible on the left. The panel gets
            // the remaining 47%, minus its 18dp margin.
            landscape.addView(View(this), LinearLayout.LayoutParams(0, 1, 1.15f))
            val panel = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(16), dp(20), dp(16))
                background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(Color.parseColor("#F022354C"), C_CARD, Color.parseColor("#FA08111F"))).apply {
                    cornerRadius = dp(20).toFloat()
                    setStroke(dp(1), C_STROKE)
                }
                elevation = dp(16).toFloat()
            }
            landscape.addView(panel, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(18) })
            panel.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(createLogo(72), LinearLayout.LayoutParams(dp(120), dp(72)))
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(12), 0, 0, 0)
                    addView(createTextView("WINTER CHRONICLES", 10f, C_GOLD_HI, true))
                    addView(createTextView("เข้าสู่ระบบ", 22f, C_TEXT, true))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(72)))
            panel.addView(createLabel("เข้าสู่ระบบด้วยบัญชีเกมของคุณ", 12f, C_MUTED).apply {
                setPadding(0, dp(2), 0, dp(4))
            })
            userBox = createInput("ชื่อผู้ใช้", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            // The password field uses the GO action, and its listener sends GO to the same login()
            // as the button, so pressing Enter on the keyboard submits the form.
            passBox = createInput("รหัสผ่าน", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD).apply {
                imeOptions = EditorInfo.IME_ACTION_GO
                setOnEditorActionListener { _, action, _ ->
                    if (action == EditorInfo.IME_ACTION_GO) { login(); true } else false
                }
            }
            panel.addView(userBox, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(12) })
            panel.addView(passBox, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)).apply { topMargin = dp(10) })
            // Its checked state decides two things: whether login encrypts and keeps the password,
            // and whether showLoginPage clears the password field.
            remember = CheckBox(this).apply { text = "จำรหัสผ่านในเครื่องนี้"; setTextColor(C_MUTED); buttonTintList = ColorStateList.valueOf(C_GOLD) }
            panel.addView(remember, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)).apply { topMargin = dp(4) })

            panel.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                loginBtn = createButton("เข้าสู่โลกนินจา  ›").apply { setOnClickListener { login() } }
                addView(loginBtn, LinearLayout.LayoutParams(0, dp(50), 1f))
                loginSpin = ProgressBar(this@MainActivity).apply { visibility = View.GONE; indeterminateTintList = ColorStateList.valueOf(C_GOLD) }
                addView(loginSpin, LinearLayout.LayoutParams(dp(36), dp(36)).apply { leftMargin = dp(10) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(6) })
            // Empty until login or a task writes an error into it.
            loginStatus = createLabel("", 14f, Color.parseColor("#FFB4A9")).apply { setPadding(0, dp(6), 0, 0) }
            panel.addView(loginStatus)
            // A null versionName and a failed package lookup both give an empty string, so the
            // label then reads just "v".
            panel.addView(createLabel((try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (e: Exception) { "" }).let { "v$it" }, 11f, Color.parseColor("#879DB5")).apply {
                setPadding(0, dp(6), 0, 0)
            })
        }

        // The left list column has weight 1.25 against the info panel's 1, so it gets 1.25/2.25,
        // about 56%, of the width. The page starts GONE until something switches from login to
        // server selection.
        serverPage = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(18), dp(12), dp(18), dp(12))
            val left = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(createTextView("เลือกเซิร์ฟเวอร์", 20f, C_TEXT, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    // The refresh control calls fetchServers(true), which shows the loading text
                    // before queuing the fetch.
                    addView(TextView(context).apply { text = "⟳ รีเฟรช"; setTextColor(C_TEXT); textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(6)); background = roundBg(Color.parseColor("#33FFFFFF"), 10, 1); setOnClickListener { fetchServers(true) } })
                })
                serverList = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
                addView(ScrollView(this@MainActivity).apply { addView(serverList) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })
            }
            addView(left, LinearLayout.LayoutParams(0, MATCH_PARENT, 1.25f))
            val panel = LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(12))
                background = roundBg(C_CARD, 18, 1)
                addView(createLogo(92))
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    accountLabel = createLabel("", 13f, C_TEXT)
                    addView(accountLabel, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    // Switching account returns to the login page, which also drops accountName.
                    addView(createLabel("เปลี่ยนบัญชี", 13f, C_GOLD_HI).apply { setPadding(dp(8), dp(4), 0, dp(4)); setOnClickListener { showLoginPage() } })
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(4) })
                addView(createTextView("ประกาศ", 13f, C_MUTED, true).apply { setPadding(0, dp(8), 0, dp(4)) })
                newsBox = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
                // Announcement rows go into newsBox; the ScrollView around it takes all leftover
                // height (weight 1) in the panel.
                addView(ScrollView(context).apply { addView(newsBox); background = roundBg(Color.parseColor("#40000000"), 10, 0); setPadding(dp(10), dp(8), dp(10), dp(8)) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                addView(LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    playBtn = createButton("เข้าเกม").apply { setOnClickListener(ClickListener(this@MainActivity, 2)) }
                    addView(playBtn, LinearLayout.LayoutParams(0, dp(52), 1f))
                    playSpin = ProgressBar(this@MainActivity).apply { visibility = View.GONE; indeterminateTintList = ColorStateList.valueOf(C_GOLD) }
                    addView(playSpin, LinearLayout.LayoutParams(dp(34), dp(34)).apply { leftMargin = dp(8) })
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(10) })
                playStatus = createLabel("", 13f, Color.parseColor("#FFB4A9"))
                addView(playStatus)
            }
            addView(panel, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { leftMargin = dp(14) })
            visibility = View.GONE
        }
        // Both pages fill root, and visibility decides which one shows; serverPage is added
        // second, so it draws on top.
        root.addView(loginPage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(serverPage, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Runs after every view exists, so views built without createTextView, such as inputs,
        // buttons and the checkbox, also get the font.
        applyFont(root)
        setContentView(root)
        userBox.setText(prefs.getString("user", ""))
        val oldPassword = prefs.getString("pass", "").orEmpty()
        // Re-store a plain-text password as "iv:ciphertext" (Base64) and drop the plain copy.
        if (oldPassword.isNotEmpty()) try {
            val editor = prefs.edit()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretStore.secretKey())
            val encrypted = cipher.doFinal(oldPassword.toByteArray(Charsets.UTF_8))
            editor.putString("pass_secure", Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP)).remove("pass").apply()
        } catch (e: Exception) {
            prefs.edit().remove("pass").apply()
        }
        // Any exception from decrypt leaves the password blank. The remember box is then ticked
        // only when a password was actually recovered.
        val savedPassword = try {
            SecretStore.decrypt(prefs.getString("pass_secure", "").orEmpty())
        } catch (e: Exception) {
            ""
        }
        passBox.setText(savedPassword)
        remember.isChecked = savedPassword.isNotEmpty()
        startupError = ErrorChecker.check(this)
        startupError?.let {
            // The dialog cannot be dismissed, and its only button finishes the activity, so a
            // startup error blocks all further use.
            AlertDialog.Builder(this)
                .setTitle("ไม่สามารถเข้าเกมได้")
                .setMessage(it.detail)
                .setCancelable(false)
                .setPositiveButton("ปิด") { _, _ -> finish() }
                .show()
        }
        if (startupError == null) worker.execute(StartupTask(this, Attempts(2), null))
        // Handles an installer status intent that launched the activity from scratch.
        handleInstallStatus(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An installer status delivered to an already running instance comes through here instead
        // of onCreate.
        handleInstallStatus(intent)
    }

    override fun onResume() {
        super.onResume()
        // Removing first keeps repeated resumes from queuing duplicate refresh callbacks.
        mainHandler.removeCallbacks(refreshTask)
        mainHandler.postDelayed(refreshTask, 10000)
        // Refreshes quietly, with no loading text, and only when the server page is showing.
        if (serverPage.visibility == View.VISIBLE) fetchServers(false)
        pendingUpdate?.takeIf { packageManager.canRequestPackageInstalls() }?.let {
            // Clearing pendingUpdate before the download starts keeps later resumes from starting
            // the same download again.
            pendingUpdate = null
            startDownload(it)
        }
    }

    override fun onPause() {
        mainHandler.removeCallbacks(refreshTask)
        super.onPause()
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(refreshTask)
        worker.shutdownNow()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java") override fun onBackPressed() {
        // On the server page, Back returns to login instead of closing the activity.
        if (serverPage.visibility == View.VISIBLE) showLoginPage() else super.onBackPressed()
    }

    /**
     * Only the user name is trimmed; the password is used as typed, so "  ab  " logs in as user
     * "ab" while a password of spaces counts as filled in.
     */
    fun login() {
        if (startupError != null) return
        val user = userBox.text.toString().trim()
        val pass = passBox.text.toString()
        if (user.isEmpty() || pass.isEmpty()) {
            loginStatus.text = "กรอกชื่อผู้ใช้และรหัสผ่าน"
            return
        }
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(passBox.windowToken, 0)
        try {
            // The legacy plain "pass" key is always removed. When remember is unchecked,
            // pass_secure is overwritten with an empty value, which forgets any previously saved
            // password.
            val editor = prefs.edit().putString("user", user).remove("pass")
            val secure = if (remember.isChecked) {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretStore.secretKey())
                val encrypted = cipher.doFinal(pass.toByteArray(Charsets.UTF_8))
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP)
            } else ""
            editor.putString("pass_secure", secure).apply()
        } catch (e: Exception) {
            prefs.edit().remove("pass").remove("pass_secure").apply()
            Toast.makeText(this, "บันทึกรหัสผ่านไม่ได้ กรุณาเข้าสู่ระบบอีกครั้งเมื่อเปิดแอป", Toast.LENGTH_LONG).show()
        }
        loginStatus.text = ""
        // The button stays disabled and the spinner stays visible until something else restores
        // them.
        loginBtn.isEnabled = false
        loginSpin.visibility = View.VISIBLE
        // The saved server defaults to 1, and values below 1 are raised to 1, so a stored 0 logs
        // in against server 1.
        val server = prefs.getInt("server", 1).coerceAtLeast(1)
        worker.execute(LoginTask(user, pass, server, this))
    }

    fun fetchServers(showLoading: Boolean) {
        // showLoading only changes the status text here; the same flag is also passed to the task.
        if (showLoading) playStatus.text = "กำลังโหลดรายชื่อเซิร์ฟ..."
        worker.execute(ServerFetchTask(this, showLoading))
    }

    /**
     * Rebuilds every card from serverItems on each call, so it must run on the main thread after
     * the list or the selection changes. The "last used" star uses the saved server with a default
     * of 0, unlike login's default of 1.
     */
    fun renderServers() {
        serverList.removeAllViews()
        val lastServer = prefs.getInt("server", 0)
        for (server in serverItems) {
            val (statusText, statusColor) = getServerStatus(server)
            // A selected card gets a dark red fill and a 2dp gold border; all other cards get the
            // card colour and a 1dp border.
            val selected = server.id == selectedServerId
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(10), dp(14), dp(10))
                background = GradientDrawable().apply {
                    setColor(if (selected) Color.parseColor("#F0471111") else C_CARD)
                    cornerRadius = dp(14).toFloat()
                    setStroke(dp(if (selected) 2 else 1), if (selected) C_GOLD_HI else C_STROKE)
                }
                setOnClickListener(ServerClickListener(this@MainActivity, server))
            }
            val header = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val dot = View(this).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(statusColor)
                }
            }
            header.addView(dot, LinearLayout.LayoutParams(dp(10), dp(10)).apply { rightMargin = dp(8) })
            header.addView(createTextView(server.displayName.ifEmpty { server.name }, 17f, C_TEXT, true))
            header.addView(createLabel("  " + server.name, 12f, C_MUTED))
            if (server.id == lastServer) header.addView(createLabel("  ★ ล่าสุด", 12f, C_GOLD_HI))
            header.addView(View(this), LinearLayout.LayoutParams(0, 1, 1f))
            header.addView(createTextView(statusText, 13f, statusColor, true))
            card.addView(header)

            var load = 0f
            // A negative player count or a non-positive maximum leaves load at 0. Otherwise the
            // ratio is clamped, so 120/100 becomes 1.
            if (server.players >= 0 && server.maxPlayers > 0) {
                load = (server.players.toFloat() / server.maxPlayers).coerceIn(0f, 1f)
            }
            // Thresholds are checked from the top: 45/50 = 0.9 is orange-red, 30/50 = 0.6 is gold,
            // and 29/50 = 0.58 is green.
            val barColor = when {
                load >= 0.9f -> Color.parseColor("#FF7043")
                load >= 0.6f -> C_GOLD_HI
                else -> Color.parseColor("#66BB6A")
            }
            val barRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            val track = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                background = roundBg(Color.parseColor("#55000000"), 6)
            }
            // Both weights are floored at 0.001 so neither part of the bar ever has zero weight. A
            // load of 0 gives the fill 0.001 against 1 for the rest, roughly a 0.1% sliver.
            track.addView(View(track.context).apply { background = roundBg(barColor, 6) }, LinearLayout.LayoutParams(0, MATCH_PARENT, load.coerceAtLeast(0.001f)))
            track.addView(View(track.context), LinearLayout.LayoutParams(0, MATCH_PARENT, (1f - load).coerceAtLeast(0.001f)))
            barRow.addView(track, LinearLayout.LayoutParams(0, dp(10), 1f))
            // A negative player count shows a dash instead of numbers.
            barRow.addView(createLabel(if (server.players >= 0) "  ${server.players} / ${server.maxPlayers} คน" else "  - คน", 13f, C_TEXT))
            card.addView(barRow, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
            if (server.notice.isNotEmpty()) {
                card.addView(createLabel(server.notice, 12f, Color.parseColor("#FFCC80")).apply { setPadding(0, dp(4), 0, 0) })
            }
            serverList.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8) })
        }
        // If selectedServerId matches no server in the list, the button shows only the plain
        // label.
        val current = serverItems.firstOrNull { it.id == selectedServerId }
        playBtn.text = if (current != null) "เข้าเกม  •  " + current.displayName.ifEmpty { current.name } else "เข้าเกม"
    }

    fun showLoginPage() {
        serverPage.visibility = View.GONE
        loginPage.visibility = View.VISIBLE
        // Unless remember is ticked, the typed password is cleared so the next account starts with
        // an empty field.
        if (!remember.isChecked) passBox.setText("")
        accountName = ""
    }

    /**
     * Size is in bytes and divided by 1,048,576, so 15,728,640 bytes shows as "15.0 MB". The
     * dialog cannot be dismissed any other way: a required update offers only update or quit, and
     * an optional one calls afterDismiss on "later".
     */
    fun showUpdateDialog(info: UpdateInfo, required: Boolean, afterDismiss: () -> Unit) {
        if (updateDialogShown) return
        updateDialogShown = true
        val mb = if (info.apkSize > 0) "\nขนาด ${"%.1f".format(info.apkSize / 1_048_576.0)} MB" else ""
        val body = buildString {
            if (required) append("ต้องอัปเดตเป็นเวอร์ชันใหม่ก่อนจึงจะเข้าเกมได้\n\n")
            if (info.changelog.isNotEmpty()) append("มีอะไรใหม่:\n${info.changelog}\n")
            append("\nเวอร์ชันในเครื่อง: ${try { packageManager.getPackageInfo(packageName, 0).versionName ?: "" } catch (e: Exception) { "" }}$mb")
        }
        AlertDialog.Builder(this)
            .setTitle("มีเวอร์ชันใหม่ ${info.latestName.ifEmpty { info.latestCode.toString() }}")
            .setMessage(body)
            .setCancelable(false)
            .setPositiveButton("อัปเดต", UpdateDialogListener(this, info, 0))
            .apply {
                if (required) setNegativeButton("ออก") { _, _ -> finish() }
                else setNegativeButton("ภายหลัง", UpdateDialogListener(this@MainActivity, afterDismiss, 6))
            }
            .show()
    }

    /**
     * Without permission to install packages, the update is remembered in pendingUpdate and the
     * user is offered the system settings page or a browser download; onResume continues the
     * update later.
     */
    fun startDownload(info: UpdateInfo) {
        if (!packageManager.canRequestPackageInstalls()) {
            pendingUpdate = info
            AlertDialog.Builder(this)
                .setTitle("อนุญาตการติดตั้งอัปเดต")
                .setMessage("กด \"ไปที่ตั้งค่า\" แล้วเปิด \"อนุญาตจากแหล่งที่มานี้\" ให้แอปนี้ จากนั้นกดย้อนกลับ ระบบจะอัปเดตต่อให้เอง")
                .setPositiveButton("ไปที่ตั้งค่า") { _, _ ->
                    startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                }
                .setNegativeButton("ดาวน์โหลดผ่านเบราว์เซอร์") { _, _ -> openUrl(info) }
                .show()
            return
        }
        // With max set to 1000, progress values run from 0 to 1000, so 500 fills half the bar.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000
            progressTintList = ColorStateList.valueOf(C_GOLD)
        }
        val status = createLabel("กำลังเริ่มดาวน์โหลด...", 13f, Color.DKGRAY)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(12), dp(22), 0)
            addView(progress, LinearLayout.LayoutParams(MATCH_PARENT, dp(18)))
            addView(status)
        }
        // Shared between the cancel button and the download task.
        val cancelRef = Ref.ObjectRef<Any?>()
        // The dialog is non-cancelable, so the cancel button is the only way to close it before
        // the download task finishes.
        val dialog = AlertDialog.Builder(this)
            .setTitle("กำลังดาวน์โหลดอัปเดต ${info.latestName}")
            .setView(box)
            .setCancelable(false)
            .setNegativeButton("ยกเลิก", DialogAction(3, cancelRef))
            .show()
        // Runs on the worker pool with the progress bar, status label, cancel holder and dialog it
        // will update.
        worker.execute(DownloadTask(this, info, progress, status, cancelRef, dialog))
    }

    /**
     * Retry goes back through startDownload and so checks the install permission again. The close
     * button's label and its listener both depend on info.required.
     */
    fun showUpdateError(info: UpdateInfo, message: String) {
        AlertDialog.Builder(this)
            .setTitle("อัปเดตไม่สำเร็จ")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("ลองใหม่") { _, _ -> startDownload(info) }
            .setNeutralButton("โหลดผ่านเบราว์เซอร์") { _, _ -> openUrl(info) }
            .setNegativeButton(if (info.isUpdatable) "ออก" else "ปิด", UpdateDialogListener(info, this))
            .show()
    }

    /**
     * Errors such as no app being able to open the URL are swallowed, so the tap simply does
     * nothing.
     */
    fun openUrl(info: UpdateInfo) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
        } catch (e: Exception) {
        }
    }

    /**
     * Ignores every intent except the install-status action. A missing status extra defaults to
     * STATUS_FAILURE, which takes the error branch.
     */
    fun handleInstallStatus(intent: Intent?) {
        if (intent == null || intent.action != "com.solrovo.mobile.INSTALL_STATUS") return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // From API 33 the typed getParcelableExtra overload is used; older versions use
                // the deprecated untyped form.
                val confirm = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                else intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // This is the system install-confirmation screen; if it cannot be started, the
                // error is ignored.
                // An intent that resolves to one of this app's own screens is not started.
                if (confirm != null && confirm.resolveActivity(packageManager)?.packageName != packageName) try {
                    startActivity(confirm)
                } catch (e: Exception) {
                }
            }
            PackageInstaller.STATUS_SUCCESS -> Toast.makeText(this, "อัปเดตเรียบร้อย", Toast.LENGTH_LONG).show()
            else -> {
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                // An aborted install, such as when the user declines at the confirmation screen,
                // shows no error dialog.
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
                    AlertDialog.Builder(this)
                        .setTitle("ติดตั้งอัปเดตไม่สำเร็จ")
                        .setMessage("$message\n\nถ้าขึ้นว่าแพ็กเกจขัดแย้ง ให้ถอนแอปเดิมแล้วลงตัวใหม่จากลิงก์ดาวน์โหลด")
                        .setPositiveButton("ตกลง", null)
                        .show()
                }
            }
        }
    }

    /**
     * It sets its own layoutParams so that an addView without params, as on the server page, uses
     * this height. The login header passes explicit params, which replace them.
     */
    fun createLogo(height: Int) = ImageView(this).apply {
        setImageResource(R.drawable.game_logo)
        adjustViewBounds = true
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(height))
    }
    fun createInput(hint: String, inputTypeValue: Int) = EditText(this).apply {
        this.hint = hint; inputType = inputTypeValue; isSingleLine = true; setTextColor(Color.WHITE)
        setHintTextColor(Color.parseColor("#9AB4C9"))
        background = roundBg(Color.parseColor("#152A40"), 10, 1); setPadding(dp(14), 0, dp(14), 0); textSize = 16f
    }
    /**
     * The gradient is assigned first because the next line wraps the current background in a
     * RippleDrawable; swapping these two lines would lose the gradient.
     */
    fun createButton(text: String) = Button(this).apply {
        this.text = text; setTextColor(Color.parseColor("#30200E")); setShadowLayer(1f, 0f, 1f, Color.parseColor("#80FFFFFF")); textSize = 17f; typeface = Typeface.DEFAULT_BOLD; isAllCaps = false
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(Color.parseColor("#FFF0BC"), Color.parseColor("#EFC572"), Color.parseColor("#C88A37"), Color.parseColor("#A86725"))).apply { cornerRadius = dp(12).toFloat(); setStroke(dp(1), Color.parseColor("#FFE6A1")) }
        background = RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), background, null); elevation = dp(8).toFloat(); translationZ = dp(2).toFloat(); minimumHeight = dp(48)
    }
    fun createLabel(text: String, size: Float, color: Int = C_MUTED) = createTextView(text, size, color, false)
    /**
     * Reads font, so the first call loads the lazy typeface.
     */
    fun createTextView(text: String, size: Float, color: Int, bold: Boolean) = TextView(this).apply { this.text = text; textSize = size; setTextColor(color); typeface = Typeface.create(font, if (bold) Typeface.BOLD else Typeface.NORMAL) }
    /**
     * A stroke of 0 draws no border; any positive value draws a border in C_STROKE.
     */
    fun roundBg(color: Int, radius: Int, stroke: Int = 0) = GradientDrawable().apply { setColor(color); cornerRadius = dp(radius).toFloat(); if (stroke > 0) setStroke(dp(stroke), C_STROKE) }
    /**
     * Converts dp to pixels and truncates; at density 2.75, 14dp is 38.5 and becomes 38 px.
     */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    /**
     * The first matching branch wins. An offline server with status "full" shows as full, not as
     * temporarily closed. An online server with status "maintenance" matches no branch and falls
     * through to the online case.
     */
    fun getServerStatus(server: ServerInfo): Pair<String, Int> = when {
        !server.online && server.status == "maintenance" -> "ปิดปรับปรุง" to Color.parseColor("#FF5252")
        server.status == "updating" -> "กำลังอัปเดต" to Color.parseColor("#FFD740")
        server.status == "full" -> "เซิร์ฟเต็ม" to Color.parseColor("#FFAB40")
        server.status == "offline" -> "ออฟไลน์" to Color.parseColor("#FF5252")
        server.status == "unknown" -> "ไม่ทราบสถานะ" to Color.parseColor("#B0BEC5")
        !server.online -> "ปิดชั่วคราว" to Color.parseColor("#FF5252")
        else -> "ออนไลน์" to Color.parseColor("#69F0AE")
    }
    /**
     * Colours with eight hex digits put alpha first; C_CARD's F2 is 242/255, about 95% opaque, so
     * the background shows faintly through cards.
     */
    companion object {
        val C_GOLD = Color.parseColor("#E9B85D")
        private val C_GOLD_DEEP = Color.parseColor("#A96827")
        val C_GOLD_HI = Color.parseColor("#FFC94D")
        val C_TEXT = Color.parseColor("#F0F8FF")
        val C_MUTED = Color.parseColor("#BCD8E6")
        val C_CARD = Color.parseColor("#F20C1A2C")
        val C_STROKE = Color.parseColor("#807C9BB9")
    }
}
