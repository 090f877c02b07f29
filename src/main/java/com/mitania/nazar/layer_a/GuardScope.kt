/*
 * Reads which apps the shoulder guard covers from the settings the Flutter UI keeps in
 * FlutterSharedPreferences, and checks whether usage-stats access is granted. Every read is
 * wrapped in runCatching. A missing or wrongly typed value therefore falls back to a default (all
 * apps on, no app listed, no access) instead of throwing.
 */
package com.mitania.nazar.layer_a

import android.app.AppOpsManager
import android.content.Context
import android.os.Process

/**
 * Omuz korucusunun kapsamı: Flutter arayüzünün FlutterSharedPreferences dosyasına "flutter."
 * önekiyle yazdığı ayarlardan okunur.
 */
object GuardScope {
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /** Tüm uygulamalar kapsamda mı? Ayar yoksa veya okunamazsa evet. */
    fun modeAll(ctx: Context): Boolean =
        runCatching { prefs(ctx).getBoolean("flutter.guard_all_apps", true) }.getOrDefault(true)

    /** Paket, arayüzün kaydettiği korunan uygulamalar (virgülle ayrılmış paket adları) arasında mı? */
    fun isProtected(ctx: Context, pkg: String): Boolean {
        // With no saved list, no package counts as individually protected.
        val saved = runCatching { prefs(ctx).getString("flutter.protected_apps", null) }.getOrNull()
            ?: return false
        // Entries are trimmed before an exact comparison. For example, "a.b, c.d" matches "c.d"
        // but not "c".
        return saved.split(',').any { it.trim() == pkg }
    }

    /** Uygulama kullanım istatistiklerine erişebiliyor mu (GET_USAGE_STATS izni verilmiş mi)? */
    fun hasUsageAccess(ctx: Context): Boolean = runCatching {
        val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Any mode other than MODE_ALLOWED, such as MODE_DEFAULT, counts as no access.
        @Suppress("DEPRECATION")
        ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)
}
