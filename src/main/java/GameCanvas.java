/*
 * Supplies a full-screen canvas reporting a fixed 240 by 320 size, plus static helpers: a
 * translucent rectangle fill that falls back to an opaque fill, and a tile loader that falls back
 * to a mirrored image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas {
    /**
     * Row of pre-filled ARGB pixels shared across fillAlphaRect calls; it only grows.
     */
    static int[] pixelBuffer;
    /** Number of sound slots; slot soundCount is the music. */
    static int soundCount = 6;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    public int getWidth() {
        return 240;
    }

    public int getHeight() {
        return 320;
    }

    static final void fillAlphaRect(Graphics g, int x, int y, int w, int h, int color, int alpha) {
        int transX = g.getTranslateX();
        int transY = g.getTranslateY();
        // Translation is cleared so drawRGB and fillRect work in absolute coordinates, and put
        // back at the end.
        g.translate(-transX, -transY);
        int absX = transX + x;
        int absY = transY + y;
        int bufSize = 480;
        if (bufSize < w) {
            bufSize = w;
        }
        if (pixelBuffer != null && bufSize < pixelBuffer.length) {
            bufSize = pixelBuffer.length;
        }
        boolean needsFallback = true;
        try {
            // alpha goes into the top byte, so it should be 0..255 and color should carry no alpha
            // of its own.
            int alphaColor = color + (alpha << 24);
            if (Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
                // Refilling is skipped when the size and first pixel already match.
                if (pixelBuffer == null || pixelBuffer.length != bufSize || pixelBuffer[0] != alphaColor) {
                    if (pixelBuffer == null || pixelBuffer.length != bufSize) {
                        pixelBuffer = null;
                        pixelBuffer = new int[bufSize];
                    }
                    int[] buf = pixelBuffer;
                    for (int i = 0; i < buf.length; i++) {
                        buf[i] = alphaColor;
                    }
                }
                // A scan length of 0 makes every row read the same buffer pixels, so one row of at
                // least w entries covers any height.
                g.drawRGB(pixelBuffer, 0, 0, absX, absY, w, h, true);
                needsFallback = false;
            }
        } catch (Exception e) {}
        // Taken when the display reports two or fewer alpha levels or drawRGB throws; the
        // rectangle is then drawn opaque.
        if (needsFallback) {
            try {
                int savedColor = g.getColor();
                g.setColor(color);
                g.fillRect(absX, absY, w, h);
                g.setColor(savedColor);
            } catch (Exception e) {}
        }
        g.translate(transX, transY);
    }

    static final int identity(int value) {
        return value;
    }

    static final Image loadTile(Image gfx, int index) {
        Image atlas;
        try {
            if ((atlas = ResourceStore.loadImage(new StringBuffer().append("/z").append(index).append(".png").toString())) != null) {
                return atlas;
            }
        } catch (Exception e) {}
        // Used when /z<index>.png cannot be loaded: returns a horizontally mirrored copy of gfx.
        return Image.createImage(gfx, 0, 0, gfx.getWidth(), gfx.getHeight(), Sprite.TRANS_MIRROR);
    }
}
