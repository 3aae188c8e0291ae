package au.com.bravitro.trademax.client.support;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javafx.stage.Stage;

/**
 * Shows a PDF document. JavaFX renders no PDF, so the document is written to a temporary file
 * named after its title and opened in the desktop's PDF viewer; {@link #close()} deletes the file.
 */
public class PdfViewerPopup {

    private final DesktopIntegration desktopIntegration;
    private Stage owner;
    private File file;

    @Inject
    public PdfViewerPopup(DesktopIntegration desktopIntegration) {
        this.desktopIntegration = desktopIntegration;
    }

    public void init(Stage owner) {
        this.owner = owner;
    }

    public void showPdfFromByteArray(String title, byte[] pdf) {
        showPdfFromByteArray(title, pdf, false);
    }

    /**
     * @param deleteOnExit whether the file stays until the program ends rather than until close
     */
    public void showPdfFromByteArray(String title, byte[] pdf, boolean deleteOnExit) {
        close();
        try {
            File directory = Files.createTempDirectory("pdf").toFile();
            directory.deleteOnExit();
            file = new File(directory, title.replaceAll("[^A-Za-z0-9 ._-]", "_") + ".pdf");
            Files.write(file.toPath(), pdf);
            file.deleteOnExit();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + title, e);
        }
        desktopIntegration.show(file);
        if (deleteOnExit) {
            file = null;
        }
    }

    public void close() {
        if (file != null) {
            file.delete();
            file.getParentFile().delete();
            file = null;
        }
    }
}
