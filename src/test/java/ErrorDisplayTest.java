/*
 * Checks that an exception thrown inside the running game loop replaces the game canvas with an
 * error form, and that the form shows the message the game records in errorMessage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ErrorDisplayTest {

    @Test
    public void anExceptionInTheGameLoopShowsAnErrorForm() {
        Phone.start();
        // The start clip, played once the logo has shown for half a second, now fails.
        ((SoundPlayer) Phone.get(Phone.game, "sounds")).player = null;
        Phone.waitFor("the error form", () -> Display.getDisplay(Phone.midlet).getCurrent() instanceof Form);
        Form form = (Form) Display.getDisplay(Phone.midlet).getCurrent();
        assertEquals("Error", form.getTitle());
        assertEquals(GameCanvas.STATE_ERROR, Phone.game.state);
        // The form's first item holds the text, which must match errorMessage and begin with the
        // exception's class name.
        String message = ((StringItem) form.get(0)).getText();
        assertEquals(Phone.game.errorMessage, message);
        assertTrue(message.startsWith("java.lang.NullPointerException"));
    }
}
