/*
 * Runs a fixed sequence of tamper and environment checks and returns the first failure as a
 * SecurityResult holding a short code and a message, or null when every check passes. The order is
 * signing certificate, debuggable flag, attached debugger, TracerPid, hook library names in the
 * process memory map, installed packages from the ban map, data directory layout, and finally a
 * local port probe. An earlier finding returns at once, so a call reports at most one finding.
 */
package app.login;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;

import app.collections.ArrayHelpers;
import app.collections.CollectionHelpers;
import app.common.Pair;

import java.io.File;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class ErrorChecker {

    // ลายนิ้วมือ SHA-256 ของใบรับรองที่ลงนามไฟล์ APK ต้นฉบับ
    // ถ้ามีการแก้ไข APK แล้วเซ็นใหม่ ลายนิ้วมือนี้จะไม่ตรง
    private static final String EXPECTED_CERT_SHA256 =
            "7F3879547A230BC826E183DC2D3F74BA47993843CCFA82CD9FEBAB6FE5530D5B";

    // ชื่อแพ็กเกจของแอปโกงเกม -> ชื่อที่ใช้แสดง
    public static final LinkedHashMap<String, String> BAN_HASH_PACKAGE_NAME;

    // คำที่ใช้ค้นหา library ของ hook framework ใน /proc/self/maps
    public static final List<String> BAN_COMPLEX_SEARCH;

    static {
        // Each pair is package name then display name; several packages share one display name,
        // which is fine because only the keys must differ.
        Pair[] cheatApps = new Pair[]{
                new Pair("catch_.me_.if_.you_.can_", "GameGuardian"),
                new Pair("com.cih.game_cih", "GameCIH"),
                new Pair("cn.mc.sq", "Game Killer"),
                new Pair("cn.maocai.gamekiller", "Game Killer"),
                new Pair("cn.maocai.gameki11er", "Game Killer"),
                new Pair("com.zune.gamekiller", "Game Killer"),
                new Pair("org.sbtools.gamehack", "SB Game Hacker"),
                new Pair("com.xmodgame", "Xmodgames"),
                new Pair("com.gmd.speedtime", "Speed hack"),
                new Pair("idv.aqua.bulldog", "Cheat Droid")
        };
        // LinkedHashMap keeps insertion order, so scanCheatApps probes packages in the order
        // listed and reports the first one that is installed.
        LinkedHashMap<String, String> map = new LinkedHashMap<>(UpdateInstaller.expandCapacity(10));
        for (Pair pair : cheatApps) {
            map.put((String) pair.first, (String) pair.second);
        }
        BAN_HASH_PACKAGE_NAME = map;
        // Every term is lowercase because scanHookLibraries lowercases the maps text before
        // searching it.
        BAN_COMPLEX_SEARCH = CollectionHelpers.asListOrEmpty(new String[]{"frida", "gum-js-loop", "gadget", "xposed",
                "lspd", "lsposed", "edxp", "substrate", "libgg", "riru", "zygisk-module", "sandhook", "pine-"});
    }

    public static SecurityResult check(final Context ctx) {
        // ตรวจลายเซ็น APK — ถ้าอ่านลายเซ็นไม่ได้หรือไม่ตรงกับต้นฉบับ ถือว่าแอปถูก repack
        boolean match = false;
        // An exception from the package lookup or from hashing skips the rest of the loop and
        // leaves match false, so the check fails closed.
        try {
            final PackageManager pm = ctx.getPackageManager();

            final Signature[] sigs;
            // From API 28, SigningInfo is used: with several signers the current contents signers
            // are checked, otherwise the whole signing history, so a certificate earlier in a
            // rotation still matches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = info.signingInfo;
                sigs = (signingInfo == null) ? new Signature[0] :
                        (signingInfo.hasMultipleSigners()
                                ? signingInfo.getApkContentsSigners()
                                : signingInfo.getSigningCertificateHistory());
            } else {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = (info.signatures == null) ? new Signature[0] : info.signatures;
            }

            // One matching certificate is enough; the remaining ones are not hashed.
            for (Signature sig : sigs) {
                // signatureSha256 yields uppercase hex, and equals is case-sensitive, so the
                // expected constant must stay uppercase with no separators.
                if (signatureSha256(sig).equals(EXPECTED_CERT_SHA256)) {
                    match = true;
                    break;
                }
            }
        } catch (Exception ignored) {}
        if (!match) return new SecurityResult("repack", "แอปถูกดัดแปลง (ลายเซ็นไม่ตรง) ให้ลงแอปตัวจริงใหม่");

        // ตรวจว่าแอปถูกตั้งค่าให้ดีบักได้หรือไม่
        if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            return new SecurityResult("debuggable", "แอปถูกดัดแปลงให้ดีบักได้");
        }

        if (Debug.isDebuggerConnected()) {
            return new SecurityResult("debugger", "มีโปรแกรมดีบัก/ดักหน่วยความจำเกาะแอปอยู่");
        }

        // ตรวจ TracerPid ใน /proc/self/status — ค่าไม่เป็น 0 แปลว่ามีโปรเซสอื่นแนบอยู่
        int tracerPid = 0;
        // If the status file cannot be read, the exception is swallowed and tracerPid stays 0,
        // which counts as a pass.
        try {
            for (String line : UpdateInstaller.readLines(new File("/proc/self/status"))) {
                if (StringsKt.startsWith(line, "TracerPid:", false)) {
                    String value = line;
                    // Example: "TracerPid:\t1234" leaves "\t1234" after the colon, which trims to
                    // 1234, so a debugger finding is returned; a non-numeric value parses to null
                    // and becomes 0.
                    int colon = value.indexOf(':');
                    if (colon != -1) {
                        value = value.substring(colon + 1);
                    }
                    Integer parsed = StringsKt.toIntOrNull(StringsKt.trim((CharSequence) value).toString());
                    tracerPid = (parsed != null) ? parsed : 0;
                    // Only the first TracerPid line is used.
                    break;
                }
            }
        } catch (Exception ignored) {}
        if (tracerPid != 0) {
            return new SecurityResult("debugger", "มีโปรแกรมดีบัก/ดักหน่วยความจำเกาะแอปอยู่");
        }

        // ตรวจ hook framework (Frida / Xposed / Magisk / LSPosed / EdXposed ฯลฯ)
        String hook = scanHookLibraries();
        if (hook != null) return new SecurityResult("hook", "พบโปรแกรมดักแก้ไขแอป (" + hook + ")");

        // ตรวจแอปโกงที่ติดอยู่ในเครื่อง
        String cheat = scanCheatApps(ctx);
        if (cheat != null) return new SecurityResult("cheat-app", "พบโปรแกรมโกงเกมในเครื่อง: " + cheat + " กรุณาถอนการติดตั้งก่อนเล่น");

        // ตรวจ Multi-instance / Virtual environment
        boolean abnormalDir = false;
        String dataDir = ctx.getApplicationInfo().dataDir;
        // A null dataDir skips the layout check and counts as a pass.
        if (dataDir != null) {
            String legitDir = "/data/data/" + ctx.getPackageName();
            if (!dataDir.equals(legitDir)) {
                String packageName = ctx.getPackageName();
                // ยอมรับ dir ของผู้ใช้ในรูปแบบ /data/user/<id>/ หรือ /data/user_de/<id>/
                String expectedDePath = "^/data/user(_de)?/\\d+/" + java.util.regex.Pattern.quote(packageName) + "$";
                // Pattern.quote makes the dots in the package name literal. For package "a.b",
                // "/data/user/10/a.b" and "/data/user_de/0/a.b" match, while "/data/user/0/x/a.b"
                // does not.
                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile(expectedDePath);
                if (!pattern.matcher(dataDir).matches()) abnormalDir = true;
            }
        }
        if (abnormalDir) return new SecurityResult("virtual", "แอปถูกเปิดผ่านแอปจำลอง/โคลนแอป กรุณาเปิดจากเครื่องโดยตรง");

        // ตรวจ Frida default port 27042
        boolean fridaPort = false;
        try {
            java.net.Socket s = new java.net.Socket();
            try {
                // The connect waits at most 120 ms; a refused or timed-out connection throws, so
                // fridaPort stays false.
                s.connect(new java.net.InetSocketAddress("127.0.0.1", 27042), 120);
            } finally {
                // The socket is closed in finally whether or not the connect succeeded.
                UpdateInstaller.closeAndSuppress(s, null);
            }
            // Reached only when the connect returned normally, meaning something was listening on
            // that local port.
            fridaPort = true;
        } catch (Exception ignored) {}
        if (fridaPort) return new SecurityResult("frida", "พบโปรแกรมดักแก้ไขแอป (frida)");
        return null; // ผ่าน
    }

    // แปลงลายเซ็นเป็นลายนิ้วมือ SHA-256 เป็นเลขฐาน 16 ตัวพิมพ์ใหญ่
    private static String signatureSha256(Signature sig) throws Exception {
        // SHA-256 over the encoded certificate bytes gives 32 bytes, which become 64 hex
        // characters.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(sig.toByteArray());
        // The mapper type is non-zero, so each byte becomes two uppercase hex digits, joined by
        // the helper.
        return ArrayHelpers.joinBytes(digest, new Attempts(3));
    }

    // สแกนชื่อ library ที่มักอยู่ในหน่วยความจำของ hook framework — ค้นใน /proc/self/maps
    private static String scanHookLibraries() {
        try {
            String maps;
            // try-with-resources closes the reader even when reading fails.
            try (java.io.InputStreamReader reader = new java.io.InputStreamReader(
                    new java.io.FileInputStream(new File("/proc/self/maps")), Charsets.UTF_8)) {
                maps = UpdateInstaller.readText(reader);
            }
            // Locale.ROOT keeps lowercasing independent of the device language, so terms compare
            // the same under every locale.
            String lower = maps.toLowerCase(Locale.ROOT);
            for (String term : BAN_COMPLEX_SEARCH) {
                // Plain substring match anywhere in the map; the first term in list order that
                // appears is returned as the finding's label.
                if (StringsKt.indexOf(lower, term, 0, false) >= 0) return term;
            }
            return null;
        } catch (Exception ignored) {
            // An unreadable maps file counts as no hook found.
            return null;
        }
    }

    private static String scanCheatApps(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        for (java.util.Map.Entry<String, String> entry : BAN_HASH_PACKAGE_NAME.entrySet()) {
            try {
                // getPackageInfo throws when the package is not installed, so returning here means
                // the package is present.
                pm.getPackageInfo(entry.getKey(), 0);
                return entry.getValue();
            } catch (Exception ignored) {}
        }
        return null;
    }
}
