/*
 * Runs an application update on a Swing background thread and shows status text and progress in
 * the MainUI window. doInBackground follows a fixed order: it waits until no running process
 * command ends with the app's exe name, then reads the update file path from a properties file
 * under the user-profile app folder. An .exe path is launched as an external updater; a .jar path
 * is copied over the app jar before the app exe is started. Every ending calls System.exit, and
 * failures are logged to a file and shown in a dialog.
 */
package gym.updater;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class UpdaterWorker extends SwingWorker<Void, String> {
    private final MainUI parent;
    private final static String exeName = "4gym-desktop.exe";
    private final static String jarName = "4gym-desktop.jar";
    private final Dirs appDirs;

    /**
     * Holds every fixed location the updater uses, all built once in the constructor from the
     * USERPROFILE directory.
     */
    record Dirs(
            Path appHomeDir, Path updateFilesDir, Path updateMetadataPath,
            Path appJarPath, Path appExePath, Path logsPath
    ) {
    }

    public UpdaterWorker(MainUI parent) {
        this.parent = parent;
        Path appHomeDir = Path.of(System.getenv("USERPROFILE"), ".mobilemind");
        Path updatesPath = Path.of(appHomeDir.toString(), "upgrades");
        appDirs = new Dirs(
                appHomeDir,
                updatesPath,
                Path.of(updatesPath.toString(), "update-metadata.properties"),
                Path.of(appHomeDir.toString(), "bin", "app", jarName),
                Path.of(appHomeDir.toString(), "bin", exeName),
                Path.of(appHomeDir.toString(), "log", "updater.log")
        );

        // setProgress fires a "progress" property change, so this listener copies each value (10,
        // 25, 50, 75, 90, 100) onto the window's progress bar.
        addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                parent.getProgressBar().setValue((Integer) evt.getNewValue());
            }
        });
    }

    @Override
    protected Void doInBackground() throws Exception {
        publish("Carregando diretórios...");
        setProgress(10);

        try {
            log("INFO: INICIANDO EXECUÇÃO DO APP UPDATER");
            log("INFO: Aguardando o término do processo '" + exeName + "'...");
            publish("Aguardando fechamento do sistema (" + exeName + ")...");

            setProgress(25);
            // Each two-second sleep keeps the status just published on screen before the next
            // step.
            Thread.sleep(2000);

            // Blocks until the app exe is no longer running, or throws UpdateException after about
            // 30 seconds; the jar copy below runs only after this returns.
            waitBySystemClose();
            log("INFO: Processo '" + exeName + "' finalizado com sucesso.");
            publish("Verificando arquivo de atualização...");

            setProgress(50);
            Thread.sleep(2000);
            Path filePathToUpdate = readFilePathToUpdate();
            // The suffix checks are case-sensitive: an .exe path hands off to that program and
            // exits without touching the jar, a path not ending in .jar exits with code -1, and
            // only a .jar goes on to the copy.
            if (filePathToUpdate.toString().endsWith(".exe")) {
                log("INFO: Iniciando atualizador externo");
                publish("Iniciando atualizador externo...");
                setProgress(100);
                Thread.sleep(2000);
                openUpdater(filePathToUpdate);
                System.exit(0);
                return null;
            } else if (!filePathToUpdate.toString().endsWith(".jar")) {
                log("ERRO: Arquivo para atualização deve ser um .jar, mas o arquivo encontrado foi " + filePathToUpdate);
                publish("ERRO: Arquivo de atualização inválido.");
                JOptionPane.showMessageDialog(parent,
                        "O arquivo encontrado não é um .jar válido:\n" + filePathToUpdate,
                        "Erro de Atualização",
                        JOptionPane.ERROR_MESSAGE);
                System.exit(-1);
                return null;
            }

            publish("Substituindo arquivos do sistema...");
            setProgress(75);
            Thread.sleep(2000);
            replaceJar(filePathToUpdate);

            publish("Atualização concluída...");
            setProgress(90);
            Thread.sleep(2000);

            log("INFO: Atualização finalizada com sucesso.");
            setProgress(100);
            publish("Iniciando 4GYM Desktop");
            Thread.sleep(2000);
            startSystem();
            System.exit(0);
        } catch (Exception e) {
            log("ERRO: Erro desconhecido: " + e.getMessage());
            e.printStackTrace();
            publish("Erro na atualização!");
            JOptionPane.showMessageDialog(parent,
                    "Ocorreu um erro crítico durante a atualização:\n" + e.getMessage(),
                    "Erro",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        return null;
    }

    /**
     * Returns the "file" property of the update metadata file as a path, and requires both the
     * metadata file and the path it names to exist.
     */
    private Path readFilePathToUpdate() throws IOException {
        log("INFO: Verificando existência do arquivo: " + appDirs.updateMetadataPath);
        if (!Files.exists(appDirs.updateMetadataPath)) {
            throw new UpdateException("O arquivo " + appDirs.updateMetadataPath + " nao foi encontrado!");
        }
        log("INFO: Arquivo de configuracao encontrado.");
        try (FileReader reader = new FileReader(appDirs.updateMetadataPath.toFile())) {
            Properties props = new Properties();
            props.load(reader);

            // If the key is absent, getProperty returns null and Path.of throws; the catch in
            // doInBackground reports this like any other error.
            var filePathToUpdate = Path.of(props.getProperty("file"));
            log("INFO: Caminho extraido do arquivo: " + filePathToUpdate);
            if (!Files.exists(filePathToUpdate)) {
                throw new UpdateException("O arquivo extraido de origem nao existe no disco: " + filePathToUpdate);
            }
            return filePathToUpdate;
        }
    }

    private void startSystem() throws IOException {
        log("INFO: Iniciando o processo '" + appDirs.appExePath() + "'...");
        // Starts the app exe and returns at once without waiting for it.
        new ProcessBuilder(
                appDirs.appExePath().toString()
        ).start();
    }

    private void replaceJar(Path filePathToUpdate) {
        log("INFO: Substituindo '" + appDirs.appJarPath() + "' por '" + filePathToUpdate + "'");
        try {
            // REPLACE_EXISTING overwrites the installed jar in place; an IOException is rewrapped
            // as UpdateException so that doInBackground shows its message.
            Files.copy(
                    filePathToUpdate,
                    appDirs.appJarPath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
            log("INFO: Substituicao de arquivo realizada com sucesso.");
        } catch (IOException e) {
            throw new UpdateException("Falha ao copiar/substituir o arquivo! Detalhes: " + e.getMessage());
        }
    }

    private void openUpdater(Path filePathToUpdate) throws IOException {
        log("INFO: iniciando atualizador: " + filePathToUpdate);
        new ProcessBuilder(
                filePathToUpdate.toString()
        ).start();
    }

    private void waitBySystemClose() throws InterruptedException {
        int timeToWait = 3000;
        // The budget is 3000 * 10 = 30000 ms, spent 3000 ms per pass, so the process list is
        // checked at most 10 times, over about 30 seconds.
        int maxTry = timeToWait * 10;
        while (maxTry > 0) {
            // Matches any process whose command path ends with the exe name, ignoring case;
            // flatMap drops processes whose command is not available.
            boolean found = ProcessHandle.allProcesses()
                    .map(ProcessHandle::info)
                    .map(ProcessHandle.Info::command)
                    .flatMap(Optional::stream)
                    .anyMatch(cmd -> cmd.toLowerCase().endsWith(exeName.toLowerCase()));
            if (!found) return;
            Thread.sleep(timeToWait);
            maxTry -= timeToWait;
        }
        throw new UpdateException("Não foi possível fechar " + exeName);
    }

    /**
     * Prints each timestamped line to stdout and appends it to updater.log, creating the file if
     * needed; an IOException while writing is only reported on stderr and does not stop the
     * update.
     */
    private void log(String mensagem) {
        try {
            String timestamp = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss,SSS"));

            String logLinha = "[" + timestamp + "] " + mensagem + System.lineSeparator();
            System.out.println(logLinha);
            Files.writeString(appDirs.logsPath(), logLinha, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("Erro ao escrever no arquivo de log: " + e.getMessage());
        }
    }


    /**
     * Runs on the event thread with the statuses published since its last call.
     */
    @Override
    protected void process(List<String> chunks) {
        // Pega o último status da fila (caso haja múltiplos acumulados)
        String ultimoStatus = chunks.get(chunks.size() - 1);
        parent.getStatusLabel().setText(ultimoStatus);
    }

    @Override
    protected void done() {
        // Runs only if doInBackground returns, and copies the final progress value to the bar.
        parent.getProgressBar().setValue(getProgress());
    }
}
