package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online score service's launcher: shows its ranking page on the MIDlet's
 * Display, going back to the game's screen on any command, and ends the MIDlet on exit.
 */
public final class Launcher {

    public static void show(MIDlet midlet, ResultPage page) {
        final Display display = Display.getDisplay(midlet);
        final Displayable game = display.getCurrent();
        page.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(game);
            }
        });
        display.setCurrent(page);
    }

    public static void exit(MIDlet midlet) {
        midlet.notifyDestroyed();
    }
}
