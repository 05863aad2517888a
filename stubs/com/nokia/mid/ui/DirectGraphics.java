// Stand-in for the phone maker's DirectGraphics (com.nokia.mid.ui), which no registry serves:
// the two triangle calls the game makes, drawn for real on the wrapped Graphics in the given
// colour (0xAARRGGBB; MIDP Graphics has no alpha, so only the RGB part is used).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Unlike the library, where DirectGraphics is an interface, this is a concrete class wrapping one
 * Graphics.
 */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }

    public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int old = g.getColor();
        g.setColor(argbColor & 0xFFFFFF);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
        g.setColor(old);
    }
}
