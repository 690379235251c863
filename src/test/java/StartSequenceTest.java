import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartSequenceTest {

    private static final int WHITE = 0xffffff;

    @Test
    public void logoWithStartClipThenChimeAndPreviewThenLevelOneWithoutAKey() throws Exception {
        Phone.start();
        assertSame(Phone.game, Display.getDisplay(Phone.midlet).getCurrent());
        assertEquals(Arrays.asList(96, 65), Arrays.asList(Phone.game.getWidth(), Phone.game.getHeight()));
        Phone.waitFor("the logo", () -> Phone.game.state == GameCanvas.STATE_LOGO);
        assertNull(Phone.game.errorMessage);
        // Taken when the logo state is first seen, so it can lag the real change by a poll.
        long logo = System.currentTimeMillis();
        // Used only for its clip index constants.
        SoundPlayer sounds = new SoundPlayer();
        // sounds(false) reads lines printed by threads other than this test's, such as the game's.
        Phone.waitFor("the start clip",
            () -> Phone.sounds(false).equals(Collections.singletonList(Phone.clip(sounds.SOUND_START))));
        // The copyright line is drawn across the middle of a white screen.
        Phone.waitFor("the copyright line", () -> Phone.screen(48, 31) != WHITE);
        // Above the line, the screen stays white.
        assertEquals(WHITE, Phone.screen(48, 10));

        Phone.waitFor("the level-1 preview", () -> Phone.game.state == GameCanvas.STATE_SPLASH);
        long preview = System.currentTimeMillis();
        // The preview must follow the logo after 2.9 to 5 seconds.
        assertTrue(preview - logo >= 2900 && preview - logo < 5000);
        Phone.waitFor("the chime", () -> Phone.sounds(false).equals(
            Arrays.asList(Phone.clip(sounds.SOUND_START), Phone.clip(sounds.SOUND_CHIME))));
        Phone.waitFor("the preview image", () -> Phone.screen(48, 32) != WHITE);
        // The corner stays white around the preview image.
        assertEquals(WHITE, Phone.screen(2, 2));

        Phone.waitFor("level 1", () -> Phone.game.state == GameCanvas.STATE_PLAY);
        long play = System.currentTimeMillis();
        // Level 1 starts 3.9 to 6 seconds after the preview, with no key pressed.
        assertTrue(play - preview >= 3900 && play - preview < 6000);
        Phone.waitFor("PRESS KEY", () -> ((LevelCanvas) Phone.get(Phone.game, "level")).m_state
                                         == LevelCanvas.STATE_READY);
    }
}
