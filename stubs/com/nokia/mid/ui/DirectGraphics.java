// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, not the real thing:
// only the image flip/rotate constants and drawImage, which the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;
    /** Rotations are counter-clockwise; a flip is applied before the rotation. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
