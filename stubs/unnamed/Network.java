package unnamed;

import java.util.Vector;

/**
 * Stand-in for the online score service (the operator's game network): whether the game is
 * online, and the scores the service has been given. Not connected at first; RetryTask and
 * ResultTask connect.
 */
public final class Network {

    static boolean connected;

    /** The submitted scores as Integers, best first. */
    static final Vector scores = new Vector();

    public static boolean isConnected() {
        return connected;
    }
}
