/*
 * Opens a text box on the string in a layer's payload array and, on confirmation, writes the new
 * text back and rebuilds the layer. The payload holds the text, maximum length, constraints, a
 * string for the box, and either a name string or a type int.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class TextEditCommandListener implements CommandListener {
    private LayerTree screen;
    private Layer action;

    public TextEditCommandListener(final LayerTree screen, final Layer action) {
        this.screen = screen;
        this.action = action;
        Object[] array;
        String s = (String)(array = (Object[])action.payload)[0];
        final int n = (Integer)array[1];
        // The initial text is cut to the maximum length, because a MIDP TextBox rejects initial
        // text longer than its size.
        if (s.length() > n) {
            s = s.substring(0, n);
        }
        ResourceManager.showTextBox(SlotStore.getText(1201), s, n, ((Integer)array[2]).intValue(), (String)array[3], 1217, 1220, this);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Only a priority-0 command applies the text; any other just returns to the game screen.
        if (command.getPriority() == 0) {
            final String string = ((TextBox)displayable).getString();
            final Object[] array = (Object[])this.action.payload;
            // Unchanged text leaves the layer as it is.
            if (!string.equals(array[0])) {
                array[0] = string;
                final String s;
                // Only for constraint value 65536 is the shown text passed through mapChars;
                // array[0] keeps the raw text either way.
                if (((Integer)array[2]).intValue() != 65536) {
                    s = string;
                }
                else {
                    s = Utility.mapChars(string);
                }
                String s2 = null;
                if (s.length() != 0) {
                    s2 = s;
                }
                final Layer layer = this.action;
                layer.clearItems();
                if (array[4] instanceof String) {
                    layer.withName(Utility.convert((String)array[4]));
                }
                else {
                    layer.withType(((Integer)array[4]).intValue());
                }
                // Non-empty text becomes the layer's item; empty text makes it finish with none.
                if (s2 != null) {
                    layer.addItem(s2, 1, 7);
                }
                else {
                    layer.finish();
                }
                this.screen.refreshView();
            }
        }
        // Every command, applied or not, returns the display to the game screen.
        SlotStore.setContext(SlotStore.getGameScreen().getDisplayable());
    }
}
