package com.jalvirel.mad;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;


public final class ClippedDraw
{
    public static void drawClippedRegion(Graphics dg, Image img, int x_src, int y_src, int width_src, int height_src, int transform, int x_dest, int y_dest, int anchor)
    {
        // A negative source origin is moved to 0: the width or height loses the part before the
        // image, and the destination moves past it.
        if (x_src < 0)
        {
            width_src += x_src;
            x_dest -= x_src;
            x_src = 0;
        }

        if (y_src < 0)
        {
            height_src += y_src;
            y_dest -= y_src;
            y_src = 0;
        }

        // The region is cut to the image bounds, because drawRegion throws when the source extends
        // past the image.
        if (x_src + width_src  > img.getWidth())
            width_src = img.getWidth() - x_src;

        if (y_src + height_src > img.getHeight())
            height_src = img.getHeight() - y_src;

        dg.drawRegion(img, x_src, y_src, width_src, height_src, transform, x_dest, y_dest, anchor);
    }
}
