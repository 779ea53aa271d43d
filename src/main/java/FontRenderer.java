import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * One bitmap font: a glyph sheet image and a metrics resource in the format Sprite.loadFont reads.
 * Draws as Sprite.drawChars draws: '\u0001' is skipped and '\u0002' advances one pixel.
 */
public final class FontRenderer
{
    private Sprite glyphSheet;
    private int lineHeight;
    private int letterSpacing;
    private int glyphCount;
    private int charCodes[];
    private int charIndex[];
    private short glyphX[];
    private short glyphY[];
    private byte glyphW[];
    private byte glyphH[];
    private byte glyphOffX[];
    private byte glyphOffY[];
    private byte glyphAdvance[];
    private byte specialWidths[];

    public FontRenderer(int imageId, int dataId)
    {
        try
        {
            glyphSheet = new Sprite(Sprite.loadImageData(imageId));
            DataInputStream in = Sprite.openResource(dataId);
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedByte();
            lineHeight = in.readUnsignedByte();
            letterSpacing = in.readByte();
            in.readByte();
            int glyphs = in.readUnsignedShort();
            int specials = in.readUnsignedShort();
            charCodes = new int[glyphCount = glyphs + specials];
            charIndex = new int[glyphCount];
            glyphX = new short[glyphs];
            glyphY = new short[glyphs];
            glyphW = new byte[glyphs];
            glyphH = new byte[glyphs];
            glyphOffX = new byte[glyphs];
            glyphOffY = new byte[glyphs];
            glyphAdvance = new byte[glyphs];
            specialWidths = new byte[specials];
            char[] glyphChars = in.readUTF().toCharArray();
            for (int i = 0; i < glyphs; i++)
            {
                glyphX[i] = in.readShort();
                glyphY[i] = in.readShort();
                glyphW[i] = in.readByte();
                glyphH[i] = in.readByte();
                glyphOffX[i] = in.readByte();
                glyphOffY[i] = in.readByte();
                glyphAdvance[i] = in.readByte();
                in.readByte();
            }
            char[] specialChars = in.readUTF().toCharArray();
            for (int i = 0; i < specials; i++)
            {
                in.readByte();
                specialWidths[i] = in.readByte();
            }
            in.close();
            // merge both sorted character lists; positive index = glyph, negative = special width
            int out = 0;
            int glyphPos = 0;
            int specialPos = 0;
            while (out < glyphCount)
            {
                if (specialPos != specials && (glyphPos >= glyphs || glyphChars[glyphPos] >= specialChars[specialPos]))
                {
                    charIndex[out] = -specialPos - 1;
                    charCodes[out++] = specialChars[specialPos++];
                    continue;
                }
                charIndex[out] = glyphPos + 1;
                charCodes[out++] = glyphChars[glyphPos++];
            }
        }
        catch (Exception _ex) { }
    }

    public int getHeight()
    {
        return lineHeight;
    }

    private int findGlyph(char c)
    {
        if (glyphCount == 0)
        {
            return 0;
        }
        int pos = Sprite.binarySearch(charCodes, c, -1, glyphCount - 1);
        return pos >= 0 ? charIndex[pos] : 0;
    }

    private int charWidth(char c)
    {
        if (c == '\u0001')
        {
            return 0;
        }
        if (c == '\u0002')
        {
            return 1;
        }
        int glyph = findGlyph(c);
        if (glyph > 0)
        {
            return glyphAdvance[glyph - 1] + letterSpacing;
        }
        if (glyph < 0)
        {
            return specialWidths[-1 - glyph];
        }
        return 0;
    }

    private int charsWidth(char[] chars, int offset, int length)
    {
        int total = 0;
        for (int end = offset + length; offset < end; offset++)
        {
            total += charWidth(chars[offset]);
        }
        return total;
    }

    public int stringWidth(String s)
    {
        return s == null ? 0 : charsWidth(s.toCharArray(), 0, s.length());
    }

    public int stringWidth(char[] chars)
    {
        return chars == null ? 0 : charsWidth(chars, 0, chars.length);
    }

    public void drawString(Graphics g, String s, int x, int y, int clipX, int clipY, int clipW, int clipH,
                           int align)
    {
        if (s != null)
        {
            drawChars(g, s.toCharArray(), 0, s.length(), x, y, clipX, clipY, clipW, clipH, align);
        }
    }

    // Draws characters from the glyph sheet, clipping every glyph to the given area,
    // which is the clip when done. Align: 1 centre, 8 right, 0x20 bottom, 2 middle.
    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y,
                          int cx, int cy, int cw, int ch, int align)
    {
        try
        {
            if ((align & 1) != 0)
            {
                x -= charsWidth(chars, offset, length) / 2;
            }
            if ((align & 8) != 0)
            {
                x -= charsWidth(chars, offset, length);
            }
            if ((align & 0x20) != 0)
            {
                y -= lineHeight;
            }
            if ((align & 2) != 0)
            {
                y -= lineHeight >> 1;
            }
            for (int end = offset + length; offset < end; offset++)
            {
                char c = chars[offset];
                if (c == '\u0001')
                {
                    continue;
                }
                if (c == '\u0002')
                {
                    x++;
                    continue;
                }
                int glyph = findGlyph(c);
                if (glyph > 0)
                {
                    glyph--;
                    int gx = x + glyphOffX[glyph];
                    int gy = y + glyphOffY[glyph];
                    int left = Math.max(gx, cx);
                    int top = Math.max(gy, cy);
                    int visW = (cw < 0 ? gx + glyphW[glyph] : Math.min(gx + glyphW[glyph], cx + cw)) - left;
                    int visH = (ch < 0 ? gy + glyphH[glyph] : Math.min(gy + glyphH[glyph], cy + ch)) - top;
                    if (visW > 0 && visH > 0)
                    {
                        g.setClip(left, top, visW, visH);
                        glyphSheet.draw(g, gx - glyphX[glyph], gy - glyphY[glyph]);
                    }
                    x += glyphAdvance[glyph] + letterSpacing;
                }
                else if (glyph < 0)
                {
                    x += specialWidths[-1 - glyph];
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
        catch (Exception _ex) { }
    }

    // Draws s broken into lines no wider than w (at spaces and '\n'), from y down while the
    // lines fit in h; x is the left edge, the centre (align & 1) or the right edge (align & 8).
    public void drawWrapped(Graphics g, String s, int x, int y, int w, int h, int align)
    {
        if (s == null)
        {
            return;
        }
        char[] chars = s.toCharArray();
        int length = chars.length;
        int lineStep = lineHeight + 2;
        int bottom = y + h;
        int start = 0;
        while (start < length && y + lineHeight <= bottom)
        {
            int end = start;
            int breakAt = -1;
            int width = 0;
            while (end < length && chars[end] != '\n')
            {
                int cw = charWidth(chars[end]);
                if (width + cw > w && end > start)
                {
                    break;
                }
                if (chars[end] == ' ')
                {
                    breakAt = end;
                }
                width += cw;
                end++;
            }
            int next = end;
            if (end < length && chars[end] != '\n' && breakAt > start)
            {
                end = breakAt;
                next = breakAt;
            }
            drawChars(g, chars, start, end - start, x, y, 0, 0, 176, 204, align & 9);
            y += lineStep;
            start = next;
            while (start < length && (chars[start] == ' ' || chars[start] == '\n'))
            {
                if (chars[start++] == '\n')
                {
                    break;
                }
            }
        }
    }
}
