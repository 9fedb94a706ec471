// Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which only Nokia phones
// provide: flipped image drawing, done here with MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the whole image at x, y with the given anchor, mirrored as manipulation asks. Only the
     * two flip bits are supported; other bits are ignored.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        // Only the flip bits are read, whereas Nokia's DirectGraphics also rotates for its
        // ROTATE_90, ROTATE_180 and ROTATE_270 values.
        int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
        if (flips == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        int transform;
        if (flips == FLIP_HORIZONTAL) {
            transform = Sprite.TRANS_MIRROR;
        } else if (flips == FLIP_VERTICAL) {
            // A vertical flip is a horizontal mirror turned by 180 degrees.
            transform = Sprite.TRANS_MIRROR_ROT180;
        } else {
            // Both flips together are a turn by 180 degrees.
            transform = Sprite.TRANS_ROT180;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
