/*
 * Exposes device and build constants to React Native under the name "AppInfo", along with a method
 * that sends one informational Sentry event. Both depend on MainActivity.diagnosticRequested:
 * getConstants copies its value when the constants are read, while captureDiagnostic checks it
 * again at call time and sends nothing while it is false.
 */
package dev.soldador.trimvideo

import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import io.sentry.Sentry
import io.sentry.SentryLevel

class AppInfoModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    override fun getName() = "AppInfo"

    override fun getConstants(): Map<String, Any?> {
        // Foldable heuristic based on hinge-sensor presence.
        val isFoldable = reactApplicationContext.packageManager.hasSystemFeature(
            android.content.pm.PackageManager.FEATURE_SENSOR_HINGE_ANGLE,
        )

        // The version values are literals, not read from the installed package.
        return mapOf(
            "versionName" to "1.6.1",
            "versionCode" to 42,
            "isQaBuild" to false,
            "diagnosticRequested" to MainActivity.diagnosticRequested,
            "isFoldable" to isFoldable,
            // Emulator/virtual-device probe.
            "isEmulator" to isEmulator(),
        )
    }

    @ReactMethod
    fun captureDiagnostic(promise: Promise) {
        // The promise is never rejected; false means either that no diagnostic was requested or
        // that the capture threw, so JS cannot tell the two apart.
        if (!MainActivity.diagnosticRequested) {
            promise.resolve(false)
            return
        }
        try {
            val id = Sentry.captureException(IllegalStateException("trimvideo_release_diagnostic_native")) { scope ->
                scope.level = SentryLevel.INFO
                scope.setTag("is_test", "true")
                scope.setTag("diagnostic_source", "native")
            }
            // Waits up to 10,000 ms for the event to be sent, then resolves with its event id as a
            // string.
            Sentry.flush(10_000)
            promise.resolve(id.toString())
        } catch (_: Exception) {
            promise.resolve(false)
        }
    }

    companion object {
        // Heuristic check of build properties typical for emulator images.
        @JvmStatic
        fun isEmulator(): Boolean =
            Build.FINGERPRINT.startsWith("generic") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.HARDWARE.contains("goldfish") ||
                Build.HARDWARE.contains("ranchu") ||
                Build.MODEL.contains("Emulator") ||
                Build.MODEL.contains("Android SDK built for") ||
                Build.MANUFACTURER.contains("Genymotion") ||
                Build.PRODUCT.contains("sdk")
    }
}
