/*
 * Tests the BitmapFont that Host.font builds from a generated atlas. It checks where drawString
 * puts glyphs for each anchor, where drawCharAt puts one, the metrics read from the font file, and
 * that drawing keeps to the clip. Each drawing goes onto a fresh 60x40 image, and inked turns the
 * red pixels the glyphs leave into one bounding box to compare.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontTest {
    static BitmapFont font;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        font = Host.font();
    }

    /** Bounds of the red pixels as {left, top, right, bottom}, or null when there are none. */
    static int[] inked(Image image) {
        // Scans the pixels row by row, so index i maps to x = i % width and y = i / width.
        int[] rgb = Host.pixels(image);
        int[] box = null;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] == 0xFF0000) {
                int x = i % image.getWidth(), y = i / image.getWidth();
                // The first red pixel seeds the box, so the min and max below always have a value
                // to compare against. With no red pixel the box stays null.
                if (box == null) {
                    box = new int[] {x, y, x, y};
                }
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    static int[] draw(String text, int x, int y, int anchor) {
        Image image = Image.createImage(60, 40);
        font.drawString(image.getGraphics(), text, x, y, anchor);
        return inked(image);
    }

    @Test
    public void glyphsLandWhereTheAnchorSays() {
        // "AB" is 8 wide; the ascent is 7, so 5-high glyphs start 2 below the top
        assertArrayEquals(new int[] {10, 22, 16, 26}, draw("AB", 10, 20, Graphics.TOP | Graphics.LEFT));
        // RIGHT puts the 8-wide string's right edge at x 10, so it starts at 2. The glyphs are 3
        // wide at an advance of 4, so the ink covers 2..4 and 6..8.
        assertArrayEquals(new int[] {2, 22, 8, 26}, draw("AB", 10, 20, Graphics.TOP | Graphics.RIGHT));
        // HCENTER starts the string at 10 - 8 / 2 = 6, so the ink runs 6..12.
        assertArrayEquals(new int[] {6, 22, 12, 26}, draw("AB", 10, 20, Graphics.TOP | Graphics.HCENTER));
        // BOTTOM puts the line's top one line height (8) above y 20, at 12. The glyphs start 2
        // below that, at 14.
        assertArrayEquals(new int[] {10, 14, 16, 18}, draw("AB", 10, 20, Graphics.BOTTOM | Graphics.LEFT));

        Image image = Image.createImage(60, 40);
        font.drawCharAt(image.getGraphics(), 'A', 30, 30);
        // The 5-high glyph covers rows 25..29, ending directly above y 30.
        assertArrayEquals("drawCharAt draws on the baseline", new int[] {30, 25, 32, 29}, inked(image));
    }

    @Test
    public void metricsComeFromTheFontFile() {
        assertEquals(8, font.getLineHeight());
        // Each glyph advances 4, so "AB" measures 8. Per the message below, the space adds the 4
        // of glyph 16, giving 12 for "A B".
        assertEquals(8, font.measure("AB"));
        assertEquals("space takes the width of glyph 16", 12, font.measure("A B"));
        assertEquals("lower case uses the upper case glyphs", font.measure("AB"), font.measure("ab"));
    }

    @Test
    public void nothingIsDrawnOutsideTheClip() {
        Image image = Image.createImage(60, 40);
        Graphics g = image.getGraphics();
        // The clip 0..11 by 0..23 cuts the "AB" ink (10..16 by 22..26) down to 10..11 by 22..23.
        // The size checks afterwards require drawString to leave the clip as it found it.
        g.setClip(0, 0, 12, 24);
        font.drawString(g, "AB", 10, 20, Graphics.TOP | Graphics.LEFT);
        assertArrayEquals(new int[] {10, 22, 11, 23}, inked(image));
        assertEquals(12, g.getClipWidth());
        assertEquals(24, g.getClipHeight());
    }
}
