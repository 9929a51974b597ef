/*
 * Draws text from a bitmap font, where text is an array of glyph indices rather than characters;
 * an index is a position in glyphChars, found with indexOfChar. load reads the .kdmf font into
 * fields that every other drawing and measuring method uses, so it has to run before any of them.
 * Drawing copies one glyph at a time into the cellBits scratch buffer with loadGlyph and then
 * plots its set bits with drawCell. measure, drawRow and wrapWords share one advance rule (spacing
 * for indices below 75, metrics[0] otherwise), so widths and line breaks agree with what is drawn.
 * wrapLines splits text at a backslash-n marker and passes over-wide lines to wrapWords;
 * loadMatrix separately reads nested int arrays from .bin resources.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    private static TextRenderer instance;
    private String glyphChars = "";
    private int cellWidth;
    private int cellHeight;
    private int cellCount;
    private int glyphCount;
    private int totalBits;
    private int spacing;
    private int[] metrics;
    private int[] glyphData;
    private int[] cellBits;

    public static TextRenderer getInstance() {
        if (instance == null) {
            instance = new TextRenderer();
        }
        return instance;
    }

    public final void load(String fileName) {
        char c;
        try {
            InputStream inputstream = getClass().getResourceAsStream("/" + fileName + ".kdmf");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // Header bytes are read unsigned, 0 to 255 each. As drawCell uses them, cellWidth
            // counts pixel rows and cellHeight counts bytes per row.
            cellWidth = inputstream.read();
            cellHeight = inputstream.read();
            // Bytes per glyph: with cellWidth 12 and cellHeight 2 a glyph takes 24 bytes and is 16
            // pixels wide by 12 tall.
            cellCount = cellWidth * cellHeight;
            cellBits = new int[cellCount];
            // The glyph count is a big-endian 16-bit value built from two bytes.
            glyphCount = (inputstream.read() << 8) + inputstream.read();
            // The total count of bitmap bytes, one per read in the loop below.
            totalBits = glyphCount * cellWidth * cellHeight;
            for (int i = 0; i < glyphCount; i++) {
                // The DataInputStream reads from the same stream without buffering, so these
                // two-byte chars and the single-byte reads around them stay in file order. Char i
                // becomes glyph i.
                c = datainputstream.readChar();
                glyphChars += c;
            }

            spacing = inputstream.read();
            // metrics[0] is the advance for indices 75 and up, and metrics[1] is the height
            // drawRow uses for vertical anchoring.
            metrics = new int[2];
            for (int j = 0; j < 2; j++) {
                metrics[j] = inputstream.read();
            }

            glyphData = new int[totalBits];
            for (int k = 0; k < totalBits; k++) {
                glyphData[k] = inputstream.read();
            }
            System.out.println("load MatrixFontData Succeed!");

            inputstream.close();
            datainputstream.close();
            return;

        } catch (Exception exception) {
            System.out.println("[loadFontData]:font file is not exist!!!");
            exception.printStackTrace();
        }
    }

    /**
     * Each row is drawn tileHeight pixels below the previous one; the font argument is what
     * drawRow treats as anchor bits.
     */
    public final void drawLines(Graphics g, int[][] sText, int x, int y, int color, int idx, int font, int style) {
        for (int i = 0; i < sText.length; i++) {
            drawRow(g, sText[i], x, y + (i * GameConstants.tileHeight), color, font);
        }
    }

    public final void drawText(Graphics g, int[] text, int x, int y, int color, int idx, int font, int style) {
        drawRow(g, text, x, y, color, font);
    }

    /**
     * anchor: 8 aligns right, 1 centres horizontally, 32 shifts up by metrics[1],
     * and 2 or 64 shifts up by half of metrics[1]. Bits 8 and 1 can add together.
     */
    private void drawRow(Graphics g, int[] indices, int x, int y, int color, int anchor) {
        g.setColor(color);
        int textLen = indices.length;
        int offset = 0;
        int left = x;
        int textLenPx = measure(indices);
        // With anchor 9 (8 and 1), x 100 and a 40-pixel text, left becomes 100 - 40 - 20 = 40.
        if ((anchor & 8) != 0) {
            left = x - textLenPx;
        }

        int top = y;
        if ((anchor & 32) != 0) {
            top -= metrics[1];
        }

        if ((anchor & 1) != 0) {
            left -= textLenPx >> 1;
        }

        if ((anchor & 2) != 0 || (anchor & 64) != 0) {
            top -= metrics[1] >> 1;
        }
        for (int i = 0; i < textLen; i++) {
            loadGlyph(indices[i]);
            // Both branches draw the same way; the index only picks the advance, matching measure.
            if (indices[i] < 75) {
                drawCell(g, left + offset, top);
                offset += spacing;
            } else {
                drawCell(g, left + offset, top);
                offset += metrics[0];
            }
        }
    }

    private void drawCell(Graphics g, int x, int y) {
        // Bits are read most significant first, so bit 128 of a byte is its leftmost pixel; each
        // set bit is plotted as a one-pixel line.
        for (int row = 0; row < cellWidth; row++) {
            for (int i = 0; i < cellHeight; i++) {
                for (int j = 0; j < 8; j++) {
                    int mask = 128 >> j;
                    if ((cellBits[(row * cellHeight) + i] & mask) != 0) {

                        g.drawLine(x + (i << 3) + j, y + row, x + (i << 3) + j, y + row);
                    }
                }
            }
        }
    }

    private void loadGlyph(int index) {
        // Index -1, which indexOfChar returns for a character not in the font, draws the last
        // glyph.
        if (index == -1) {
            System.arraycopy(glyphData, (glyphCount - 1) * cellCount, cellBits, 0, cellCount);
        } else {
            System.arraycopy(glyphData, index * cellCount, cellBits, 0, cellCount);
        }
    }

    public final int indexOfChar(char c) {
        return glyphChars.indexOf(c);
    }

    public final int measure(int[] text) {
        int len = 0;
        for (int idx : text) {
            if (idx < 75) {
                len += spacing;
            } else {
                len += metrics[0];
            }
        }
        return len;
    }

    public final int[][] loadMatrix(String name) {
        // The format is an int row count, then for each row an int length followed by that many
        // ints, all big-endian.
        InputStream resource = getClass().getResourceAsStream("/" + name + ".bin");
        DataInputStream stream = new DataInputStream(resource);
        int[][] matrix = null;

        try {
            int outerCount = stream.readInt();
            matrix = new int[outerCount][];

            for (int row = 0; row < matrix.length; row++) {
                int size = stream.readInt();
                matrix[row] = new int[size];

                for (int index = 0; index < matrix[row].length; index++) {
                    matrix[row][index] = stream.readInt();
                }

            }

        } catch (Exception exception) {
            // On a read error the array is returned as far as it was filled, with later rows left
            // null.
            exception.printStackTrace();

        }

        try {
            resource.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return matrix;
    }

    public final int[][] wrapLines(int[] codes, int width) {
        int len = 0;
        int code = -1;
        int previous;
        Vector vector = new Vector();
        int i;
        int[] line;
        // split at the two-glyph sequence '\' 'n'
        for (i = 0; i < codes.length; i++) {
            previous = code;
            code = codes[i];

            // A line ends when an 'n' glyph follows a backslash glyph. len already counted the
            // backslash, so len - 1 drops the marker. Glyphs after the last marker never become a
            // line: the codes a b \ n c give only the line a b.
            if (code == indexOfChar('n') && previous == indexOfChar('\\')) {
                line = new int[len - 1];
                System.arraycopy(codes, i - len, line, 0, line.length);
                vector.addElement(line);
                len = 0;
            } else {
                ++len;
            }
        }

        int[][] lines = new int[vector.size()][];

        for (i = 0; i < vector.size(); i++) {
            lines[i] = (int[]) vector.elementAt(i);
        }

        vector.removeAllElements();
        // Each split line wider than width is broken further by wrapWords, and the rest are kept
        // as they are.
        if (lines.length > 0) {
            for (int j = 0; j < lines.length; j++) {
                if (measure(lines[j]) > width) {
                    int[][] wrapWords = wrapWords(lines[j], width);

                    for (int k = 0; k < wrapWords.length; k++) {
                        vector.addElement(wrapWords[k]);
                    }
                } else {
                    vector.addElement(lines[j]);
                }
            }
        }

        lines = new int[vector.size()][];

        for (i = 0; i < vector.size(); i++) {
            lines[i] = (int[]) vector.elementAt(i);
        }

        vector.removeAllElements();

        return lines;
    }

    public final int[][] wrapWords(int[] indices, int maxWidth) {
        int len = 0;
        Vector vector = new Vector();
        int w = 0;

        int pos = 0;
        while (pos < indices.length) {
            int code = indices[pos];
            // Example with spacing 6, maxWidth 20 and five narrow glyphs: the fourth glyph makes w
            // 24, so the first three form one line and the last two form the second.
            w += (code < 75) ? spacing : metrics[0];

            if (w > maxWidth) {
                int[] line = new int[len];
                System.arraycopy(indices, pos - len, line, 0, line.length);
                vector.addElement(line);
                len = 0;
                w = 0;
                // the glyph that overflowed starts the next line
                continue;
            }
            // The last glyph flushes the final line, copying len + 1 glyphs because len has not
            // yet counted it.
            if (pos == indices.length - 1) {
                int[] line = new int[len + 1];
                System.arraycopy(indices, pos - len, line, 0, line.length);
                vector.addElement(line);
            }
            ++len;
            ++pos;
        }

        int[][] lines = new int[vector.size()][];

        for (int j = 0; j < vector.size(); j++) {
            lines[j] = (int[]) vector.elementAt(j);
        }

        return lines;
    }
}
