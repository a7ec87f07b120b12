package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

/** The MIDlet the host loads: it starts the engine once and runs its save-and-stop branch on exit. */
public class Midlet extends MIDlet {
    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        probe.setFullScreenMode(true);
        new GameEngine(this, probe.getWidth(), probe.getHeight(), Runtime.getRuntime().totalMemory());
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        new GameEngine(null, 0, 0, 0L);
        notifyDestroyed();
    }
}
