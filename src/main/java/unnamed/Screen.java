package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.hellomoto.fullscreen.FullCn;

/**
 * The one canvas (slot 1535). Key and pointer callbacks post input events to the queue in slot
 * 1428 and set timer 3, the main loop's busy period (it passes at 25 ms, not 500 ms, until the
 * timer is due); pressed/pressTime/pressX/pressY let the main loop synthesize a long press.
 * It draws the current screen (Factory.current()) with the palette colours of ImageCanvas:
 * 0 background, 1 text, 2 title bar, 3 title text, 4 selected row, 5 selected text, 6 soft-key
 * bar, 7 soft-key text, 8 tab strip, 9 current tab, 10 lines.
 */
final class Screen extends FullCn {
    /** True once the pointer moved after it went down: no long press then. */
    public static boolean pressed;
    /** When the pointer went down; 0 when it is up or the long press was delivered. */
    public static long pressTime;
    public static int pressX;
    public static int pressY;

    private int cursorX;
    private int cursorY;

    Screen(int width, int height) {
        setFullScreenMode(true);
        SlotStore.putPair(width, height);
        SlotStore.setContext(this);
    }

    public final Displayable getDisplayable() {
        return this;
    }

    /** Readies the canvas before it is shown again. */
    public final void prepare() {
        setFullScreenMode(true);
        reset();
    }

    /** Lays the canvas out again after a display setting (soft-key bar 71, colours 72) changed. */
    public final void reset() {
        if (getWidth() > 0 && getHeight() > 0) {
            SlotStore.putPair(getWidth(), getHeight());
        }
        Factory.resetScreens();
    }

    protected final void sizeChanged(int w, int h) {
        SlotStore.putPair(w, h);
    }

    /** What SlotStore.setContext shows to bring the canvas back: the canvas itself. */
    public final Displayable snapshot() {
        return this;
    }

    public final void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    protected final void keyPressed(int key) {
        GameEngine.setTimer(3, 1000L);
        if (key == -6) {
            MapSync.postLeftSoftKey();
        } else if (key == -7) {
            MapSync.postRightSoftKey();
        } else {
            int action;
            try {
                action = getGameAction(key);
            } catch (IllegalArgumentException e) {
                action = 0;
            }
            MapSync.post(new int[]{0, key, action});
        }
    }

    protected final void keyRepeated(int key) {
        keyPressed(key);
    }

    protected final void keyReleased(int key) {
        GameEngine.setTimer(3, 1000L);
        MapSync.postKeyReleased();
    }

    protected final void pointerPressed(int x, int y) {
        GameEngine.setTimer(3, 1000L);
        pressed = false;
        pressX = x;
        pressY = y;
        pressTime = System.currentTimeMillis();
        MapSync.post(new int[]{5, x, y});
    }

    protected final void pointerDragged(int x, int y) {
        GameEngine.setTimer(3, 1000L);
        pressed = true;
        MapSync.post(new int[]{6, x, y});
    }

    protected final void pointerReleased(int x, int y) {
        GameEngine.setTimer(3, 1000L);
        pressTime = 0L;
        if (pressed) {
            pressed = false;
            MapSync.post(new int[]{7, x, y});
        }
    }

    protected final void paint(Graphics g) {
        GameEngine.redrawNeeded = false;
        int width = SlotStore.getInt(1691);
        int height = SlotStore.getInt(1692);
        ImageCanvas canvas = new ImageCanvas(g);
        canvas.setClip(0, 0, width, height).setPaletteColor(0).fillRect(0, 0, width, height);
        LayerTree tree = Factory.current();
        if (tree == null) {
            return;
        }
        int top = tree.top + tree.headerHeight;
        if (tree.layout == 1 || tree.layout == 12) {
            drawTabs(canvas, width);
        } else if (top > 0) {
            canvas.setPaletteColor(2).fillRect(0, 0, width, top);
            canvas.setPaletteColor(3).setFont(SlotStore.getTextFont(1)).drawString(tree.title, 2, 2, 20);
        }
        canvas.setClip(0, top, width, tree.viewHeight);
        if (tree.id == 6) {
            // the map's view, drawn by Config.redraw
            g.drawImage(SlotStore.getImage(1527), 0, top, Graphics.TOP | Graphics.LEFT);
        }
        Layer selected = tree.selected();
        int lineHeight = SlotStore.getInt(1616) + 2;
        Vector items = tree.items;
        for (int i = 0; i < items.size(); i++) {
            Layer row = (Layer) items.elementAt(i);
            int y = top + row.top - tree.scroll;
            if (y + row.height <= top || y >= top + tree.viewHeight) {
                continue;
            }
            if (row == selected) {
                canvas.setPaletteColor(4).fillRect(0, y, width, row.height);
            }
            canvas.setPaletteColor(row == selected ? 5 : 1);
            drawRow(canvas, row, tree.left + 2 + row.indent, y, width, lineHeight);
        }
        canvas.setClip(0, 0, width, height);
        if (SlotStore.getBool(71)) {
            int y = SlotStore.getRemaining();
            canvas.setPaletteColor(6).fillRect(0, y, width, height - y);
            canvas.setPaletteColor(7).setFont(SlotStore.getTextFont(0));
            if (tree.leftLabel != null) {
                canvas.drawString(tree.leftLabel, 2, y + 1, 20);
            }
            if (tree.rightLabel != null) {
                canvas.drawString(tree.rightLabel, width - 2, y + 1, 24);
            }
        } else if (selected != null) {
            canvas.setPaletteColor(10).fillRect(cursorX, cursorY, 2, selected.height);
        }
    }

