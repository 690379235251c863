import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/******************************************************************************
 * this class controls the 'top level' of windowing system of the canvas, the
 * switch between splash, menu, playing, etc
 *
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Written by both run() and keyPressed(); holds one of the STATE_ constants below, and only
     * STATE_QUIT ends the run loop.
     */
    public int state; //gamestate
    public static final int STATE_BOOT = 0; //initial state
    public static final int STATE_LOGO = 1; //logo; no key control
    public static final int STATE_SPLASH = 2; // (level 1 preview)
    public static final int STATE_PLAY = 3; //playing
    public static final int STATE_MENU = 4; //key menu controlled
    public static final int STATE_QUIT = 5; //signal run loop to exit
    public static final int STATE_LOGO_FADE = 6; //logo shown before the start sound
    public static final int STATE_ENDING = 7; //game completed or over
    public static final int STATE_ERROR = 11; //exception trap
    public String errorMessage = null; //exception msg
    private static final int WHITE = 0xffffff; //color white
    private static final int BLACK = 0; //black

    private final static int FRAME_MS = 30; //gametick time step
    private final static int SHORT_DELAY_MS = 500; //state transition delay
    private final static int SPLASH_MS = 3000; //logo splash delay
    private final static int TITLE_MS = 4000; //level 1 preview delay
    private final static int BOX_X = 12; //menu back box outline
    private final static int BOX_Y = 8; //menu back box outline
    private final static int BOX_WIDTH = 72; //menu back box outline
    private final static int BOX_HEIGHT = 48; //outline
    private int startState; //pause menu remembers which state to return to
    private MenuScreen gameMenu; //dual pause menu and options menu
    private CommandListener commandListener = null; //menu / canvas link
    private Image title; //level 1 preview
    private LevelCanvas level; //instance of the level
    private SoundPlayer sounds;
    private int screenWidth, screenHeight;
    private long stateStartTime; //set and reset to transition between states

    /**************************************************************************
     * constructor
     */
    public GameCanvas() {
        // Nothing is painted in this state; the first pass of run() moves on to STATE_LOGO_FADE.
        state = STATE_BOOT; //the state of the state 'machine'

        // A failure in any step switches to STATE_ERROR through showError, and the fields from the
        // failing step onward stay null.
        try {
            DeviceControl.setLights(0, 100); //maximums bright back light
            screenWidth = getWidth(); //canvas width
            screenHeight = getHeight(); //canvas height
            sounds = new SoundPlayer(); //instance of sound player
            level = new LevelCanvas(screenWidth, screenHeight, sounds); //instance of the level
            gameMenu = new MenuScreen(screenWidth, screenHeight); //instance of menu
            title = Image.createImage("/title.png"); //preview image
            // The first SaveData call opens the record store and loads the saved flag and hi
            // score.
            sounds.setSoundEnabled(SaveData.isSoundOn()); //save flag
        } catch (Exception e) {
            showError(e.toString());
        }
    } //constructor

    /**************************************************************************
     * override of canvas key handling
     */
    public void keyPressed(final int keyCode) {
        // Soft keys are tested below by their raw keyCode rather than by game action.
        int gameAction = getGameAction(keyCode); //map key to game action

        switch (state) {
            //--------advance on preview of level 1
            case STATE_SPLASH:
                // A key press skips the rest of the title delay; otherwise run() switches after
                // TITLE_MS.
                state = STATE_PLAY;
                sounds.stopSound();
                break;

            //--------special action off keys for pause / options menu
            case STATE_ENDING:
            case STATE_PLAY:
                if (keyCode != -6 &&
                        keyCode != -7) { //-6 and -7 are the soft keys
                    level.onKey(gameAction); //pass key game action player
                } else {
                    //--------pause menu / stop on key
                    startState = state;
                    state = STATE_MENU;
                    // The menu gets the current sound flag and hi score before reset(), which puts
                    // it in STATE_IDLE; its next update() shows the pause menu with the first item
                    // selected.
                    gameMenu.setSoundOn(sounds.isSoundEnabled());
                    gameMenu.setScoreLabel(SaveData.getHiScore());
                    gameMenu.reset();
                }
                break;

            //--------keyboard navigation pause / options menus
            case STATE_MENU:
                gameMenu.handleKey(gameAction);
                // Only FIRE on CONTINUE, RESTART or EXIT finishes the menu; FIRE on OTHER switches
                // to the options page and keeps the menu open.
                if (gameMenu.isFinished()) {

                    switch (gameMenu.selectedItem) {
                        case MenuScreen.ITEM_CONTINUE:
                            state = startState;
                            // The menu box was painted over the play area, so the level is asked
                            // to redraw.
                            level.requestRedraw();
                            break;
                        case MenuScreen.ITEM_RESTART:
                            level.restart();
                            state = STATE_PLAY;
                            break;
                        case MenuScreen.ITEM_EXIT:
                            state = STATE_QUIT;
                            // STATE_QUIT makes run() leave its loop; the listener gets
                            // SELECT_COMMAND, the same signal showError sends.
                            if (commandListener != null)
                                commandListener.commandAction(List.SELECT_COMMAND, this);
                            break;
                        default:
                            state = startState; //no action for options menu
                            break;
                    }
                    //apply and save the sound option
                    sounds.setSoundEnabled(gameMenu.isSoundOn());
                    // Applied on every menu exit; SaveData writes the store only when the flag
                    // differs from its stored value.
                    SaveData.setSoundOn(gameMenu.isSoundOn());
                } // menu Game Action
                break;

            default:
                break;
        } // state key press global
    } //keypressed


    /**************************************************************************
     * paint handler
     * @param g
     */
    public void paint(final Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        // the canvas paint method always calls subsidiary paints based on canvas state

        switch (state) {
            case STATE_BOOT://first time screen
                break;

            case STATE_LOGO:
            case STATE_LOGO_FADE://copyright notice
                g.setColor(WHITE);//start with blank white canvas
                g.fillRect(0, 0, screenWidth, screenHeight); //fill
                String text = "* 2002 SAMPLESOFT"; //copyright notice
                // Centered on the canvas, e.g. a 40-pixel-wide string on a 96-pixel canvas starts
                // at x = (96 - 40) / 2 = 28.
                TinyFont.drawString(dg, text,
                        (screenWidth - TinyFont.getStringWidth(text)) / 2,
                        (screenHeight + TinyFont.getLineHeight()) / 2);
                break;

            case STATE_SPLASH://level 1 preview
                g.setColor(WHITE); //start with blank white canvas
                g.fillRect(0, 0, screenWidth, screenHeight); //fill
                //center preview image
                dg.drawImage(title, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER, 0);
                break;

            case STATE_PLAY://in game
            case STATE_ENDING:
                level.paint(g); //delegate to instance of level
                break;

            case STATE_MENU://pause menu / options menu
                g.setColor(BLACK);
                // The black rectangle offset by one pixel is drawn first and mostly covered by the
                // white fill, which leaves a one-pixel shadow along the right and bottom edges.
                g.drawRect(BOX_X + 1, BOX_Y + 1, BOX_WIDTH, BOX_HEIGHT);
                g.setColor(WHITE);
                g.fillRect(BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT);
                g.setColor(BLACK);
                g.drawRect(BOX_X, BOX_Y, BOX_WIDTH, BOX_HEIGHT);
                gameMenu.draw(g);
                break;
            default:
                break;
        } //paint global state
    } //paint

    /**************************************************************************
     * set the object to notify about user interface events
     * @param commandListener
     */
    public void setCommandListener(final CommandListener commandListener) {
        this.commandListener = commandListener;
    } // set the object to notify about user interface events

    /**************************************************************************
     * run
     */
    public void run() {
        // The constructor failed before the listener was set: report its error now, as the loop
        // cannot run without the parts it did not make.
        if (state == STATE_ERROR) {
            showError(errorMessage);
            return;
        }
        //boot way; the first time we launched the application
        stateStartTime = System.currentTimeMillis(); //reset delay timer
        //-------forever or until quit state is reached, main run state loop
        while (state != STATE_QUIT) {
            // The frame start time drives both the state timers and the work time subtracted from
            // the sleep.
            long start = System.currentTimeMillis(); //timer
            long requestedSleepMs = FRAME_MS; //loop remember for sleep timer
            // The level object is the lock for the whole frame and also the monitor waited on, so
            // wait() releases the lock during the sleep and a notify on level wakes the loop
            // early.
            synchronized (level) { //state is synchronized
                try {
                    switch (state) {
                        case (STATE_BOOT): //special way
                            state = STATE_LOGO_FADE; //transition to first logo state
                            stateStartTime = start; //note time entered state
                            requestedSleepMs = SHORT_DELAY_MS; //shorter than normal sleep
                            break;

                        case (STATE_LOGO_FADE): //logo before the start sound
                            // Each timed state polls every SHORT_DELAY_MS, so a transition can
                            // come up to about 500 ms after its delay ends.
                            if (start > stateStartTime + SHORT_DELAY_MS) {

                                state = STATE_LOGO; //keep showing logo
                                stateStartTime = start;
                                sounds.playClip(sounds.SOUND_START); //beep
                            } else {
                                requestedSleepMs = SHORT_DELAY_MS; //short sleep
                            }
                            break;

                        case (STATE_LOGO): //drop into logo
                            //if the delay has elapsed
                            if (start > stateStartTime + SPLASH_MS) {

                                state = STATE_SPLASH; //level 1 preview
                                stateStartTime = start;
                                sounds.playClip(sounds.SOUND_CHIME); //chime
                            } else {
                                requestedSleepMs = SHORT_DELAY_MS; //short sleep
                            }
                            break;

                        case (STATE_SPLASH): //have opportunity to drop into play
                            //if the delay has elapsed
                            if (start > stateStartTime + TITLE_MS) {

                                state = STATE_PLAY;//just drop right into play
                                sounds.stopSound();
                            } else {
                                requestedSleepMs = SHORT_DELAY_MS; //short sleep
                            }
                            break;

                        case (STATE_PLAY): //drive the level
                            level.update();
                            // STATE_ENDING no longer calls level.update(), so this switch and the
                            // hi-score save happen once each time a game ends.
                            if (level.m_state == LevelCanvas.STATE_GAME_OVER) { //if the level has ended the game
                                state = STATE_ENDING; //the level shows its end message
                                SaveData.updateHiScore(level.m_score); //save score and done
                            }
                            break;

                        case (STATE_ENDING):
                            break;

                        case (STATE_MENU): //drive the menu
                            gameMenu.update();
                            break;

                    } //update state switch

                    //----all states handled; just repaint and service
                    repaint(); //request paint
                    // serviceRepaints blocks until paint() has run, so drawing counts in the frame
                    // time; e.g. a 30 ms frame that took 12 ms sleeps 18 ms, and one that took 29
                    // ms or more sleeps the 2 ms minimum.
                    serviceRepaints(); //force call

                    //---calculate the amount of time passed in the gameloop
                    long drift = System.currentTimeMillis() - start;

                    //----take the requested sleep and substract the active cycle drift
                    long sleepTime = requestedSleepMs - drift;

                    //----if less than 2 ms just sleep 2 ms
                    if (sleepTime < 2) sleepTime = 2;

                    //----run on thread model sleep drift has been taken into account
                    level.wait(sleepTime);
                } catch (InterruptedException e) {
                } catch (Exception ee) {
                    // The loop keeps running in STATE_ERROR; only STATE_QUIT ends it.
                    showError(ee.toString());
                }
            } //state synchronized
        }//run forever
    } //run

    /**************************************************************************
     * show error
     * @param s
     */
    private void showError(final String s) {

        this.errorMessage = s;
        state = STATE_ERROR;
        // Also called from the constructor, before any listener can be set, so the null check is
        // needed.
        if (commandListener != null) {
            commandListener.commandAction(List.SELECT_COMMAND, this);
        }
    } //show error

}
