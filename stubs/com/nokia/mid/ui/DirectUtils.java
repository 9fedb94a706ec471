// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which only Nokia phones
// provide: it gives Renderer a DirectGraphics over a plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * Returns a DirectGraphics that draws on g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
