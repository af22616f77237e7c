/*
 * Gives React Native a host that loads the core package plus this app's own package, with
 * developer support turned off, and starts Sentry error reporting when the application process is
 * created.
 */
package dev.soldador.trimvideo

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage

import io.sentry.Sentry

class MainApplication : Application(), ReactApplication {

    override val reactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), TrimVideoPackage())

        // With developer support off, the host uses no dev menu or development server.
        override fun getUseDeveloperSupport() = false
    }

    override fun onCreate() {
        super.onCreate()
        Sentry.init { it.dsn = System.getProperty("sentry.dsn") ?: "" }
    }
}
