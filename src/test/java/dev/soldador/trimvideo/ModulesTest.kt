/*
 * Drives the native modules under Robolectric the way JavaScript would: run parses a command
 * string, calls each named method reflectively with a recording Promise, and returns what each
 * call resolved, rejected or returned, with filesDir paths rewritten to a kept directory. Start
 * replays commands from system properties, while ModulesTest checks archive listing, extraction,
 * frame preparation, rejection of bad input, cancellation and the AppInfo constants.
 */
package dev.soldador.trimvideo

import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Promise
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every Promise call, resolve or reject alike, becomes "name firstArg" on the queue, so
 * reject("archive_invalid", …) reads as "reject archive_invalid".
 */
fun recorder(result: LinkedBlockingQueue<String>) =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, m, a -> result.put("${m.name} ${a[0]}") } as Promise

/**
 * Results name files here rather than in Robolectric's filesDir, since run copies filesDir here
 * after each batch.
 */
private val kept = File("target/files").absoluteFile

// Runs "Module method args; ..." as React Native's host would; files named go into filesDir, results into kept.
fun run(commands: String): List<String> {
    val files = RuntimeEnvironment.getApplication().filesDir
    // Modules are keyed by their React name, such as MediaArchive or AppInfo, and are built anew
    // on every call to run.
    val modules = TrimVideoPackage().createNativeModules(BridgeReactContext(RuntimeEnvironment.getApplication())).associateBy { it.name }
    // mapNotNull is eager, so every command is invoked before any result is awaited; each queue is
    // then polled for up to 30 seconds in command order, and calls with neither a return value nor
    // a Promise, such as cancel, add no entry.
    return commands.split("; ").map { it.split(" ") }.mapNotNull { words ->
        val result = LinkedBlockingQueue<String>()
        // The first public method with that name is taken, so overloads are not told apart.
        val method = modules.getValue(words[0]).javaClass.methods.first { it.name == words[1] }
        // Parameter i takes word i+2, so a trailing Promise needs no word.
        method.invoke(modules[words[0]], *method.parameterTypes.mapIndexed { i, type ->
            when {
                type == Promise::class.java -> recorder(result)
                type == Double::class.java -> words[i + 2].toDouble()
                // Only the first parameter, the operation id, stays a raw string; later words
                // become paths under filesDir, copied in first from a same-named file in the
                // working directory when one exists.
                i == 0 -> words[i + 2]
                else -> File(files, words[i + 2]).apply { File(words[i + 2]).takeIf { it.isFile }?.copyTo(this, true) }.path
            }
        }.toTypedArray()) ?: result.takeIf { Promise::class.java in method.parameterTypes }
    }.map { "${if (it is LinkedBlockingQueue<*>) it.poll(30, SECONDS) else it}".replace("$files", "$kept") }.also { files.copyRecursively(kept, true) }
}

/**
 * Manual entry point: commands come from -Dargs, the diagnostic flag from -Ddiagnostic, and each
 * result is printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        MainActivity.diagnosticRequested = System.getProperty("diagnostic") == "true"
        run(System.getProperty("args")).forEach(::println)
    }
}

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    private val files = RuntimeEnvironment.getApplication().filesDir

    /**
     * Each entry holds one byte, the low byte of its name length, so "../c/d" stores 6 and every
     * listed size is 1.
     */
    private fun zip(path: String, vararg entries: String) = File(files, path).apply {
        parentFile.mkdirs()
        ZipOutputStream(outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.length) } }
    }

    @Test
    fun listsExtractsAndPreparesFramesInsideTheDestination() {
        // The second name climbs out of its folder, yet the prepared frame must land inside the
        // destination as f/d.
        zip("a.zip", "a\"b", "../c/d")
        assertEquals(listOf("""resolve [{"name":"a\"b","size":1},{"name":"../c/d","size":1}]""", "resolve $kept/x", "resolve [\"$kept/f/a\\\"b\",\"$kept/f/d\"]"),
            run("MediaArchive list 1 a.zip; MediaArchive extract 2 a.zip 1 x") + run("MediaArchive prepareAnimation 3 a.zip f"))
        assertEquals(6, File(kept, "x").readBytes().single().toInt())
    }

    @Test
    fun rejectsBadIndexesAndPathsOutside() {
        zip("a.zip", "a")
        // This archive sits in the parent of filesDir, so the third command names a path outside
        // it.
        zip("../a.zip", "a")
        // The rejections are, in order, a fractional index, an index past the single entry, and an
        // archive outside filesDir.
        assertEquals(List(3) { "reject archive_invalid" }, run("MediaArchive extract 1 a.zip 0.5 y; MediaArchive extract 2 a.zip 1 y; MediaArchive list 3 ../a.zip"))
    }

    @Test
    fun cancelEndsARunningOperationAndARepeatedIdIsBusy() {
        val archive = zip("a.zip", "a").readBytes()
        val pipe = File(RuntimeEnvironment.getApplication().cacheDir, "p") // the native open waits for a writer
        ProcessBuilder("mkfifo", "$pipe").start().waitFor()
        // The writer arrives after a second, so the first list is still blocked when the repeated
        // id and the cancel are issued.
        thread { Thread.sleep(1000); pipe.writeBytes(archive) }
        // The cancelled first list rejects as invalid, while the duplicate id is refused as busy.
        assertEquals(listOf("reject archive_invalid", "reject archive_busy"), run("MediaArchive list 1 ../cache/p; MediaArchive list 1 ../cache/p; MediaArchive cancel 1"))
    }

    @Test
    fun constantsFollowTheDiagnosticRequest() {
        MainActivity.diagnosticRequested = true
        // The shared flag is reset right after getConstants so it does not leak into
        // captureDiagnostic or later tests.
        assertEquals(listOf("{versionName=1.6.1, versionCode=42, isQaBuild=false, diagnosticRequested=true, isFoldable=false, isEmulator=false}", "resolve false"),
            run("AppInfo getConstants").also { MainActivity.diagnosticRequested = false } + run("AppInfo captureDiagnostic"))
    }
}
