/*
 * Draws one equal-sized tile of an image as an animation frame. setTiles cuts the image into tiles
 * numbered left to right, then top to bottom. frameOrder maps the current frame position to a tile
 * number, and nextFrame or previousFrame move that position with wrap-around. paintAt clips to a
 * tile-sized window at the target point and shifts the whole image so the chosen tile lands in it,
 * optionally mirrored or rotated through Nokia's DirectGraphics. Afterwards it widens the clip to
 * the 176 by 208 screen.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSprite
{
    /**
     * Only TRANS_NONE, TRANS_MIRROR and TRANS_ROT90 change how paintAt draws; any other value
     * draws the tile the same way as TRANS_NONE.
     */
    public static final int TRANS_NONE = 0;
    public static final int TRANS_ROT90 = 5;
    public static final int TRANS_ROT180 = 3;
    public static final int TRANS_ROT270 = 6;
    public static final int TRANS_MIRROR = 2;
    public static final int TRANS_MIRROR_ROT90 = 7;
    public static final int TRANS_MIRROR_ROT180 = 1;
    public static final int TRANS_MIRROR_ROT270 = 4;
    protected Image image;
    protected int tileWidth;
    protected int tileHeight;
    protected int offsetX;
    protected int offsetY;
    protected boolean visible;
    protected int frame;
    /**
     * Frame position i shows tile frameOrder[i]; frame indexes this array, not the image.
     */
    protected int frameOrder[];
    protected int transform;

    public TileSprite(Image source, int width, int height)
    {
        offsetX = 0;
        offsetY = 0;
        visible = true;
        transform = 0;
        setTiles(source, width, height);
    }

    /**
     * Width and height must divide the image size exactly. An 80 by 16 image with 10 by 16 tiles
     * gives 8 tiles and the order 0 to 7, and frame returns to 0.
     */
    public void setTiles(Image source, int width, int height)
    {
        if(source == null)
            throw new NullPointerException();
        if(width < 1 || height < 1)
            throw new IllegalArgumentException();
        int imageWidth = source.getWidth();
        int imageHeight = source.getHeight();
        if(imageWidth % width != 0 || imageHeight % height != 0)
        {
            throw new IllegalArgumentException();
        } else
        {
            image = source;
            tileWidth = width;
            tileHeight = height;
            frameOrder = new int[imageWidth / width * (imageHeight / height)];
            for(int index = 0; index < frameOrder.length; index++)
                frameOrder[index] = index;

            frame = 0;
            return;
        }
    }

    public final int getTileWidth()
    {
        return tileWidth;
    }

    public final int getTileHeight()
    {
        return tileHeight;
    }

    public final int getOffsetX()
    {
        return offsetX;
    }

    public final int getOffsetY()
    {
        return offsetY;
    }

    public final void setOffsetX(int x)
    {
        offsetX = x;
    }

    public final void setOffsetY(int y)
    {
        offsetY = y;
    }

    public final int getFrame()
    {
        return frame;
    }

    public final int getFrameCount()
    {
        return frameOrder.length;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setVisible(boolean flag)
    {
        visible = flag;
    }

    public final void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    public final void moveBy(int dx, int dy)
    {
        offsetX += dx;
        offsetY += dy;
    }

    public final void setFrame(int index)
    {
        if(index < 0 || index >= frameOrder.length)
        {
            throw new IndexOutOfBoundsException();
        } else
        {
            frame = index;
            return;
        }
    }

    public final void nextFrame()
    {
        // With the order {6, 7}, frame runs 0, 1, 0, so tiles 6 and 7 alternate.
        frame = (frame + 1) % frameOrder.length;
    }

    public final void previousFrame()
    {
        if(frame == 0)
            frame = frameOrder.length - 1;
        else
            frame--;
    }

    public final void setFrameOrder(int order[])
    {
        // Total tile count of the image, the same value setTiles computes, used to check every
        // entry of the new order.
        int count = (image.getWidth() * image.getHeight()) / tileWidth / tileHeight;
        if(order == null)
        {
            frame = 0;
            frameOrder = new int[count];
            for(int index = 0; index < count; index++)
                frameOrder[index] = index;

        } else
        {
            if(order.length < 1)
                throw new IllegalArgumentException();
            for(int index = 0; index < order.length; index++)
                if(order[index] < 0 || order[index] >= count)
                    throw new ArrayIndexOutOfBoundsException();

            // The caller's array is stored as given, and frame then restarts at 0.
            frameOrder = order;
        }
        frame = 0;
    }

    public final void setTransform(int value)
    {
        transform = value;
    }

    public final void paintAt(Graphics g, int x, int y, int anchor)
    {
        if(g == null)
            throw new NullPointerException();
        if(visible)
        {
            // The modulo keeps the position inside the order array.
            int tile = frameOrder != null ? frameOrder[frame % frameOrder.length] : 0;
            int columns = image.getWidth() / tileWidth;
            // For 8 columns, tile 6 and 10-pixel tiles, the image is drawn at x - 60, so tile 6
            // sits under the clip window at x.
            int drawX = x - tileWidth * (tile % columns);
            int drawY = y - tileHeight * (tile / columns);
            g.setClip(x, y, tileWidth, tileHeight);
            if(transform == TRANS_NONE)
            {
                g.drawImage(image, drawX, drawY, anchor);
            } else
            {
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                switch(transform)
                {
                case TRANS_MIRROR:
                    // Flipping reverses the column order, so tile column c appears at columns - 1
                    // - c; tile 6 of 8 columns is drawn at x - 10.
                    drawX = x - tileWidth * ((columns - 1) - tile % columns);
                    dg.drawImage(image, drawX, drawY, anchor, DirectGraphics.FLIP_HORIZONTAL);
                    break;

                case TRANS_ROT90:
                    // DirectGraphics.ROTATE_90 turns counter-clockwise: row r becomes column r,
                    // and column c becomes row columns - 1 - c. Rotation swaps the roles of tile
                    // width and height in the offsets.
                    drawX = x - tileHeight * (tile / columns);
                    drawY = y - tileWidth * ((columns - 1) - tile % columns);
                    dg.drawImage(image, drawX, drawY, anchor, DirectGraphics.ROTATE_90);
                    break;

                default:
                	g.drawImage(image, drawX, drawY, anchor);
                }
            }
            // The clip is reset to the full 176 by 208 screen, not to the clip that was set before
            // the call.
            g.setClip(0, 0, 176, 208);
        }
    }

    public final void paint(Graphics g)
    {
        // Draws at the stored offset using the TOP | LEFT anchor.
        paintAt(g, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
