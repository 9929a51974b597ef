package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Stand-in for the online score service's ranking page: lists the scores the service (Network)
 * holds, best first, with a command back to the game (Launcher.show handles it).
 */
public final class ResultPage extends List {

    public ResultPage() {
        super("排行榜", List.IMPLICIT);
        for (int i = 0; i < Network.scores.size(); i++) {
            append((i + 1) + ". " + Network.scores.elementAt(i), null);
        }
        addCommand(new Command("返回", Command.BACK, 1));
    }
}
