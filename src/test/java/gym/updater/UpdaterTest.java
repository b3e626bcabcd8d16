/*
 * Runs MainUI as a separate JVM with USERPROFILE pointed at a JUnit temp directory. Each test
 * first lays out a fake install tree under .mobilemind, with stub executables and an
 * update-metadata.properties that names the upgrade file, and then calls start(). The test then
 * checks the updater log, the stub's started.log, the jar contents and the exit code. end() kills
 * the child process after each test.
 */
package gym.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    @TempDir
    Path home;
    Process p;

    @AfterEach
    void end() {
        // A forced kill keeps a hung updater from outliving its test.
        p.destroyForcibly();
    }

    private Path app() {
        return home.resolve(".mobilemind");
    }

    private void start() throws Exception {
        // Uses the java binary of the running JVM and the classes in target/classes, so those
        // classes must be compiled first.
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "gym.updater.MainUI");
        // The tests expect the updater to find its .mobilemind tree through USERPROFILE, which
        // here points inside the temp directory.
        pb.environment().put("USERPROFILE", home.toString());
        p = pb.inheritIO().start();
    }

    private Path jar() {
        return app().resolve("bin/app/4gym-desktop.jar");
    }

    private Path layOut(String update) throws Exception {
        Files.createDirectories(app().resolve("log"));
        Files.createDirectories(app().resolve("bin/app"));
        Files.copy(Path.of("stubs/4gym-desktop.exe"), app().resolve("bin/4gym-desktop.exe"), COPY_ATTRIBUTES);
        Files.writeString(jar(), "old");
        Path file = Files.createDirectories(app().resolve("upgrades")).resolve(update);
        // .exe upgrades get the runnable stub so they can be launched. Any other name gets the
        // text "new", which the jar shows after a successful replace.
        if (update.endsWith(".exe")) Files.copy(Path.of("stubs/4gym-desktop.exe"), file, COPY_ATTRIBUTES);
        else Files.writeString(file, "new");
        // The metadata stores the upgrade's absolute path as a single file= entry.
        Files.writeString(app().resolve("upgrades/update-metadata.properties"), "file=" + file);
        return file;
    }

    private void assertEnds() throws Exception {
        // The child must exit on its own within 30 seconds with status 0.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    private boolean shows(Path file, String text) throws Exception {
        // Polls up to 300 times at 100 ms intervals, which is about 30 seconds, and returns false
        // if the text never appears.
        for (int i = 0; i < 300; i++) {
            if (Files.exists(file) && Files.readString(file).contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void missingMetadataIsLogged() throws Exception {
        Files.createDirectories(app().resolve("log"));
        start();
        assertTrue(shows(app().resolve("log/updater.log"), "update-metadata.properties nao foi encontrado"));
    }

    @Test
    void jarUpdateReplacesJarAndRestartsDesktop() throws Exception {
        layOut("novo.jar");
        start();
        assertEnds();
        assertEquals("new", Files.readString(jar()));
        assertTrue(shows(app().resolve("bin/started.log"), "bin/4gym-desktop.exe"));
        assertTrue(shows(app().resolve("log/updater.log"), "Atualização finalizada com sucesso"));
    }

    @Test
    void exeUpdateStartsOutsideUpdater() throws Exception {
        Path updater = layOut("atualizador.exe");
        start();
        assertEnds();
        assertTrue(shows(app().resolve("upgrades/started.log"), updater.toString()));
        assertEquals("old", Files.readString(jar()));
    }

    @Test
    void otherFileIsRefused() throws Exception {
        layOut("novo.zip");
        start();
        assertTrue(shows(app().resolve("log/updater.log"), "deve ser um .jar"));
        assertEquals("old", Files.readString(jar()));
    }

    @Test
    void waitsForDesktopToClose() throws Exception {
        layOut("novo.jar");
        // Copies /bin/sleep under the desktop executable's name and runs it for 12 seconds, so a
        // process with that name is running.
        Path desktop = Files.copy(Path.of("/bin/sleep"), home.resolve("4gym-desktop.exe"), COPY_ATTRIBUTES);
        Process running = new ProcessBuilder(desktop.toString(), "12").start();
        start();
        // At 9 seconds the 12-second process is still alive and the jar must still read "old".
        // Only after that process exits may the update finish.
        Thread.sleep(9000);
        assertTrue(running.isAlive());
        assertEquals("old", Files.readString(jar()));
        assertEnds();
        assertEquals("new", Files.readString(jar()));
    }
}
