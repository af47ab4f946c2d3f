// Stand-in for the Nokia UI API's DirectUtils (no registry serves that API): wraps a MIDP
// Graphics so that DirectGraphics draws through it, mirroring left to right for FLIP_HORIZONTAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                if ((manipulation & FLIP_HORIZONTAL) != 0)
                {
                    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
                }
                else
                {
                    g.drawImage(img, x, y, anchor);
                }
            }
        };
    }
}
