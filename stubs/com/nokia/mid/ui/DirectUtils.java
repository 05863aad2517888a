// Stand-in for the phone maker's UI extension library (com.nokia.mid.ui), which no registry
// serves: only the call the game makes. The DirectGraphics it returns draws on the given Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Has none of the library's createImage methods.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
