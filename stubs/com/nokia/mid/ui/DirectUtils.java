// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, not the real thing:
// its DirectGraphics draws through MIDP 2.0 Graphics.drawRegion with a Sprite.TRANS_* transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    /**
     * MIDP transform for a clockwise rotation of 0, 90, 180 or 270 degrees: row 0 without a mirror,
     * row 1 with a mirror (left-right) applied first.
     */
    private static final int[][] TRANSFORMS = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 }
    };

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    /** Maps a Nokia manipulation (flips first, then a counter-clockwise rotation) to a Sprite.TRANS_* value. */
    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int ccw = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        // A vertical flip is a mirror followed by a 180 degree turn.
        int cw = (360 - ccw % 360) % 360 + (flipV ? 180 : 0);
        return TRANSFORMS[flipH != flipV ? 1 : 0][(cw / 90) % 4];
    }

    private static class Impl implements DirectGraphics {
        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
        }
    }
}
