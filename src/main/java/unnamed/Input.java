package unnamed;

/**
 * The held digit keys (4 left, 5 action, 6 right ...) and the one the hero acts on: the last one
 * pressed, or after its release another key still held.
 */
public final class Input {
    private static Input instance;

    private boolean[] held = new boolean[10];
    private byte key = -1;

    public static Input getInstance() {
        if (instance == null) {
            instance = new Input();
        }
        return instance;
    }

    public void press(int digit) {
        // digit must be 0 to 9, or the held array index throws.
        held[digit] = true;
        key = (byte) digit;
    }

    /**
     * Releases a key; if it was the one acted on, a key still held takes its place.
     */
    public void stop(int digit) {
        held[digit] = false;
        if (key == digit) {
            key = -1;
            // When several keys are held, the highest digit wins, because the loop keeps the last
            // held index.
            for (int i = 0; i < held.length; i++) {
                if (held[i]) {
                    key = (byte) i;
                }
            }
        }
    }

    /** The key acted on, -1 when none. */
    public byte pollKey() {
        return key;
    }

    /** Drops the key acted on; it counts again once pressed again. */
    public void consume() {
        // The held flags stay set; only the key acted on is dropped.
        key = -1;
    }

    /** Forgets every key. */
    public void clear() {
        key = -1;
        for (int i = 0; i < held.length; i++) {
            held[i] = false;
        }
    }
}
