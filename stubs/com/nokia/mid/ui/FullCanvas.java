// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, not the real thing:
// a plain MIDP 2.0 Canvas switched to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
