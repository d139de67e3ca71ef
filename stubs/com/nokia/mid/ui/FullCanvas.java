// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no registry serves: a plain
// MIDP 2.0 Canvas that turns on full screen mode, the only part of it this game relies on.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
