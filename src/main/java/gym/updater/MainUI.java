/*
 * Shows a small window with a status label and a 0–100 progress bar. At startup it hands that
 * window to an UpdaterWorker and calls its execute(); the two getters give that worker access to
 * the label and bar.
 */
package gym.updater;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class MainUI extends JFrame {
    private final JLabel statusLabel = new JLabel("Iniciando atualização...");
    private final JProgressBar progressBar = new JProgressBar(0, 100);

    public MainUI() {
        super("4GYM - Atualizador");
        progressBar.setStringPainted(true);
        add(statusLabel, BorderLayout.CENTER);
        add(progressBar, BorderLayout.SOUTH);
        setSize(400, 120);
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);
    }

    public JLabel getStatusLabel() {
        return statusLabel;
    }

    public JProgressBar getProgressBar() {
        return progressBar;
    }

    public static void main(String[] args) {
        // Builds and shows the window on the Swing event thread. The worker is started only after
        // the window is visible.
        SwingUtilities.invokeLater(() -> {
            MainUI window = new MainUI();
            window.setVisible(true);
            new UpdaterWorker(window).execute();
        });
    }
}
