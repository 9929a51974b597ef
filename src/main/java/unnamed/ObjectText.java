package unnamed;

/**
 * Per service NPC (Companion.id): its greeting, lines lineStart to lineEnd counted in the same
 * rows as firstLine, the first of its frames (a lineStart below 0 shows no greeting).
 */
public final class ObjectText {
    /**
     * The arrays are indexed by Companion.id and hold three entries, so ids above 2 fall outside
     * them.
     */
    public static int[] firstLine = {0, 0, 0};
    public static int[] lineStart = {0, 0, 0};
    public static int[] lineEnd = {0, 0, 0};
}
