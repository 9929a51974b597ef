package unnamed;

/**
 * Per NPC type: the name as a glyph row and the first of its text lines.
 */
public final class NpcText {
    public static int[][] names;
    public static int[] firstLine = {0, 0};
}
