/*
 * Launches the React Native screen and records in a process-wide flag whether the starting intent
 * asked for a diagnostic.
 */
package dev.soldador.trimvideo

import android.os.Bundle

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

    override fun getMainComponentName() = "trimvideo"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before super.onCreate so it is already in place when React startup
        // begins.
        diagnosticRequested = intent.getBooleanExtra("diagnostic", false)
        super.onCreate(savedInstanceState)
    }

    companion object {
        var diagnosticRequested = false
    }
}
