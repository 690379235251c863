/*
 * Runs the real game and works its pause menu from level 1: CONTINUE, RESTART and EXIT. The test
 * watches the emulator's screen pixels and the game's private state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseMenuTest {

    private static void press(int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(gameAction);
        }
    }

    @Test
    public void eitherSoftKeyOpensTheMenuWhichContinuesRestartsAndExits() {
        Phone.startLevelOne();
        LevelCanvas level = (LevelCanvas) Phone.get(Phone.game, "level");
        Phone.waitFor("level 1 drawn", () -> Phone.screen(8, 14) != 0xffffff);
        // The colour of the first dark pixel at (8, 14), compared against later to tell level from
        // menu.
        int candy = Phone.screen(8, 14);
        MenuScreen menu = Phone.openMenu(-6);
        // The menu box covers the level; the cursor blinks on CONTINUE.
        Phone.waitFor("the menu box", () -> Phone.screen(62, 32) != candy);
        // Waiting for the cursor to hide and then show again proves that it blinks.
        Phone.waitFor("the cursor hidden", () -> !(Boolean) Phone.get(menu, "cursorVisible"));
        Phone.waitFor("the cursor shown", () -> (Boolean) Phone.get(menu, "cursorVisible"));
        press(Canvas.UP, 1);
        assertEquals(MenuScreen.ITEM_CONTINUE, menu.selectedItem);
        // Four DOWNs stop at EXIT, and three UPs bring the selection back to CONTINUE, so EXIT is
        // three below it.
        press(Canvas.DOWN, 4);
        assertEquals(MenuScreen.ITEM_EXIT, menu.selectedItem);
        press(Canvas.UP, 3);
        press(Canvas.FIRE, 1);
        // CONTINUE: back to play, with the level drawn again where the box was.
        assertEquals(GameCanvas.STATE_PLAY, Phone.game.state);
        Phone.waitFor("the level drawn again", () -> Phone.screen(62, 32) == candy);

        // Score and lives are changed so the RESTART below can be seen resetting them to 0 and 3.
        level.m_score = 7;
        Phone.set(level, "m_lives", 1);
        Phone.openMenu(-7);
        // One DOWN from CONTINUE selects RESTART.
        press(Canvas.DOWN, 1);
        press(Canvas.FIRE, 1);
        assertEquals(GameCanvas.STATE_PLAY, Phone.game.state);
        Phone.waitFor("level 1 again", () -> level.m_state == LevelCanvas.STATE_READY
                                             && Phone.getInt(level, "m_lives") == 3);
        assertEquals(0, level.m_score);

        Phone.openMenu(-6);
        // Three DOWNs select EXIT. Quitting clears the MIDlet's m_game and leaves the emulator
        // with no context for the MIDlet.
        press(Canvas.DOWN, 3);
        press(Canvas.FIRE, 1);
        assertEquals(GameCanvas.STATE_QUIT, Phone.game.state);
        assertNull(Phone.midlet.m_game);
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
