/*
 * Measures, wraps and draws text either with a platform system font or with glyphs cut from one
 * image. The six-int constructor selects system-font mode. The other constructors read a companion
 * .xfont resource that lists the characters, groups them by high byte into character sets and
 * gives each glyph's width; the glyphs are packed left to right and row by row in the image.
 * String width, drawing and wrapping read a section sign followed by a digit as a style code, and
 * the bitmap path subtracts tracking between adjacent glyphs.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Alternative fonts chosen by style digits 1 and up, where digit d picks entry d-1; while
     * null, every style code falls back to this font.
     */
    private BitmapFont[] subFonts = null;
    /**
     * Non-null only in system-font mode; the measuring and drawing methods test it to choose
     * between the system font and the glyph image.
     */
    private Font font;
    private int color = 0;
    private int shadowColor = 0;
    private int shadowStyle = 0;
    /**
     * Extra pixels added to the system-font line height and string width.
     */
    private int padding = 0;
    public final int lineHeight;
    private Image image = null;
    private int charSetCount = 0;
    /**
     * charSetIds[k] is the high byte shared by the characters of set k, and glyphs[k] is indexed
     * by their low byte; a slot stays null when the listing has no such character.
     */
    private int[] charSetIds = null;
    private Glyph[][] glyphs = null;
    /**
     * The glyph of '?', used for characters without a glyph; null when the listing lacks '?'.
     */
    private Glyph defaultGlyph = null;
    /**
     * Pixels subtracted from each glyph's advance, so positive values overlap neighbours; read as
     * a signed byte.
     */
    public final int tracking;
    /**
     * Lowercase and uppercase accented letters paired by index, used by toUpper.
     */
    private static final char[] lowerAccents = { 'ç', 'ñ', 'ê' };
    private static final char[] upperAccents = { 'Ç', 'Ñ', 'Ê' };

    /**
     * Only textColor is kept; the other arguments are not used, and shadows and padding are off.
     * Font.getFont(0, 0, 0) requests the system face, plain style, medium size.
     */
    public BitmapFont(int unused1, int unused2, int unused3, int textColor, int unused4, int unused5) {
        font = Font.getFont(0, 0, 0);
        color = textColor;
        padding = 0;
        lineHeight = font.getHeight() + padding;
        shadowStyle = 0;
        shadowColor = 0;
        tracking = 0;
    }

    public BitmapFont(String str) throws IOException {
        // The glyph image comes from the resource named str plus ".png", and the metrics from str
        // plus ".xfont".
        this(str, Image.createImage(new StringBuffer().append(str).append(".png").toString()));
    }

    public BitmapFont(String imgRoot, Image fontImg) throws IOException {
        int x = 0;
        int y = 0;
        image = fontImg;
        InputStream input;
        // A missing metrics resource is reported as an IOException naming the root.
        if ((input = getClass().getResourceAsStream(new StringBuffer().append(imgRoot).append(".xfont").toString())) == null)
            throw new IOException(new StringBuffer().append("file \"").append(imgRoot).append("\" not found!").toString());
        DataInputStream data = new DataInputStream(input);
        // Read order: an unsigned line-height byte, the UTF string of all characters in image
        // order, a set count, then for each set its high byte and a size byte. One width byte per
        // character and an optional tracking byte follow.
        lineHeight = data.read();
        String listing = data.readUTF();
        charSetCount = data.read();
        charSetIds = new int[charSetCount];
        glyphs = new Glyph[charSetCount][];
        for (int key = 0; key < charSetCount; key++) {
            charSetIds[key] = data.read();
            // The size byte plus one sizes the slot array, so a byte n allows low bytes 0 to n.
            glyphs[key] = new Glyph[data.read() + 1];
        }
        int ptr = listing.length();
        int fs = image.getWidth();
        for (int idx = 0; idx < ptr; idx++) {
            // One width byte per listed character, consumed in listing order.
            int stride = data.read();
            // A glyph that would run past the image edge starts a new row: with a 100-pixel-wide
            // image, x = 95 and a width of 8 give 103, so x resets to 0 and y moves down one line
            // height.
            if (x + stride > fs) {
                x = 0;
                y += lineHeight;
            }
            char ch;
            // 'A' (0x0041) goes to the set whose high byte is 0, slot 65.
            int bucket = (ch = listing.charAt(idx)) >> 8 & 0xff;
            int slot = ch & 0xff;
            // A character whose high byte matches no set gets no glyph, but x still advances past
            // its pixels.
            for (int selector = 0; selector < charSetCount; selector++) {
                if (charSetIds[selector] != bucket)
                    continue;
                glyphs[selector][slot] = new Glyph(this, x, y, stride);
                if (ch == '?') {
                    defaultGlyph = glyphs[selector][slot];
                }
                break;
            }
            x += stride;
        }
        // The tracking byte is optional; if reading it fails, tracking stays 0.
        byte sp = 0;
        try {
            sp = data.readByte();
        } catch (Exception ex) {}
        tracking = (int) sp;
        data.close();
    }

    public final int charWidth(char value) {
        int width;
        if (font != null) {
            width = font.charWidth(value);
        } else {
            // Code 160 (no-break space) is measured as an ordinary space.
            if (value == (char) 160) {
                value = ' ';
            }
            int high = value >> 8 & 0xff;
            int low = value & 0xff;
            int set = 0, setCount = charSetCount;
            // A low byte beyond the set's array or an empty slot throws inside the try. Like an
            // unmatched high byte, it ends in the default glyph's width, or 0 when there is none.
            try {
                for (; set < setCount; set++) {
                    if (charSetIds[set] == high) {
                        return glyphs[set][low].width;
                    }
                }
            } catch (Exception ex) {}
            width = defaultGlyph != null ? (int) defaultGlyph.width : 0;
        }
        return width;
    }

    public final int stringWidth(String str) {
        int w = 0;
        if (font != null) {
            // Code 160 becomes a space, and each section sign is dropped together with the
            // character after it, before the system font measures the text.
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char ch;
                if ((ch = str.charAt(i)) == (char) 160) {
                    ch = ' ';
                } else if (ch == (char) 167) {
                    i++;
                    continue;
                }
                temp.append(ch);
            }
            w = font.stringWidth(temp.toString()) + padding;
        } else {
            int len;
            if ((len = str.length()) > 0) {
                BitmapFont style = this;
                int letter = 0;
                while (letter < len) {
                    char lch;
                    if ((lch = str.charAt(letter)) == (char) 167) {
                        letter++;
                        int tone;
                        // A style digit switches the font for the following characters, and digit
                        // 0 returns to this font; each section sign is expected to be followed by
                        // a digit.
                        style = (tone = str.charAt(letter) - 48) == 0 || subFonts == null ? this : subFonts[tone - 1];
                    } else {
                        // Each glyph counts its width minus tracking, and one tracking is added
                        // back at the end. Widths 5 and 6 with tracking 1 give 4 + 5 + 1 = 10, the
                        // right edge of the last glyph that drawString places.
                        w += style.charWidth(lch) - style.tracking;
                    }
                    letter++;
                }
                w += style.tracking;
            }
        }
        return w;
    }

    /**
     * anchor uses the MIDP Graphics bits: HCENTER (1) or RIGHT (8) shift x left by half or all of
     * the measured width, and VCENTER (2) or BOTTOM (32) shift y up by half or all of lineHeight;
     * otherwise the text is drawn from the top left.
     */
    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        int w = stringWidth(str);
        int drawX, drawY;
        if ((anchor & 1) != 0) {
            drawX = x - (w >> 1);
        } else if ((anchor & 8) != 0) {
            drawX = x - w;
        } else {
            drawX = x;
        }
        if ((anchor & 2) != 0) {
            drawY = y - (lineHeight >> 1);
        } else if ((anchor & 32) != 0) {
            drawY = y - lineHeight;
        } else {
            drawY = y;
        }
        if (font != null) {
            StringBuffer temp = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char ch;
                if ((ch = str.charAt(i)) == (char) 160) {
                    ch = ' ';
                } else if (ch == (char) 167) {
                    i++;
                    continue;
                }
                temp.append(ch);
            }
            String data = temp.toString();
            int prev = g.getColor();
            g.setFont(font);
            // Style 2 draws the shadow at four one-pixel offsets around the point (drawX + 1,
            // drawY + 1), forming an outline, then draws the text at that point; style 1 draws a
            // single shadow one pixel down and right.
            if (shadowStyle == 2) {
                g.setColor(shadowColor);
                // Anchor 20 is TOP | LEFT, since drawX and drawY already include the anchor shift.
                g.drawString(data, drawX + 1, drawY, 20);
                g.drawString(data, drawX + 2, drawY + 1, 20);
                g.drawString(data, drawX + 1, drawY + 2, 20);
                g.drawString(data, drawX, drawY + 1, 20);
            } else if (shadowStyle == 1) {
                g.setColor(shadowColor);
                g.drawString(data, drawX + 1, drawY + 1, 20);
            }
            g.setColor(color);
            g.drawString(data, shadowStyle == 2 ? drawX + 1 : drawX, shadowStyle == 2 ? drawY + 1 : drawY, 20);
            // The caller's color is restored after drawing.
            g.setColor(prev);
            return;
        }
        int n;
        if ((n = str.length()) > 0) {
            // Here the local font is the current style font; its image, sets, line height and
            // tracking apply to each glyph.
            BitmapFont font = this;
            for (int i = 0; i < n; i++) {
                char charValue;
                if ((charValue = str.charAt(i)) == (char) 160) {
                    charValue = ' ';
                } else if (charValue == (char) 167) {
                    i++;
                    int toneIndex;
                    font = (toneIndex = str.charAt(i) - 48) == 0 || subFonts == null ? this : subFonts[toneIndex - 1];
                    continue;
                }
                int g2 = charValue >> 8 & 0xff;
                int ux = charValue & 0xff;
                Glyph glyph = null;
                int id = 0, maxid = font.charSetCount;
                // Lookup failures are swallowed so that the default glyph is drawn instead; a
                // character with neither is skipped without advancing.
                try {
                    for (; id < maxid; id++) {
                        if (font.charSetIds[id] == g2) {
                            glyph = font.glyphs[id][ux];
                        }
                    }
                } catch (Exception ex) {}
                if (glyph == null) {
                    glyph = font.defaultGlyph;
                }
                if (glyph != null) {
                    // Copies a cell one glyph wide and one line high from the font image, with no
                    // transform.
                    g.drawRegion(font.image, glyph.srcX, glyph.srcY, glyph.width, font.lineHeight, 0, drawX, drawY, 20);
                    drawX += glyph.width - font.tracking;
                }
            }
        }
    }

    // Cuts str[start, end), dropping soft hyphens ('~'); a trailing one becomes a real '-'
    private static String stripTildes(String str, int start, int end) {
        int nextTilde;
        // With no tilde inside the range, the plain substring is returned.
        if ((nextTilde = str.indexOf(126, start)) != -1 && nextTilde < end) {
            StringBuffer clean = new StringBuffer(end - start);
            for (int i = start; i < end; i++) {
                if (str.charAt(i) != (char) 126) {
                    clean.append(str.charAt(i));
                }
            }
            if (str.charAt(end - 1) == (char) 126) {
                clean.append('-');
            }
            return clean.toString();
        }
        return str.substring(start, end);
    }

    // Breaks text into lines no wider than maxWidth. A section sign plus a digit sets a style code,
    // which is repeated at the start of each following line; '\\' forces a break.
    // A character wider than maxWidth stands alone on its line.
    public final Vector wrapText(String value, int maxWidth) {
        int screenWidth = maxWidth;
        String source = value;
        BitmapFont self = this;
        Vector lines = new Vector();
        // line is the start of the current line, cursor the last break candidate and row the width
        // measured since line; breakOffset says whether the candidate character stays on the line
        // (1) or is dropped (0).
        int line = 0;
        int cursor = -1;
        int row = 0;
        int breakOffset = 0;
        // glyphColor is the style digit in effect, colorIndex the digit at the break candidate,
        // and lineColor the digit prefixed to the line being built when it is above 0.
        int glyphColor = 0;
        int lineColor = 0;
        int colorIndex = 0;
        BitmapFont fontColor = self;
        int totalLen = source.length();
        for (int idx = 0; idx < totalLen; idx++) {
            char ch;
            if ((ch = source.charAt(idx)) == (char) 167) {
                idx++;
                // The character after a section sign is read as a digit, and neither of the two is
                // measured.
                glyphColor = source.charAt(idx) - 48;
                fontColor = self;
            } else {
                if (ch != (char) 126) {
                    row += fontColor.charWidth(ch) - self.tracking;
                }
                // thisWidth is the line's width if it ended here: a trailing space is not counted,
                // and a tilde counts as the hyphen it would become.
                int thisWidth = row + self.tracking;
                if (ch == ' ') {
                    thisWidth -= fontColor.charWidth(' ');
                } else if (ch == (char) 126) {
                    thisWidth += fontColor.charWidth('-') - self.tracking;
                }
                // idx > line keeps at least one character on every line.
                if (thisWidth > screenWidth && idx > line || ch == (char) 92) {
                    if (ch == (char) 92) {
                        cursor = idx;
                        breakOffset = 0;
                        colorIndex = glyphColor;
                    } else if (cursor < line) {
                        cursor = idx - 1;
                        breakOffset = 1;
                        colorIndex = glyphColor;
                    }
                    // With 5-pixel characters, tracking 0 and maxWidth 20, "ab cd" makes the space
                    // at 2 the candidate; 'd' reaches 25, so "ab" is emitted and scanning restarts
                    // at 'c'.
                    String chunk = stripTildes(source, line, cursor + breakOffset);
                    if (lineColor > 0) {
                        chunk = new StringBuffer().append('\u00a7').append(String.valueOf(lineColor)).append(chunk).toString();
                    }
                    lines.addElement(chunk);
                    row = 0;
                    line = cursor + 1;
                    lineColor = colorIndex;
                    // Rewinding idx makes the loop resume right after the break, remeasuring the
                    // characters moved to the new line.
                    idx = cursor;
                } else if (ch == ' ') {
                    cursor = idx;
                    breakOffset = 0;
                    colorIndex = glyphColor;
                } else if (ch == (char) 45 || ch == (char) 126) {
                    cursor = idx;
                    breakOffset = 1;
                    colorIndex = glyphColor;
                }
            }
        }
        // The remaining text forms the last line, even when it is empty.
        String last = stripTildes(source, line, totalLen);
        if (lineColor > 0) {
            last = new StringBuffer().append('\u00a7').append(String.valueOf(lineColor)).append(last).toString();
        }
        lines.addElement(last);
        return lines;
    }

    /**
     * Characters that Character.toUpperCase leaves unchanged are looked up in the accent table, so
     * ç, ñ and ê become Ç, Ñ and Ê.
     */
    public static String toUpper(String input) {
        StringBuffer temp = new StringBuffer(input);
        for (int i = 0; i < temp.length(); i++) {
            char up;
            char ch;
            if ((up = Character.toUpperCase(ch = temp.charAt(i))) != ch) {
                temp.setCharAt(i, up);
            } else {
                for (int j = 0; j < lowerAccents.length; j++) {
                    if (ch == lowerAccents[j]) {
                        temp.setCharAt(i, upperAccents[j]);
                    }
                }
            }
        }
        return temp.toString();
    }
}
