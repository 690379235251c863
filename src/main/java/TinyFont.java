/*
 * Draws text in a small bitmap font through Nokia DirectGraphics. A static initializer loads a
 * glyph sheet and its mask into packed 1-bit gray arrays that share one padded row stride.
 * charIndex maps each character to a rectangle in glyphs. getStringWidth and drawString walk a
 * string with the same advance rules, so the measured width matches the drawn one.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TinyFont {
    private final static int MODE_NONE = 0;
    private final static int MODE_ONE = 1;
    private final static int MODE_TWO = 2;
    private final static int MODE_THREE = 3;
    /**
     * Subtracted from a character code to index charIndex, so index 0 is '!' and a space is
     * handled separately before lookup.
     */
    private final static int CHAR_OFFSET = 33;
    
    /**
     * Entries of -1 are characters with no glyph; they are skipped without advancing and without a
     * message.
     */
    private static int[] charIndex = { 
        -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, 39, 0, -1, 
        1, 2, -1, 3, 4, 5,
        6, 7, 8, 9, 10, 11,
        12, 42, -1, 41, -1, 40,
        -1, -1, 13, 14, 15, 16, 
        17, 18, 19, 20, 21, 22,
        23, 24, 25, 26, 27, 28,
        29, 30, 31, 32, 33, 34,
        35, 36, 37, 38
    }; 
    /**
     * Each row is {x, y, width, height} of one glyph in the sheet, in pixels.
     */
    private static int[][] glyphs = {
        {8, 19, 5, 5},
        {0, 20, 5, 4},
        {16, 21, 3, 3},
        {32, 10, 6, 8},
        {0, 1, 5, 8},
        {8, 1, 6, 8},
        {16, 1, 6, 8},
        {24, 1, 6, 8},
        {32, 1, 6, 8},
        {0, 10, 6, 8},
        {8, 10, 6, 8},
        {16, 10, 6, 8},
        {24, 10, 6, 8},
        {0, 25, 6, 7},
        {8, 25, 6, 7},
        {16, 25, 6, 7},
        {24, 25, 6, 7},
        {32, 25, 6, 7},
        {0, 33, 6, 7},
        {8, 33, 6, 7},
        {16, 33, 6, 7},
        {24, 33, 5, 7},
        {32, 33, 5, 7},
        {0, 41, 6, 7},
        {8, 41, 5, 7},
        {16, 41, 7, 7},
        {24, 41, 6, 7},
        {32, 41, 6, 7},
        {0, 49, 6, 7},
        {8, 49, 7, 7},
        {16, 49, 6, 7},
        {24, 49, 6, 7},
        {32, 49, 5, 7},
        {0, 57, 6, 7},
        {8, 57, 6, 7},
        {16, 57, 7, 7},
        {24, 57, 6, 7},
        {32, 57, 6, 7},
        {40, 57, 7, 7},
        {40, 1, 8, 8},
        {40, 33, 7, 7},
        {40, 25, 7, 7},
        {40, 12, 3, 6},    
    };
    
    
    private static byte[] glyphPixels;
    private static byte[] maskPixels;
	/**
	 * Row length in pixels shared by both pixel arrays, always a multiple of 8, so each row packs
	 * into stride/8 bytes.
	 */
	private static int stride;
  
    public TinyFont() {}
        
    static {
        try {
            // If loading fails, the exception is only printed and the pixel arrays stay null.
            Image image = Image.createImage("/tinyFont.png");
            // row width in pixels, rounded up to a whole number of bytes
            if (image.getWidth()%8 == 0)
                stride = image.getWidth();
            else
                stride = (image.getWidth()/8 + 1)*8;
            // The image is redrawn onto a stride-wide image so getPixels can read whole bytes per
            // row; for example, width 45 becomes 48.
            Image newImage = Image.createImage(stride, image.getHeight());
            Graphics g = newImage.getGraphics();
			DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            glyphPixels = new byte[stride / 8 * image.getHeight()];
            dg.getPixels(glyphPixels, null, 0, stride,  0,  0, 
                         stride, image.getHeight(), DirectGraphics.TYPE_BYTE_1_GRAY);
            // The mask is drawn onto the same image and read back with the same stride, so glyph
            // and mask offsets line up.
            image = Image.createImage("/tinyMask.png");
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            maskPixels = new byte[stride / 8 * image.getHeight()];
            dg.getPixels(maskPixels, null, 0, stride,  0,  0, 
                         stride, image.getHeight(), DirectGraphics.TYPE_BYTE_1_GRAY);
        } catch (IOException e) {
            System.out.println("missing image");
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
    
    public static int getLineHeight() {
        return 8;
    }
   
    /**
     * Returns 1 for an empty string; for two glyphs of width 6 it gives 5 + 5 + 1 = 11.
     */
    public static int getStringWidth(String s) {
        int w = 0;
        for (int c = 0; c < s.length(); c++) {
            if (s.charAt(c) == ' ') {
                w += 4;
            } else {
                int t = s.charAt(c) - CHAR_OFFSET;
                // Characters outside the table are reported and add no width.
                if (t < 0 || t >= charIndex.length) {
                    System.out.println("Illegal character "+s.charAt(c));
                } else {
                    t = charIndex[t];
                    if (t < glyphs.length && t != -1) {
                        // Each glyph advances one less than its width, so neighbouring glyphs
                        // share a column; the final +1 restores the last one.
                        w += glyphs[t][2] - 1;
                    }
                }
            }
        }
        return w + 1;
    }
    
    /**
     * y is the line below the glyphs: each glyph's top is y - height - 1, so shorter glyphs sit on
     * the same baseline.
     */
    public static void drawString(DirectGraphics g, String s, int x, int y) {
        int t;
        for (int c = 0; c < s.length(); c++) {
            if (s.charAt(c) == ' ') {
                x += 4;
            } else {
                t = s.charAt(c) - CHAR_OFFSET;
                if (t < 0 || t >= charIndex.length) {
                    System.out.println("Illegal character"+s.charAt(c));
                } else {
                    t = charIndex[t];
                    if (t < glyphs.length && t != -1) {
                        // The offset is in pixels within the packed sheet, and a fixed
                        // 8-pixel-wide block is copied, with the mask limiting what shows.
                        g.drawPixels(glyphPixels, maskPixels, 
                                     glyphs[t][1]*stride+glyphs[t][0],
                                     stride, x, y-glyphs[t][3]-1, 8, 
                                     glyphs[t][3],
                                     0,
                                     DirectGraphics.TYPE_BYTE_1_GRAY);
                        x += glyphs[t][2] - 1;
                    }
                }
            }
        }
     }
        
    
}
