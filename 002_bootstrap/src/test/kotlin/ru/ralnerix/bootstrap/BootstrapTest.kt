/*
 * End-to-end tests that run the bootstrap's main class in a separate JVM, with runtime as its
 * working folder and the temp folder set to root, against a Backend that serves the served folder.
 * Each test builds launcher jars with launcherJar, one installed under root/launcher and one
 * served as the update. It then starts the bootstrap and checks the marker files the test launcher
 * leaves in runtime, the update folders and the logs. JUnit makes a new instance per test, so each
 * test has fresh folders and its own backend, which stop shuts down afterwards.
 */
package ru.ralnerix.bootstrap

import backend.Backend
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import javax.tools.ToolProvider
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Starts the bootstrap as a user does, in <root>/runtime, against the backend stand-in, with a
 * small launcher jar whose Main marks what the bootstrap asked of it.
 */
class BootstrapTest {
    private val root = Files.createTempDirectory("root").toFile()
    private val runtime = root.resolve("runtime").apply { mkdirs() }
    private val served = Files.createTempDirectory("served").toFile()
    /**
     * The backend is started during construction, so it is running before each test body; its
     * address reaches the bootstrap as the backend_address property.
     */
    private val backend = Backend(0, served, File(System.getProperty("backend.data"))).apply { start() }

    @AfterEach
    fun stop() = backend.stop()

