package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (test only): builds the small placeholder PNG images the
 * stand-in server hands out in place of the backend's uploaded pictures (information thumbnails,
 * prize pictures, news pictures), so no image file is committed.
 */
final class Png {

    private Png() {
    }

    /**
     * A solid-colour RGB PNG with a one-pixel darker frame, its colour derived from the name so
     * different files look different.
     */
    static byte[] placeholder(String name, int width, int height) {
        int h = name.hashCode();
        Color fill = new Color(96 + (h & 0x7f), 96 + ((h >> 8) & 0x7f), 96 + ((h >> 16) & 0x7f));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(fill.darker());
        g.fillRect(0, 0, width, height);
        g.setColor(fill);
        g.fillRect(1, 1, width - 2, height - 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
