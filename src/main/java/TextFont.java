import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game text drawn with a MIDP system font. Text is drawn in white, since the game draws it over
 * black or coloured fills.
 */
public final class TextFont {
    private Font font;

    /**
     * The descriptor is kept opaque; every descriptor gives the default system font.
     */
    public TextFont(long descriptor) {
        font = Font.getDefaultFont();
    }

    public int getHeight() {
        return font.getHeight();
    }

    /** Advance from one wrapped line to the next. */
    public int getLineHeight() {
        return font.getHeight();
    }

    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** Width of text[start..start+length). */
    public int getWidth(String text, int start, int length) {
        return font.substringWidth(text, start, length);
    }

    /** Draws with x, y as the top left corner. */
    public void drawString(Graphics g, String text, int x, int y) {
        drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(Graphics g, String text, int x, int y) {
        drawString(g, text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text, x, y, anchor);
    }

    /** Draws the characters centred on x, with y as the top. */
    public void drawChars(Graphics g, char[] chars, int x, int y) {
        drawChars(g, chars, 0, chars.length, x, y, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws chars[offset..offset+length) clipped to the given rectangle; the previous clip is
     * restored afterwards. Anchor 0 means top left.
     */
    public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight, int anchor) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawChars(chars, offset, length, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /** System fonts need no glyphs prepared, so this does nothing. */
    public void addText(String text) {
    }

    /**
     * Breaks text into lines no wider than width pixels. Returns the characters, the line starts
     * and the line lengths. A line ends after a line break (which it includes) or after the last
     * space that still fits; a word wider than the line is cut where it overflows.
     */
    public char[][] wrap(String text, int width) {
        char[] chars = text.toCharArray();
        char[] starts = new char[chars.length + 1];
        char[] lengths = new char[chars.length + 1];
        int lines = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\n') {
                starts[lines] = (char) start;
                lengths[lines++] = (char) (i + 1 - start);
                start = i + 1;
                space = -1;
            } else if (chars[i] == ' ') {
                space = i;
            } else if (i > start && font.charsWidth(chars, start, i + 1 - start) > width) {
                int end = space >= start ? space + 1 : i;
                starts[lines] = (char) start;
                lengths[lines++] = (char) (end - start);
                start = end;
                space = -1;
            }
        }
        if (start < chars.length) {
            starts[lines] = (char) start;
            lengths[lines++] = (char) (chars.length - start);
        }
        char[] lineStarts = new char[lines];
        char[] lineLengths = new char[lines];
        System.arraycopy(starts, 0, lineStarts, 0, lines);
        System.arraycopy(lengths, 0, lineLengths, 0, lines);
        return new char[][] { chars, lineStarts, lineLengths };
    }
}
