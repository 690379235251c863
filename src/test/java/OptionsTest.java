/*
 * Goes from level 1 through the pause menu into the options, switches the sound off, and returns
 * to play with the game's player muted. Then it checks that a new GameCanvas reads the flag back
 * from SaveData's store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void otherOpensTheOptionsWhereFireSwitchesSoundWhichIsSavedAndReadAtTheNextStart() {
        Phone.startLevelOne();
        // Saved so that the options list shows 23 as the hi score.
        SaveData.updateHiScore(23);
        MenuScreen menu = Phone.openMenu(-7);
        // Two DOWNs and FIRE from CONTINUE open OTHER, the options.
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals(MenuScreen.STATE_OPTIONS_MENU, menu.state);
        assertEquals("BACK SOUND ON HSCORE 23", label(menu));
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        assertEquals("BACK SOUND OFF HSCORE 23", label(menu));
        // UP from SOUND to BACK, then FIRE, goes back to the pause menu with CONTINUE selected.
        Phone.press(Canvas.UP);
        Phone.press(Canvas.FIRE);
        assertEquals(MenuScreen.STATE_PAUSE_MENU, menu.state);
        assertEquals(MenuScreen.ITEM_CONTINUE, menu.selectedItem);
        Phone.press(Canvas.FIRE);
        assertEquals(GameCanvas.STATE_PLAY, Phone.game.state);
        assertFalse(((SoundPlayer) Phone.get(Phone.game, "sounds")).isSoundEnabled());

        // The next start reads the flag back from the record store.
        Phone.set(SaveData.class, "loaded", false);
        Phone.set(SaveData.class, "soundOn", true);
        GameCanvas next = new GameCanvas();
        assertFalse(((SoundPlayer) Phone.get(next, "sounds")).isSoundEnabled());
    }

    private static String label(MenuScreen menu) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < menu.optionLabels.length; i++) {
            // Joins the label for each option's current value.
            text.append(i == 0 ? "" : " ").append(menu.optionLabels[i][menu.optionValues[i]]);
        }
        return text.toString();
    }
}
