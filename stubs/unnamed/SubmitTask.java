package unnamed;

/**
 * Stand-in for the online score service's upload: hands the score to the service (Network),
 * which keeps it, and sets the submitter's result: 1 sent, 2 failed because not connected.
 */
public final class SubmitTask implements Runnable {

    private ScoreSubmitter owner;
    private int score;

    public SubmitTask(ScoreSubmitter owner, int score) {
        this.owner = owner;
        this.score = score;
    }

    public void run() {
        if (!Network.connected) {
            owner.result = 2;
            return;
        }
        synchronized (Network.scores) {
            int i = 0;
            while (i < Network.scores.size() && ((Integer) Network.scores.elementAt(i)).intValue() >= score) {
                i++;
            }
            Network.scores.insertElementAt(new Integer(score), i);
        }
        owner.result = 1;
    }
}
