/*
 * Renders text from one atlas image using a table of per-glyph metrics read from a resource, six
 * signed bytes per glyph. Construction loads the table and the image, and every later draw or
 * measure call maps each character through glyphIndex to a table row. Drawing narrows the Graphics
 * clip to the glyph's cell intersected with the caller's clip, draws the whole atlas shifted so
 * that cell lands on screen, then restores the clip. Widths come from advance, which measuring and
 * anchor placement both use, so measured and drawn widths agree.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    // per glyph: image x, image y, width, height, x offset, y offset
    int[][] glyphs;
    Image atlas;
    /**
     * Suffixes appended to the atlas and metrics resource names; both are empty when the
     * constructor runs, since field initialisers run before its body.
     */
    String variant = "";
    String metricsVariant = "";
    /**
     * Added to a code in 97..122 before the common minus 32, so code 97 lands exactly on
     * lowerCaseStart; set only when hasLowerCase.
     */
    int glyphIndexAdjust;
    /**
     * Same role for codes 224..255, so code 224 lands on cyrillicLowerCaseStart.
     */
    int extendedIndexAdjust;
    int lowerCaseStart;
    int cyrillicLowerCaseStart;
    boolean hasLowerCase = false;
    int glyphCount = 127;
    int glyphHeight;
    int lineSpacing = 1;
    /**
     * When true together with hasLowerCase, glyphIndex sends a fixed set of codes to rows 63 to 70
     * past lowerCaseStart.
     */
    boolean useAccents = false;
    int letterSpacing = 1;

    /**
     * glyphs and atlas are always null at this point, so both loaders run; a failed atlas load is
     * swallowed and leaves atlas null.
     */
    public BitmapFont() {
        if (glyphs == null) {
            loadMetrics();
        }
        if (atlas == null) {
            loadAtlas();
        }
    }

    private void loadMetrics() {
        byte[] data = ResourceStore.instance.readResource(new StringBuffer().append("cf").append(metricsVariant).toString(), -1);
        // Trailing bytes beyond a multiple of six are ignored.
        glyphCount = data.length / 6;
        hasLowerCase = glyphCount > 135;
        // The two extra rows stay zero-filled and glyphIndex never returns them, since it clamps
        // to below glyphCount.
        glyphs = new int[glyphCount + 2][6];
        int pos = 0;
        for (int i = 0; i < glyphCount; i++) {
            for (int j = 0; j < 6; j++) {
                glyphs[i][j] = data[pos];
                pos++;
            }
            // Java bytes are signed; image x and y are stored unsigned, so values 128..255 read
            // back negative and are lifted by 256, while width, height and offsets keep the range
            // -128..127.
            if (glyphs[i][0] < 0) {
                glyphs[i][0] += 256;
            }
            if (glyphs[i][1] < 0) {
                glyphs[i][1] += 256;
            }
        }
        if (hasLowerCase) {
            // Lower-case rows are the last 73 of the table. Example: 208 rows gives lowerCaseStart
            // 135, cyrillicLowerCaseStart 166, glyphIndexAdjust 70 and extendedIndexAdjust -26.
            lowerCaseStart = glyphCount - 73;
            cyrillicLowerCaseStart = lowerCaseStart + 31;
            glyphIndexAdjust = lowerCaseStart - 97 + 32;
            extendedIndexAdjust = cyrillicLowerCaseStart - 224 + 32;
        }
        // Code 1062 is above 848 and drops to 214, which falls in 192..223, giving 118 and then
        // row 86; useAccents is still false here, so the accent cases do not apply.
        glyphHeight = glyphs[glyphIndex(1062)][3];
        // Row 0 is the fallback for every unmapped code; it borrows row 16's width when it has
        // none, and its height is forced to 0, so drawing it paints nothing but still advances.
        if (glyphs[0][2] == 0) {
            glyphs[0][2] = glyphs[16][2];
        }
        glyphs[0][3] = 0;
    }

    private void loadAtlas() {
        try {
            atlas = ResourceStore.loadImage(new StringBuffer().append("/fnt").append(variant).append(".png").toString());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Line breaks take no width; every other character, including ones falling back to row 0,
     * costs its glyph width plus letterSpacing.
     */
    public final int advance(char g) {
        if (g != '\n' && g != '\r') {
            return letterSpacing + glyphs[glyphIndex(g)][2];
        }
        return 0;
    }

    // Maps a character code to its row in the glyph table; Unicode Cyrillic is folded into the single-byte range.
    private int glyphIndex(int codepoint) {
        int index = codepoint;
        // Codes from 65408 up are shifted down by 65280, so 65408 becomes 128.
        if (codepoint >= 65408) {
            index -= 65280;
        }
        // Codes above 848 are shifted by 848, e.g. 1040 becomes 192 and 1072 becomes 224.
        if (index > 848) {
            index -= 848;
        }
        if (index == 168) {
            index = 197;
        }
        if (index == 184) {
            index = 229;
        }
        // adjusted keeps the folded code before range shifts, for the special cases further down.
        int adjusted = index;
        // Without lower-case rows, 97..122 reuse the upper-case rows: 97 becomes 65 and then row
        // 33, the same row as code 65.
        if (index >= 97 && index <= 122) {
            if (hasLowerCase) {
                index += glyphIndexAdjust;
            } else {
                index -= 32;
            }
        } else if (index >= 192 && index <= 223) {
            index -= 96;
        } else if (index >= 224 && index <= 255) {
            if (hasLowerCase) {
                index += extendedIndexAdjust;
            } else {
                index -= 128;
            }
        } else if (index >= 154 && index <= 191) {
            index -= 26;
        }
        index -= 32;
        // Codes 128 and 136 resolve to the row 26 past lowerCaseStart; without lower-case rows
        // lowerCaseStart is 0, giving row 26.
        if (adjusted == 128 || adjusted == 136) {
            index = lowerCaseStart - 1 + 27;
        }
        if (useAccents && hasLowerCase) {
            switch (adjusted) {
                case 167:
                    index = lowerCaseStart - 1 + 69;
                    break;
                case 192:
                case 196:
                    index = lowerCaseStart - 1 + 64;
                    break;
                case 194:
                    index = lowerCaseStart - 1 + 65;
                    break;
                case 206:
                case 214:
                    index = lowerCaseStart - 1 + 66;
                    break;
                case 211:
                case 220:
                    index = lowerCaseStart - 1 + 67;
                    break;
                case 223:
                case 226:
                    index = lowerCaseStart - 1 + 69;
                    break;
                case 224:
                case 228:
                    index = lowerCaseStart - 1 + 68;
                    break;
                case 238:
                case 246:
                    index = lowerCaseStart - 1 + 70;
                    break;
                case 243:
                case 252:
                    index = lowerCaseStart - 1 + 71;
                    break;
            }
        }
        // Any result outside the table, negative ones included, falls back to row 0.
        if (index < 0 || index >= glyphCount) {
            index = 0;
        }
        return index;
    }

    /**
     * Draws one character with y as the top of the line and the same anchor rules as drawText,
     * returning its advance so callers can step x.
     */
    public final int drawChar(Graphics g, char c, int x, int y, int anchor) {
        int xPos = x;
        // yPos is the baseline: each glyph's bottom edge is drawn its y offset above it, and its
        // left edge its x offset right of xPos.
        int yPos = y + glyphHeight;
        if (anchor != 0 && anchor != (Graphics.TOP | Graphics.LEFT)) {
            int[] offsets = computeOffsets(new StringBuffer().append(c).toString(), anchor, 0, 1);
            xPos += offsets[0];
            yPos += offsets[1];
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int glyph = glyphIndex(c);
        int glyphH = glyphs[glyph][3];
        int drawX = xPos + glyphs[glyph][4];
        int drawY = yPos - (glyphs[glyph][5] + glyphH);
        int imgX = glyphs[glyph][0];
        int imgY = glyphs[glyph][1];
        int width = glyphs[glyph][2];
        int height = glyphs[glyph][3];
        int cx = drawX;
        int cy = drawY;
        // These four checks intersect the glyph rectangle with the caller's clip; e.g. a glyph at
        // x -3 with width 8 and clip x 0 keeps width 5 starting at 0.
        if (cx < clipX) {
            width -= clipX - cx;
            cx = clipX;
        }
        if (cy < clipY) {
            height -= clipY - cy;
            cy = clipY;
        }
        if (cx + width > clipX + clipW) {
            width = (clipX + clipW) - cx;
        }
        if (cy + height > clipY + clipH) {
            height = (clipY + clipH) - cy;
        }
        if (width > 0 && height > 0 && drawX >= (-width)) {
            g.setClip(cx, cy, width, height);
            // The whole atlas is drawn offset by the glyph's atlas position, so only its cell
            // shows through the narrowed clip.
            g.drawImage(atlas, drawX - imgX, drawY - imgY, Graphics.TOP | Graphics.LEFT);
        }
        // The caller's clip is restored whether or not anything was drawn.
        g.setClip(clipX, clipY, clipW, clipH);
        return advance(c);
    }

    /**
     * Same drawing as drawChar, but y is taken directly as the baseline and no anchor is applied.
     */
    public final int drawCharAt(Graphics g, char c, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int glyph = glyphIndex(c);
        int glyphH = glyphs[glyph][3];
        int drawX = x + glyphs[glyph][4];
        int drawY = y - (glyphs[glyph][5] + glyphH);
        int imgX = glyphs[glyph][0];
        int imgY = glyphs[glyph][1];
        int width = glyphs[glyph][2];
        int height = glyphs[glyph][3];
        int cx = drawX;
        int cy = drawY;
        if (cx < clipX) {
            width -= clipX - cx;
            cx = clipX;
        }
        if (cy < clipY) {
            height -= clipY - cy;
            cy = clipY;
        }
        if (cx + width > clipX + clipW) {
            width = (clipX + clipW) - cx;
        }
        if (cy + height > clipY + clipH) {
            height = (clipY + clipH) - cy;
        }
        if (width > 0 && height > 0 && drawX >= (-width)) {
            g.setClip(cx, cy, width, height);
            g.drawImage(atlas, drawX - imgX, drawY - imgY, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return advance(c);
    }

    private int measureRange(String text, int start, int count) {
        int width = 0;
        // Stops at the end of text, so a count running past it is cut short.
        for (int i = start; i < start + count && i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    /**
     * Returns x and y shifts for the anchor; TOP and LEFT add nothing. Example: a 30-pixel run
     * with HCENTER and BOTTOM and line height 12 gives -15 and -12.
     */
    private int[] computeOffsets(String text, int anchor, int start, int length) {
        int[] offsets = new int[2];
        int height = glyphHeight + lineSpacing;
        int width = measureRange(text, start, length);
        if ((anchor & Graphics.BOTTOM) > 0) {
            offsets[1] -= height;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            offsets[1] -= height >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            offsets[0] -= width;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            offsets[0] -= width >> 1;
        }
        return offsets;
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawText(g, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Draws length characters from start with y as the line top; start plus length must not exceed
     * the text length, as charAt is called for each index, and anchors use the width of this range
     * only.
     */
    public final void drawText(Graphics g, String text, int start, int length, int x, int y, int anchor) {
        int xPos = x;
        int yPos = y + glyphHeight;
        if (anchor != 0 && anchor != (Graphics.TOP | Graphics.LEFT)) {
            int[] offsets = computeOffsets(text, anchor, start, length);
            xPos += offsets[0];
            yPos += offsets[1];
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for (int i = start; i < start + length; i++) {
            char character = text.charAt(i);
            int glyph = glyphIndex(character);
            int glyphH = glyphs[glyph][3];
            int drawX = xPos + glyphs[glyph][4];
            int drawY = yPos - (glyphs[glyph][5] + glyphH);
            int imgX = glyphs[glyph][0];
            int imgY = glyphs[glyph][1];
            int width = glyphs[glyph][2];
            int height = glyphs[glyph][3];
            int cx = drawX;
            int cy = drawY;
            if (cx < clipX) {
                width -= clipX - cx;
                cx = clipX;
            }
            if (cy < clipY) {
                height -= clipY - cy;
                cy = clipY;
            }
            if (cx + width > clipX + clipW) {
                width = (clipX + clipW) - cx;
            }
            if (cy + height > clipY + clipH) {
                height = (clipY + clipH) - cy;
            }
            if (width > 0 && height > 0) {
                g.setClip(cx, cy, width, height);
                g.drawImage(atlas, drawX - imgX, drawY - imgY, Graphics.TOP | Graphics.LEFT);
            }
            if (character != '\n' && character != '\r') {
                // advance by the full glyph width, not the clipped one
                xPos += glyphs[glyph][2] + letterSpacing;
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static BitmapFont create() {
        return new BitmapFont();
    }

    /**
     * Matches the height computeOffsets uses for BOTTOM and VCENTER anchoring.
     */
    public final int getLineHeight() {
        return lineSpacing + glyphHeight;
    }

    public final int measure(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }
}
