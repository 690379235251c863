import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

    @Test
    public void escapePutsItsGameCanvasOnTheDisplayAndLeavesBootForTheLogo() {
        Phone.start();
        assertSame(Phone.game, Display.getDisplay(Phone.midlet).getCurrent());
        Phone.waitFor("the game to leave STATE_BOOT", () -> Phone.game.state != GameCanvas.STATE_BOOT);
        assertNotEquals(GameCanvas.STATE_ERROR, Phone.game.state);
        assertNull(Phone.game.errorMessage);
        Phone.waitFor("the logo", () -> Phone.game.state == GameCanvas.STATE_LOGO);
        assertEquals(96, Phone.game.getWidth());
        assertEquals(65, Phone.game.getHeight());
    }
}
