import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/******************************************************************************
 * sprites
 */
public class Sprites {

    /**
     * Explosion sheet as 1-bit rows of width pixels, 8 pixels per byte; drawFrame passes it as
     * both pixels and mask.
     */
    private byte[] explosionPixels; // explosion frames
    private int width;
    private int frameCount;
    private int[] frameX;
    private int[] frameY;
    private int[] frameSizes;
    private byte[] exitPixels; // exit frames - hardcoded columns 0,8
    private byte[] exitMask;
    private int exitWidth;
    private int exitFrames;
    /**
     * The frame index picks a start column; frames are 8 pixels apart and drawn 8x6, so only
     * frames 0 and 1 are valid.
     */
    private int[] exitFrameX = {0, 8};
    
    /**
     * draw frame
     * @param dg
     * @param x
     * @param y
     * @param frame
     */
    public void drawFrame(DirectGraphics dg, int x, int y, int frame) {

        // Out-of-range frames draw nothing.
        if (frame >= 0 && frame < frameCount) {
            // First centered screen coordinates for the sprite
            x -= (frameSizes[frame] - 6) / 2;
            // Frames are centered on a 6-pixel cell: an 18-pixel frame moves up and left by (18 -
            // 6) / 2 = 6, and a 6-pixel frame stays put.
            y -= (frameSizes[frame] - 6) / 2;

            // The start offset is frameX + frameY * width, so frame 2 starts 16 rows down in
            // column 0.
            dg.drawPixels(explosionPixels, explosionPixels,
                    frameX[frame] + frameY[frame] * width,
                    width, x, y,
                    frameSizes[frame], frameSizes[frame],
                    0, DirectGraphics.TYPE_BYTE_1_GRAY);
        } else {
            // otherwise just dump it (DEBUG)
            System.out.println("Invalid frame " + frame);
        }
    }

    /**
     * draw exit frame
     * @param dg
     * @param x
     * @param y
     * @param frame
     */
    public final void drawExitFrame(DirectGraphics dg, int x, int y, int frame) {
        // Draw with transparency mask (exitMask) and picture (exitPixels)
        dg.drawPixels(exitPixels, exitMask,
                exitFrameX[frame], exitWidth,
                x, y,
                8, 6,
                0, DirectGraphics.TYPE_BYTE_1_GRAY);
    }

    /**
     * loads explosion and exit sprite frames
     */
    public Sprites() {
        // frame sizes, positions etc. are hardcoded
        frameX = new int[6];
        frameY = new int[6];
        // Sheet layout: frames 0-2 are 6x6 in column 0 at rows 0, 8 and 16; frames 3-5 are 18x18
        // on row 0 at x 8, 32 and 56.
        frameX[3] = 1 * 8;
        frameX[4] = 4 * 8;
        frameX[5] = 7 * 8;
        frameY[1] = 1 * 8;
        frameY[2] = 2 * 8;
        frameSizes = new int[6];
        frameSizes[0] = 6;
        frameSizes[1] = 6;
        frameSizes[2] = 6;
        frameSizes[3] = 18;
        frameSizes[4] = 18;
        frameSizes[5] = 18;

        try {
            Image img = Image.createImage("/expl.png");

            // Hard-coded for 6 frames at the moment
            width = 8 * (img.getWidth()/8);

            // 1 bit per pixel: one byte holds 8 pixels of a row
            explosionPixels = new byte[(img.getWidth()/8) * img.getHeight()];

            frameCount = 6;

            // The image is copied into a mutable image so getPixels can read it back; width is
            // rounded down to a multiple of 8 so each row fills whole bytes, e.g. 75 pixels gives
            // 72.
            Image t = Image.createImage(width, img.getHeight());
            Graphics tg = t.getGraphics();
            DirectGraphics tdg = DirectUtils.getDirectGraphics(tg);
            tg.drawImage(img, 0, 0, Graphics.TOP|Graphics.LEFT);
            tdg.getPixels(explosionPixels, null, 0, width, 0, 0,
                    width, img.getHeight(),
                    DirectGraphics.TYPE_BYTE_1_GRAY);

            Image img2 = Image.createImage("/exit.png");

            exitWidth = 8 * (img2.getWidth()/8);

            // 1 bit per pixel: one byte holds 8 pixels of a row
            exitPixels = new byte[(img2.getWidth()/8) * img2.getHeight()];

            exitMask = new byte[(img2.getWidth()/8) * img2.getHeight()];    // must be same size as the other byte array

            exitFrames = 2;

            Image t2 = Image.createImage(exitWidth, img2.getHeight());
            Graphics t2g = t2.getGraphics();
            DirectGraphics t2dg = DirectUtils.getDirectGraphics(t2g);

            t2g.drawImage(img2, 0, 0, Graphics.TOP|Graphics.LEFT);

            t2dg.getPixels(exitPixels, null, 0, exitWidth, 0, 0,
                    exitWidth, img2.getHeight(),
                    DirectGraphics.TYPE_BYTE_1_GRAY);


            // Then create image mask for transparency
            //

            t2g.setColor(0xFFFFFF);
            // The same image is repainted for the mask: white everywhere, then black 6x6 squares
            // at x 0 and x 8, one per exit frame.
            t2g.fillRect(0, 0, img2.getWidth(), img2.getHeight());
            t2g.setColor(0);

            // These coordinates are hardcoded
            t2g.fillRect(0, 0, 6, 6);
            t2g.fillRect(8, 0, 6, 6);

            t2dg.getPixels(exitMask, null, 0, exitWidth, 0, 0,
                    exitWidth, img2.getHeight(),
                    DirectGraphics.TYPE_BYTE_1_GRAY);

        } catch (IOException ex) {
            // If expl.png is missing, frameCount stays 0 and drawFrame draws nothing.
            System.out.println("missing image");
        }

    }

    public final int getFrameCount() {
        return frameCount;
    }
}
