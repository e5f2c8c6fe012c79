package com.dravenex.app.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Huawei / HarmonyOS compatibility helpers.
 */
object PlatformCompat {

    /** True when running on a Huawei-family device (including HarmonyOS). */
    fun isHuaweiFamily(): Boolean {
        val brand = Build.BRAND.orEmpty()
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val candidates = listOf(brand, manufacturer)
        return candidates.any {
            it.contains("huawei", ignoreCase = true) ||
                    it.contains("honor", ignoreCase = true)
        }
    }

    /** Best-effort HarmonyOS detection via reflection, system properties and build display. */
    fun isHarmonyOs(): Boolean {
        try {
            val buildEx = Class.forName("com.huawei.system.BuildEx")
            val method = buildEx.getMethod("getOsBrand")
            val osBrand = method.invoke(null)?.toString().orEmpty()
            if (osBrand.contains("harmony", ignoreCase = true) ||
                    osBrand.contains("HarmonyOS", ignoreCase = true)
            ) {
                return true
            }
        } catch (_: Throwable) {
        }
        // Fallback signals HarmonyOS builds may expose
        val props = listOf(
            "ro.build.version.harmony",
            "hw_sc.build.platform.version",
            "ro.harmony.version.build",
        )
        return props.any { !getSystemProperty(it).isNullOrBlank() } || (
            isHuaweiFamily() &&
                Build.DISPLAY.orEmpty().contains("Harmony", ignoreCase = true)
            )
    }

    fun hasPackage(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    /**
     * Prefer the system default TTS engine on Huawei devices; elsewhere prefer Google TTS
     * only when it is present.
     */
    fun preferredTtsEngine(context: Context): String? {
        if (isHarmonyOs() || isHuaweiFamily()) {
            return null // let Android choose
        }
        return if (hasPackage(context, "com.google.android.tts")) "com.google.android.tts" else null
    }

    /** One-line hint about the detected environment. */
    fun environmentHint(): String = when {
        isHarmonyOs() ->
            "当前为鸿蒙环境：优先网络自然发音（需联网），离线回退系统朗读。"
        isHuaweiFamily() ->
            "当前为华为设备：优先网络自然发音，已避开 Google TTS 硬依赖。"
        else -> ""
    }

    private fun getSystemProperty(key: String): String? = try {
        val clazz = Class.forName("android.os.SystemProperties")
        val get = clazz.getMethod("get", String::class.java)
        val value = get.invoke(null, key) as? String
        value?.takeIf { it.isNotBlank() }
    } catch (_: Throwable) {
        null
    }
}
