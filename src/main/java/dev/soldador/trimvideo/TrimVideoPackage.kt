/*
 * Registers AppInfoModule and MediaArchiveModule with React Native for each context and adds no
 * view managers; the test harness finds modules through this list by name.
 */
package dev.soldador.trimvideo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

import net.dordevio.mediaarchive.MediaArchiveModule

class TrimVideoPackage : ReactPackage {

    override fun createNativeModules(context: ReactApplicationContext) =
        listOf(AppInfoModule(context), MediaArchiveModule(context))

    override fun createViewManagers(context: ReactApplicationContext) = emptyList<Nothing>()
}
