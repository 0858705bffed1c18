// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// image drawing that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    /**
     * manipulation 8192 flips the image horizontally, 90 turns it 90 degrees counter-clockwise;
     * any other value draws it unchanged.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
