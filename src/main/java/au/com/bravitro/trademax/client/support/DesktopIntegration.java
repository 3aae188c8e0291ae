package au.com.bravitro.trademax.client.support;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands links and folders to the desktop: the default browser and the file manager. Runs off the
 * FX thread, since the desktop may take a while to answer.
 */
public class DesktopIntegration {

    private static final Logger logger = Logger.getLogger(DesktopIntegration.class.getName());

    /**
     * Opens the link (http, https, mailto) in the desktop's default application.
     */
    public void browse(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        run(() -> {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            } else {
                open(url);
            }
        });
    }

    /**
     * Shows the file or folder in the desktop's file manager.
     */
    public void show(File file) {
        run(() -> {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(file);
            } else {
                open(file.getAbsolutePath());
            }
        });
    }

    private static void open(String target) throws IOException {
        String os = System.getProperty("os.name", "").toLowerCase();
        String command = os.contains("mac") ? "open" : os.contains("win") ? "explorer" : "xdg-open";
        new ProcessBuilder(command, target).start();
    }

    private static void run(IoAction action) {
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (IOException | RuntimeException e) {
                logger.log(Level.WARNING, "Desktop integration failed", e);
            }
        }, "DesktopIntegration");
        thread.setDaemon(true);
        thread.start();
    }

    private interface IoAction {
        void run() throws IOException;
    }
}