    /** One row: its icons, texts and picture from x on; check and choice rows show their state at the right. */
    private static final void drawRow(ImageCanvas canvas, Layer row, int x, int y, int width, int lineHeight) {
        if (row.lines != null) {
            canvas.setFont(SlotStore.getTextFont(0));
            for (int i = 0; i < row.lines.size(); i++) {
                canvas.drawString((String) row.lines.elementAt(i), x, y + 1 + i * lineHeight, 20);
            }
            return;
        }
        int height = row.height / row.lineCount();
        int textY = y + (height - lineHeight) / 2 + 1;
        int left = x;
        int line = 0;
        for (int i = 0; i < row.parts.size(); i++) {
            Object part = row.parts.elementAt(i);
            if (part instanceof Integer) {
                canvas.drawSprite(((Integer) part).intValue(), x, y + line * height + (height - 16) / 2);
                x += 18;
            } else if (part instanceof Image) {
                canvas.graphics.drawImage((Image) part, x, y + 2, 20);
            } else {
                Object[] text = (Object[]) part;
                ImageCanvas font = SlotStore.getTextFont(((Integer) text[1]).intValue());
                String shown = (String) text[0];
                boolean ends = shown.endsWith("\n");
                shown = ends ? shown.substring(0, shown.length() - 1) : shown;
                x += ((Integer) text[2]).intValue();
                canvas.setFont(font).drawString(shown, x, textY + line * height, 20);
                x += font.measureWidth(shown);
                if (ends) {
                    // a text that ends its line (ItemInfo.render's mail rows): the next piece starts the next line
                    x = left;
                    line++;
                }
            }
        }
        if (row.type == 2) {
            canvas.drawRect(width - 14, y + row.height / 2 - 5, 10, 10);
            if (((Boolean) row.payload).booleanValue()) {
                canvas.fillRect(width - 12, y + row.height / 2 - 3, 7, 7);
            }
        } else if (row.type == 3) {
            canvas.setFont(SlotStore.getTextFont(1)).drawString(row.valueText(), width - 4, textY, 24);
        }
    }

    /** The tab strip (LayoutItem, visible part in slot 1407) in the top 23 pixels. */
    private static final void drawTabs(ImageCanvas canvas, int width) {
        canvas.setPaletteColor(8).fillRect(0, 0, width, 23);
        if (SlotStore.getVector(1407) == null) {
            LayoutItem.layout();
        }
        Vector visible = SlotStore.getVector(1407);
        Vector all = SlotStore.getVector(1408);
        Object current = LayoutItem.currentIndex < all.size() ? all.elementAt(LayoutItem.currentIndex) : null;
        canvas.setFont(SlotStore.getTextFont(1));
        for (int i = 0; i < visible.size(); i++) {
            Object element = visible.elementAt(i);
            if (element instanceof int[]) {
                canvas.drawSprite(((int[]) element)[1], ((int[]) element)[0], 3);
                continue;
            }
            LayoutItem tab = (LayoutItem) element;
            if (tab == current) {
                canvas.setPaletteColor(9).fillRect(tab.x, 0, tab.width, 23);
            }
            canvas.drawSprite(tab.kind, tab.x + 3, 3);
            canvas.setPaletteColor(tab == current ? 5 : 1).drawString(tab.text, tab.x + 22, 4, 20);
        }
    }
}
