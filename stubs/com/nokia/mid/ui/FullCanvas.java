// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a canvas that fills the
// whole screen, so the soft keys reach keyPressed as key codes -6 and -7 instead of commands.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
