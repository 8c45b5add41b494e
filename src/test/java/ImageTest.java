/*
 * Tests ResourceStore.loadImage on three encodings of one 64-pixel PNG: plain, XOR-ed with Host's
 * rising key, and behind a 3-byte header with its own key. Each must decode to the same pixels. It
 * also tests GameCanvas.loadTile, which returns a tile's own image when one exists, or else the
 * given graphic mirrored. Host.resource writes every input into the test classes folder.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageTest {
    static final int RED = 0xFF0000, BLUE = 0x0000FF;

    @BeforeClass
    public static void start() {
        Host.start();
    }

    @Test
    public void loadsPlainXoredAndHeaderedImages() throws Exception {
        int[] expected = new int[64];
        for (int x = 0; x < expected.length; x++) {
            // The multiplier gives the row varied colours, which keeps the PNG long. The check
            // below needs more than 156 bytes, so that Host.xored's key (100 + i) wraps past 255
            // at i = 156.
            expected[x] = x * 0x03F1D7 & 0xFFFFFF;
        }
        byte[] plain = Host.png(1, expected);
        assertTrue("long enough for the key to pass 255", plain.length > 160);
        Host.resource("plain.png", plain);

        Host.resource("xored.png", Host.xored(plain.clone()));

        // The header is the bytes 7, 7, 250. The cast keeps only the low 8 bits of plain[i] ^ (250
        // + i), so the key wraps to 0 at i = 6.
        byte[] headered = new byte[plain.length + 3];
        headered[0] = 7;
        headered[1] = 7;
        headered[2] = (byte) 250;
        for (int i = 0; i < plain.length; i++) {
            headered[i + 3] = (byte) (plain[i] ^ (250 + i));
        }
        Host.resource("headered.png", headered);

        // All three encodings must come out as the same expected pixels.
        assertArrayEquals(expected, Host.pixels(ResourceStore.loadImage("/plain.png")));
        assertArrayEquals(expected, Host.pixels(ResourceStore.loadImage("/xored.png")));
        assertArrayEquals(expected, Host.pixels(ResourceStore.loadImage("/headered.png")));
    }

    @Test
    public void tileIsItsOwnImageOrTheMirroredGraphic() throws Exception {
        Host.resource("z5.png", Host.png(1, BLUE, BLUE));
        byte[] gfxPng = Host.png(1, RED, BLUE, BLUE);
        Image gfx = Image.createImage(gfxPng, 0, gfxPng.length);
        // z5.png exists, so tile 5 is that file's two blue pixels. No z6.png is written, so tile 6
        // is the graphic flipped left to right: RED, BLUE, BLUE becomes BLUE, BLUE, RED.
        assertArrayEquals(new int[] {BLUE, BLUE}, Host.pixels(GameCanvas.loadTile(gfx, 5)));
        assertArrayEquals(new int[] {BLUE, BLUE, RED}, Host.pixels(GameCanvas.loadTile(gfx, 6)));
    }
}
