/*
 * Stand-in for a phone vendor's full-screen canvas API, which the MicroEmulator host does not
 * have. It is a plain MIDP Canvas; the program only repaints it and draws on it.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
