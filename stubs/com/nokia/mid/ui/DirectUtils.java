// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: it hands out a
// DirectGraphics that draws through MIDP 2's Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation)
            {
                // Combined flags draw unrotated here, whereas Nokia applies them together.
                int transform = manipulation == DirectGraphics.FLIP_HORIZONTAL ? Sprite.TRANS_MIRROR
                        : manipulation == DirectGraphics.ROTATE_90 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
