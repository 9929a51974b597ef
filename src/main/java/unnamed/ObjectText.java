package unnamed;

/**
 * Per sign type: the name as a glyph row, the first of its text lines and the range of the lines
 * shown (a lineStart below 0 shows nothing).
 */
public final class ObjectText {
    public static int[][] names;
    public static int[] firstLine = {0, 0};
    public static int[] lineStart = {0, 0};
    public static int[] lineEnd = {0, 0};
}
