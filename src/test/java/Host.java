import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts NET_Lizard in MicroEmulator's headless host, with the system class loader so tests see its classes. */
final class Host {
    static NET_Lizard start() {
        // --rms memory keeps record stores in memory rather than in files.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "NET_Lizard"});
        return NET_Lizard.instance;
    }

    /** The displayable on screen once the host has shown it (setCurrent is queued). */
    static Displayable current(NET_Lizard midlet) throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        // Waits up to 100 x 20 ms = 2 s and gives null if nothing is shown by then.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(20);
        }
        return display.getCurrent();
    }

    /** Writes a resource into the test classes folder, where the game's getResourceAsStream finds it. */
    static void resource(String name, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file(name));
        out.write(bytes);
        out.close();
    }

    /** A file in the test classes folder. */
    static File file(String name) throws Exception {
        // This is the folder holding this class, which is the test classes root on the class path.
        File folder = new File(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return new File(folder, name);
    }

    /** The data XOR-ed in place with the rising key from 100, which wraps past 255 to 0. */
    static byte[] xored(byte[] data) {
        // The key runs 100, 101, ... 255, 0, 1, so byte 156 is XOR-ed with 0 and left unchanged.
        for (int i = 0, key = 100; i < data.length; i++, key = key == 255 ? 0 : key + 1) {
            data[i] ^= key;
        }
        return data;
    }

    /** A PNG whose rows all hold the given pixels. */
    static byte[] png(int height, int... row) throws Exception {
        BufferedImage image = new BufferedImage(row.length, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A font of 96 glyphs, each a 3x5 red block from the atlas (advance 4), but space, which has no
     * width of its own, and the glyph of U+0426, 7 high, which sets the ascent.
     */
    static BitmapFont font() throws Exception {
        byte[] metrics = new byte[96 * 6];
        for (int i = 0; i < 96; i++) {
            // Byte 2 of each 6-byte record is the width: 0 for glyph 0 (the space) and 3 for every
            // other glyph. Byte 3 is the height.
            metrics[i * 6 + 2] = (byte) (i == 0 ? 0 : 3);
            metrics[i * 6 + 3] = (byte) (i == 86 ? 7 : 5);
        }
        // The metrics are raw bytes, stored under the name cf.png.
        resource("cf.png", metrics);
        // The atlas is one red block 3 wide and 7 high, so every glyph cuts the same red area.
        resource("fnt.png", png(7, 0xFF0000, 0xFF0000, 0xFF0000));
        return BitmapFont.create();
    }

    /** The image's pixels, row by row, without alpha. */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Alpha is dropped so that pixels compare with plain 0xRRGGBB values.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }
}
