package talveno.adventure;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * Static helpers shared by the Swing classes. Nothing here needs a display when the class loads,
 * so command-line tools can use it too.
 */
public final class GuiUtils {

    private GuiUtils() {
    }

    /**
     * Uses the platform's look and feel. A failure leaves the default one in place.
     */
    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an image from the class path, e.g. "/images/walk.jpg". A missing or unreadable
     * resource throws IllegalStateException.
     */
    public static BufferedImage getImage(String resourcePath) {
        URL url = GuiUtils.class.getResource(resourcePath);
        if (url == null) {
            throw new IllegalStateException("Image not found: " + resourcePath);
        }
        try {
            BufferedImage image = ImageIO.read(url);
            if (image == null) {
                throw new IllegalStateException("Image could not be decoded: " + resourcePath);
            }
            return image;
        } catch (IOException e) {
            throw new IllegalStateException("Image could not be read: " + resourcePath, e);
        }
    }

    /**
     * The chooser opens in the given folder; a file opens its folder and null the user's default.
     */
    public static JFileChooser createFileChooser(File directory) {
        return new JFileChooser(directory);
    }

    public static void setQualityGraphicsHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    }
}
