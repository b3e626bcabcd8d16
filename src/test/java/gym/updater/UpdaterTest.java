package gym.updater;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
    @TempDir
    Path home;

    private Path app() {
        return home.resolve(".mobilemind");
    }

    private Process start() throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "gym.updater.MainUI");
        pb.environment().put("USERPROFILE", home.toString());
        return pb.inheritIO().start();
    }

    private boolean shows(Path file, String text) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (Files.exists(file) && Files.readString(file).contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void missingMetadataIsLogged() throws Exception {
        Files.createDirectories(app().resolve("log"));
        Process p = start();
        try {
            assertTrue(shows(app().resolve("log/updater.log"), "update-metadata.properties nao foi encontrado"));
        } finally {
            p.destroyForcibly();
        }
    }
}
