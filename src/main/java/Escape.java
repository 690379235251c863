import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// The main midlet class.
public class Escape extends MIDlet implements CommandListener
  {
  // The main game canvas.
  GameCanvas m_game;

  // Create a new instance of Escape and set up
  // the error handling. 
  public Escape()
    {
    // Wrap the game class in some exception handling.
    try
      {
      // Create the game specific canvas.
      m_game = new GameCanvas();
      // CommandListener is an interface which components
      // implement in order to handle commands. All commands
      // come from our game canvas, so the midlet listens to it.
      m_game.setCommandListener(this);
      }
    // If there were any exceptions, display the error.
    catch(Exception x) { showError(x.toString()); }
    }

  // Required pause handler - as we don't support
  // it, do nothing.
  public void pauseApp()
    {
    }

  // Exit handler.
  public void destroyApp(boolean unconditional)
    {
    // Clean up the game.
    m_game = null;
    // Clear the screen.
    Display.getDisplay(this).setCurrent(null);
    }

  // Start handler.
  public void startApp() throws MIDletStateChangeException
    {
    // Without a game the constructor's error form stays on screen.
    if (m_game == null)
      return;
    // Make the game the active canvas.
    Display.getDisplay(this).setCurrent(m_game);
    // An Error from starting the game thread ends the midlet after its message is shown; any other
    // exception only shows the message.
    try
      {
      // Start our game thread.
      new Thread(m_game).start();
      }
    catch(Error e)
      {
      // Display the error.
      showError(e.toString());
      // Clean up.
      destroyApp(false);
      // destroyApp runs first because notifyDestroyed tells the container the cleanup is already
      // done, and the container will not call destroyApp for it.
      notifyDestroyed();
      }
    // Display any other errors.
    catch(Exception x) { showError(x.toString()); }
    }

  /**
   * Commands from any other screen, such as the error form, are ignored. Only two game states
   * react to select: one shows the recorded error, the other exits.
   */
  public void commandAction(Command c, Displayable s)
    {
    // Only the select command from the game is handled.
    if (s == m_game && c == List.SELECT_COMMAND)
      {
      // Display the error message the game has recorded, if any.
      if (m_game.state == GameCanvas.STATE_ERROR && m_game.errorMessage != null)
        showError(m_game.errorMessage);
      else if (m_game.state == GameCanvas.STATE_QUIT)
        {
        // Close the game when we exit.
        destroyApp(true);
        // Notify the MIDlet container.
        notifyDestroyed();
        }
      }
    }

  // Shows an error message on screen and logs it.
  private void showError(String message)
    {
    // Build a form holding the error.
    Form form = new Form("Error");
    // The form replaces the game canvas as the current screen, so the game stays hidden until
    // another screen is set.
    form.append(message);
    // Show it.
    Display.getDisplay(this).setCurrent(form);
    // Log it to the console.
    System.err.println("Error: " + message);
    }
  }
