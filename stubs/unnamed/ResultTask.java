package unnamed;

/**
 * Stand-in for the online score service's "go online, then exit": connects to the service
 * (Network), then ends the game through Launcher.exit.
 */
public final class ResultTask implements Runnable {

    private ScoreSubmitter owner;

    public ResultTask(ScoreSubmitter owner) {
        this.owner = owner;
    }

    public void run() {
        Network.connected = true;
        Launcher.exit(owner.midlet);
    }
}
