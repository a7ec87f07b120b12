package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The CommandListener of the message text box (command 63, ResourceManager.showTextBox). The box
 * has two commands: priority 0 (label 1224) and priority 1 (label 1220, or 1225 while the box
 * holds text, GameEngine.checkMemoryPressure). They post the soft-key events {1} and {2}, so the
 * main loop runs the frame's select (runPendingCommand 63: menu 84) or back (finishCommand 63:
 * imports the text, then 40) under its lock; both handlers switch the display back themselves.
 */
final class TextInputHandler implements CommandListener {
    public final void commandAction(Command command, Displayable displayable) {
        if (command.getPriority() == 0) {
            MapSync.postLeftSoftKey();
        } else {
            MapSync.postRightSoftKey();
        }
    }
}