    /**
     * A launcher jar; with main, its Main class (which stays up for the given milliseconds).
     */
    private fun launcherJar(target: File, main: Boolean = true) {
        val classes = Files.createTempDirectory("classes").toFile()
        if (main) {
            val source = classes.resolve("Main.java")
            // The class sits at the package and name the bootstrap loads, and its static Companion
            // implements UpdatingController. Each of requestUpdate, wakeUp and main drops an empty
            // marker file into the working folder, and main then stays up for the stay property's
            // milliseconds.
            source.writeText("""
                package ru.ralnerix.launcher.client;
                import java.nio.file.*;
                public class Main {
                    public static final ru.ralnerix.launcher.common.client.UpdatingController Companion =
                        new ru.ralnerix.launcher.common.client.UpdatingController() {
                            public void requestUpdate() { mark("update-requested"); }
                            public boolean wakeUp() { mark("woken"); return true; }
                        };
                    static void mark(String name) {
                        try { Files.writeString(Path.of(name), ""); } catch (Exception e) { throw new RuntimeException(e); }
                    }
                    public static void main(String[] args) throws Exception {
                        System.out.println("launcher main " + String.join(" ", args));
                        mark("started");
                        Thread.sleep(Long.getLong("stay", 0));
                    }
                }
            """.trimIndent())
            val compiler = ToolProvider.getSystemJavaCompiler()
            // The test's class path lets UpdatingController resolve; a nonzero result means the
            // source did not compile.
            assertEquals(0, compiler.run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", classes.path, source.path))
            // Only compiled classes remain, so the jar holds no source; with main false the jar
            // has no entries.
            source.delete()
        }
        target.parentFile.mkdirs()
        JarOutputStream(target.outputStream()).use { jar ->
            classes.walkTopDown().filter { it.isFile }.forEach {
                // Jar entry names need forward slashes whatever the platform separator.
                jar.putNextEntry(JarEntry(it.relativeTo(classes).invariantSeparatorsPath))
                jar.write(it.readBytes())
            }
        }
    }

    /**
     * Uses the running JVM's java with headless AWT, the temp folder, the backend address and the
     * stay time the test Main reads, then appends args; runtime is the working folder, where
     * markers and logs land.
     */
    private fun bootstrap(vararg args: String, stay: Long = 0): Process =
        ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true",
            "-Djava.io.tmpdir=${root.path}", "-Dbackend_address=${backend.address}", "-Dstay=$stay",
            "-cp", System.getProperty("java.class.path"), "ru.ralnerix.bootstrap.Main") + args)
            .directory(runtime).redirectErrorStream(true).start()

    /**
     * The output is drained before waiting so a full pipe cannot stall the child; it also becomes
     * the failure message if the process has not ended within 60 seconds.
     */
    private fun Process.finish(): Int {
        val output = inputStream.bufferedReader().readText()
        assertTrue(waitFor(60, TimeUnit.SECONDS), output)
        return exitValue()
    }

    @Test
    fun `a second start wakes the running launcher and ends`() {
        launcherJar(root.resolve("launcher/launcher.jar"))
        val first = bootstrap(stay = 10_000)
        val end = System.currentTimeMillis() + 20_000
        // Waits up to 20 seconds for the first launcher to be up, so the second start finds it
        // running.
        while (!runtime.resolve("started").exists() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(0, bootstrap().finish())
        assertTrue(runtime.resolve("woken").exists())
        // The first instance stays for 10 seconds, so it is still alive after the second has
        // ended.
        assertTrue(first.isAlive)
        first.destroy()
    }

    @Test
    fun `an update downloaded in the background is applied at the next start`() {
        launcherJar(root.resolve("launcher/launcher.jar"))
        launcherJar(served.resolve("launcher.jar"))
        served.resolve("extra.txt").writeText("new file")
        // The served files differ from the installed ones, so the checks that follow expect the
        // launcher to start and be asked for an update. The new files are expected in
        // launcher.new, with launcher left untouched and no update.marker.
        assertEquals(0, bootstrap("--first").finish())
        assertTrue(runtime.resolve("started").exists())
        assertTrue(runtime.resolve("update-requested").exists())
        assertFalse(root.resolve("update.marker").exists())
        assertTrue(root.resolve("launcher.new/extra.txt").exists())
        assertFalse(root.resolve("launcher/extra.txt").exists())

        // The second start is expected to move launcher.new over launcher, bringing extra.txt and
        // the version file.
        assertEquals(0, bootstrap().finish())
        assertEquals("new file", root.resolve("launcher/extra.txt").readText())
        assertTrue(root.resolve("launcher/version").exists())
    }

    @Test
    fun `an update left unfinished is downloaded before the launcher starts`() {
        launcherJar(root.resolve("launcher/launcher.jar"))
        launcherJar(served.resolve("launcher.jar"))
        served.resolve("extra.txt").writeText("new file")
        // With update.marker present, the update must be downloaded before the launcher starts,
        // the marker removed and no update requested.
        root.resolve("update.marker").createNewFile()
        assertEquals(0, bootstrap().finish())
        assertEquals("new file", root.resolve("launcher/extra.txt").readText())
        assertFalse(runtime.resolve("update-requested").exists())
        assertFalse(root.resolve("update.marker").exists())
    }

    @Test
    fun `an update with a file that cannot be moved keeps its version for the next start`() {
        launcherJar(root.resolve("launcher/launcher.jar"))
        launcherJar(served.resolve("launcher.jar"))
        // A plain file at launcher/lib where the update has a lib folder keeps the update from
        // being moved; the exit code is not checked here.
        root.resolve("launcher/lib").writeText("an old file where the update has a folder")
        served.resolve("lib").mkdirs()
        served.resolve("lib/extra.txt").writeText("new file")
        root.resolve("update.marker").createNewFile()
        bootstrap().finish()
        assertFalse(root.resolve("launcher/version").exists())
        assertTrue(root.resolve("launcher.new/version").exists())
    }

    @Test
    fun `a launcher jar without its Main ends in the start error`() {
        launcherJar(root.resolve("launcher/launcher.jar"), main = false)
        launcherJar(served.resolve("launcher.jar"), main = false)
        assertNotEquals(0, bootstrap().finish())
        // listFiles is non-null only when logs exists, and single requires exactly one log, the
        // one from this failed start.
        val log = runtime.resolve("logs").listFiles()!!.single().readText()
        assertTrue(log.contains("ClassNotFoundException: ru.ralnerix.launcher.client.Main"), log)
    }

    @Test
    fun `the logs keep the five newest starts with what they printed`() {
        launcherJar(root.resolve("launcher/launcher.jar"))
        launcherJar(served.resolve("launcher.jar"))
        val logs = runtime.resolve("logs").apply { mkdirs() }
        // Six old logs dated 0 to 5000 ms after the epoch; with this run's log there are seven, so
        // the two oldest must go.
        repeat(6) { logs.resolve("old-$it.log").apply { writeText("old") }.setLastModified(1000L * it) }
        assertEquals(0, bootstrap("--marked").finish())
        val files = logs.listFiles()!!.sortedBy { it.lastModified() }
        assertEquals(5, files.size)
        // Sorted by modification time, the last file is this run's log, which must hold what the
        // launcher printed.
        assertTrue(files.last().readText().contains("launcher main --marked"), files.last().readText())
    }
}
