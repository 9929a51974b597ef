package unnamed;

/**
 * Per service NPC (Companion.stateIndex): which shop panel frame it opens with (2 frame 0, 3 frame
 * 3, 0 the frame as it is).
 */
public final class ItemTable {
    public static int[] ownedCounts = {0, 2, 3};
}
