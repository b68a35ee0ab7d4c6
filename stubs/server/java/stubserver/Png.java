package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the app's backend (test only): builds the small placeholder PNG images the
 * stand-in server hands out in place of the backend's uploaded pictures (information thumbnails,
 * prize pictures, news pictures). The bytes are assembled by hand, so no image library or
 * display is needed and no image file is committed.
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
        int r = 96 + (h & 0x7f);
        int g = 96 + ((h >> 8) & 0x7f);
        int b = 96 + ((h >> 16) & 0x7f);

        // Raw scanlines: filter byte 0 followed by RGB triples.
        byte[] raw = new byte[height * (1 + width * 3)];
        int p = 0;
        for (int y = 0; y < height; y++) {
            raw[p++] = 0;
            for (int x = 0; x < width; x++) {
                boolean frame = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                raw[p++] = (byte) (frame ? r / 2 : r);
                raw[p++] = (byte) (frame ? g / 2 : g);
                raw[p++] = (byte) (frame ? b / 2 : b);
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x89);
        out.write('P');
        out.write('N');
        out.write('G');
        out.write('\r');
        out.write('\n');
        out.write(0x1a);
        out.write('\n');

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, width);
        writeInt(ihdr, height);
        ihdr.write(8); // bit depth
        ihdr.write(2); // colour type RGB
        ihdr.write(0); // compression
        ihdr.write(0); // filter
        ihdr.write(0); // interlace
        chunk(out, "IHDR", ihdr.toByteArray());

        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            idat.write(buf, 0, n);
        }
        deflater.end();
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t, 0, t.length);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
