/*
 * Calls MenuScreen's handleKey and update directly, without the game loop, to test its keys,
 * option bounds and cursor blink. Also checks that TinyFont gives no width to characters that have
 * no glyph, and can draw them. Phone.start runs first so that the emulator's display is ready for
 * images and graphics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuScreenTest {

    private static void keys(MenuScreen menu, int... gameActions) {
        for (int action : gameActions) {
            menu.handleKey(action);
        }
    }

    private static boolean cursorAfter(MenuScreen menu, int updates) {
        // Runs the given number of updates, then reads the private cursorVisible flag.
        for (int i = 0; i < updates; i++) {
            menu.update();
        }
        return (Boolean) Phone.get(menu, "cursorVisible");
    }

    @Test
    public void keysWaitForTheFirstUpdateAndTheOptionsStopAtTheirEnds() {
        Phone.start();
        MenuScreen menu = new MenuScreen(96, 65);
        menu.setSoundOn(true);
        // Keys before the first update leave the menu idle.
        keys(menu, Canvas.DOWN, Canvas.FIRE);
        assertEquals(MenuScreen.STATE_IDLE, menu.state);
        menu.update();
        // DOWN, DOWN, FIRE opens the options; UP on the first option, BACK, does not move.
        keys(menu, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.UP);
        assertEquals(MenuScreen.STATE_OPTIONS_MENU, menu.state);
        assertEquals(MenuScreen.OPTION_BACK, menu.optionSelected);
        // Two DOWNs from BACK stop at SOUND, and two FIREs switch the sound off and on again.
        keys(menu, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.FIRE);
        assertEquals(MenuScreen.OPTION_SOUND, menu.optionSelected);
        assertTrue(menu.isSoundOn());
        assertFalse(menu.isFinished());
    }

    @Test
    public void labelsSkipCharactersThatHaveNoGlyph() {
        Phone.start();
        String text = "OTHER\t1\n";
        // The tab and the newline add no width.
        assertEquals(TinyFont.getStringWidth("OTHER1"), TinyFont.getStringWidth(text));
        TinyFont.drawString(DirectUtils.getDirectGraphics(Image.createImage(96, 65).getGraphics()), text, 0, 20);
    }

    @Test
    public void theCursorBlinksEveryTenUpdatesAndShowsAtOnceWhenMoved() {
        Phone.start();
        MenuScreen menu = new MenuScreen(96, 65);
        // Counting from construction, the cursor shows through update 10, hides from 11 to 20,
        // shows again at 21 and hides at 31.
        assertTrue(cursorAfter(menu, 1));
        assertTrue(cursorAfter(menu, 9));
        assertFalse(cursorAfter(menu, 1));
        assertFalse(cursorAfter(menu, 9));
        assertTrue(cursorAfter(menu, 1));
        assertFalse(cursorAfter(menu, 10));
        keys(menu, Canvas.DOWN);
        // A move shows the cursor at once, without an update.
        assertTrue(cursorAfter(menu, 0));
    }
}
