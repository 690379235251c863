// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Only the 1-bit format
// is handled: 8 pixels a byte, high bit first; offset and scanlength count pixels. A set pixel
// bit is black and a clear one white; a set mask bit draws the pixel, a clear one leaves the
// screen as it was.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    public static final int TYPE_BYTE_1_GRAY = 1;

    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xffffff;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    private static boolean bit(byte[] data, int index) {
        return (data[index >> 3] & (0x80 >> (index & 7))) != 0;
    }

    public void drawPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        int color = g.getColor();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = offset + row * scanlength + col;
                if (mask == null || bit(mask, index)) {
                    g.setColor(bit(pixels, index) ? BLACK : WHITE);
                    g.fillRect(x + col, y + row, 1, 1);
                }
            }
        }
        g.setColor(color);
    }

    /** Reads back the image this Graphics draws on: the bit of each dark pixel is set. */
    public void getPixels(byte[] pixels, byte[] mask, int offset, int scanlength, int x, int y,
                          int width, int height, int format) {
        Image image = ((DisplayGraphics) g).getImage();
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int index = offset + row * scanlength + col;
                int rgb = argb[row * width + col];
                int luminance = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
                if (luminance < 128) {
                    pixels[index >> 3] |= (byte) (0x80 >> (index & 7));
                } else {
                    pixels[index >> 3] &= (byte) ~(0x80 >> (index & 7));
                }
            }
        }
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawImage(img, x, y, anchor);
    }
}
