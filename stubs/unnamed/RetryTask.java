package unnamed;

/**
 * Stand-in for the online score service's login: connects to the service (Network).
 */
public final class RetryTask implements Runnable {

    public RetryTask(ScoreSubmitter owner) {
    }

    public void run() {
        Network.connected = true;
    }
}
