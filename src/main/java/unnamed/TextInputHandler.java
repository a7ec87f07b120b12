package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/** The CommandListener of the message text box (command 63). */
final class TextInputHandler implements CommandListener {
    public final void commandAction(Command command, Displayable displayable) {
        throw new Error("unwritten");
    }
}
