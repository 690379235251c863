import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartSequenceTest {

    private static final int WHITE = 0xffffff;

    private static int paintedPixel(int x, int y) {
        Image image = Image.createImage(96, 65);
        Phone.game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void logoWithStartClipThenChimeAndPreviewThenLevelOneWithoutAKey() throws Exception {
        Phone.start();
        Phone.waitFor("the logo", () -> Phone.game.state == GameCanvas.STATE_LOGO);
        long logo = System.currentTimeMillis();
        SoundPlayer sounds = new SoundPlayer();
        assertEquals(Collections.singletonList(Phone.clip(sounds.SOUND_START)), Phone.sounds(false));
        // The copyright line is drawn across the middle of a white screen.
        assertNotEquals(WHITE, paintedPixel(48, 31));
        assertEquals(WHITE, paintedPixel(48, 10));

        Phone.waitFor("the level-1 preview", () -> Phone.game.state == GameCanvas.STATE_SPLASH);
        long preview = System.currentTimeMillis();
        assertTrue(preview - logo >= 2900 && preview - logo < 4500);
        assertEquals(Arrays.asList(Phone.clip(sounds.SOUND_START), Phone.clip(sounds.SOUND_CHIME)),
                     Phone.sounds(false));
        assertNotEquals(WHITE, paintedPixel(48, 32));
        assertEquals(WHITE, paintedPixel(2, 2));

        Phone.waitFor("level 1", () -> Phone.game.state == GameCanvas.STATE_PLAY);
        long play = System.currentTimeMillis();
        assertTrue(play - preview >= 3900 && play - preview < 5500);
        Phone.waitFor("PRESS KEY", () -> ((LevelCanvas) Phone.get(Phone.game, "level")).m_state
                                         == LevelCanvas.STATE_READY);
    }
}
