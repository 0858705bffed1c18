// Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a MIDP 2 Canvas
// that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Accepts commands, unlike Nokia's, which throws.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
