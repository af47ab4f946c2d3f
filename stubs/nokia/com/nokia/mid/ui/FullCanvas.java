// Stand-in for the Nokia UI API's FullCanvas (no registry serves that API): a MIDP Canvas that
// covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
