/*
 * Checks GameCanvas.fillAlphaRect on a 12x10 white image whose Graphics has a translation and a
 * colour set beforehand. The call must leave both as they were and paint exactly the translated
 * rectangle.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AlphaRectTest {
    @Test
    public void fillsTheTranslatedRectangleAndRestoresTheGraphics() {
        Host.start();
        Image image = Image.createImage(12, 10);
        Graphics g = image.getGraphics();
        g.translate(3, 4);
        g.setColor(0x123456);
        // The rectangle at (2,1), 5 wide and 3 high, moves by the translation (3,4), so it covers
        // x 5..9 and y 5..7 of the image. This is the `inside` test below.
        GameCanvas.fillAlphaRect(g, 2, 1, 5, 3, 0x00FF00, 0x80);
        assertEquals(3, g.getTranslateX());
        assertEquals(4, g.getTranslateY());
        assertEquals(0x123456, g.getColor());

        int[] rgb = Host.pixels(image);
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 12; x++) {
                boolean inside = x >= 5 && x < 10 && y >= 5 && y < 8;
                // Host.pixels strips alpha, so pixels inside read back as the fill colour and
                // every other pixel as the untouched white.
                assertEquals("pixel " + x + "," + y, inside ? 0x00FF00 : 0xFFFFFF, rgb[y * 12 + x]);
            }
        }
    }
}
