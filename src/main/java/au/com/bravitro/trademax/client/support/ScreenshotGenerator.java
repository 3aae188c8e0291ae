/*
 * Takes a snapshot of a node, asks the user for a PNG file in a save dialog, and writes the image
 * there. A cancelled dialog saves nothing, and a failed write is only logged.
 */
package au.com.bravitro.trademax.client.support;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;

/**
 * Saves a picture of a node as a PNG file that the user picks.
 */
public class ScreenshotGenerator {

    private static final Logger logger = Logger.getLogger(ScreenshotGenerator.class.getName());

    public void saveScreenshot(Node node) {
        // The picture is taken before the dialog opens, so it shows the node as it stood when the
        // method was called.
        WritableImage image = node.snapshot(null, null);
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Screenshot");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG image", "*.png"));
        chooser.setInitialFileName("Screenshot " + new SimpleDateFormat("yyyy-MM-dd HHmmss").format(new Date()) + ".png");
        // A node outside any scene gives the dialog no owner window.
        File file = chooser.showSaveDialog(node.getScene() == null ? null : node.getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot save screenshot to " + file, e);
        }
    }
}
