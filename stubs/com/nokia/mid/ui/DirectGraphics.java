// Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves: only the
// image drawing that the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage, unlike Nokia's, which also draws polygons.
 */
public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int ROTATE_90 = 90;

    /**
     * manipulation FLIP_HORIZONTAL flips the image horizontally, ROTATE_90 turns it 90 degrees
     * counter-clockwise; any other value draws it unchanged.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
