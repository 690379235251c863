/*
 * Drives the game's pause menu and its options submenu as a small state machine. After the caller
 * calls reset(), the next update() opens the pause menu with CONTINUE selected; handleKey() does
 * nothing until then. handleKey() moves the cursor, switches between the two menus and, on FIRE,
 * sets the finished state that isFinished() reports. The caller then reads selectedItem. draw()
 * renders whichever menu is open using widths and line height computed once in the constructor.
 * The sound flag lives in optionValues, so setSoundOn() and isSoundOn() carry it to and from the
 * caller.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/******************************************************************************
 * Menu screen
 *
 */
class MenuScreen {

    static final int STATE_IDLE = 0;
    static final int STATE_PAUSE_MENU = 1; //pause menu shown
    static final int STATE_FINISHED = 2;    // user has made a selection
    static final int STATE_OPTIONS_MENU = 3; //tab into options menu
    /**
     * Only PAUSE_MENU and OPTIONS_MENU accept keys; IDLE waits for update() and FINISHED waits for
     * the caller to read the result and reset.
     */
    public int state = STATE_IDLE;
    private boolean cursorVisible;

    /**
     * Drives the cursor blink; key moves set it back to 0 so the arrows show at once.
     */
    long tick = 0; //increments 1 for each update

    // if you add or move menu items, handle correctly ITEM_EXIT

    // pause menu item selections
    public static final int ITEM_CONTINUE = 0;
    public static final int ITEM_RESTART = 1;
    public static final int ITEM_OTHER = 2; //opens the options menu
    public static final int ITEM_EXIT = 3; //high menu item must exit
    public int selectedItem;

    // options menu item selections
    public static final int OPTION_BACK = 0;
    public static final int OPTION_SOUND = 1;
    public static final int OPTION_SCORE = 2;

    static final String[] pauseItems = new String[]{
            "CONTINUE", "RESTART", "OTHER", "EXIT"
    };

    // For now the score item has no string because the score is fetched as an integer from saved data later
    public String[][] optionLabels = new String[][]{
            {"BACK", ""},
            {"SOUND ON", "SOUND OFF"},
            {"", ""}
    };
    /**
     * Each entry picks column 0 or 1 of the matching optionLabels row; the score row stays 0 so
     * its label is always the HSCORE text.
     */
    public int[] optionValues = new int[3];
    public int optionSelected;

    /**
     * These are static, so every MenuScreen shares the sizes written by the latest constructor.
     */
    static int pauseMenuWidth;
    static int optionMenuWidth;

    static int lineHeight;

    static final int ITEM_SPACING = 4;
    static final int MENU_MARGIN = 10;
    static final int ARROW_GAP = 4;

    int screenWidth, screenHeight;

    /**************************************************************************
     * draw options
     *
     * @param dg
     * @param optionLabels
     * @param values
     * @param maxItemWidth
     */
    private void drawOptions(DirectGraphics dg, String[][] optionLabels,
                             int[] values, int maxItemWidth) {

        // Centres the block vertically, for example with height 64, 3 rows and line height 5: (64
        // - 15 - 8) / 2 + 5 = 25 for the first row's y.
        int x = (screenWidth - maxItemWidth) / 2;
        int y = (screenHeight - (optionLabels.length * lineHeight) -
                ((optionLabels.length - 1) * ITEM_SPACING)) / 2 + lineHeight;
        int i;
        for (i = 0; i < optionLabels.length; i++) {
            // The arrows sit MENU_MARGIN left of the column and ARROW_GAP right of the widest
            // label, so they do not move between rows.
            if (optionSelected == i && cursorVisible) {
                TinyFont.drawString(dg, ">", x - MENU_MARGIN, y);
                TinyFont.drawString(dg, "<", x + maxItemWidth + ARROW_GAP, y);
            }
            // values[i] must be 0 or 1 here, which setSoundOn and the FIRE toggle keep true.
            TinyFont.drawString(dg, optionLabels[i][values[i]], x, y);
            y += (lineHeight + ITEM_SPACING);
        }
    }

    /**************************************************************************
     * draw
     *
     * @param g
     */
    public void draw(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // IDLE and FINISHED draw nothing, so the caller's box is empty for the one frame before
        // update() opens the menu.
        if (state == STATE_PAUSE_MENU)
            drawPauseMenu(dg, pauseItems, pauseMenuWidth);
        else if (state == STATE_OPTIONS_MENU)
            drawOptions(dg, optionLabels, optionValues, optionMenuWidth);
    }

    /**************************************************************************
     * constructor
     *
     * @param w
     * @param h
     */
    public MenuScreen(int w, int h) {
        screenWidth = w;
        screenHeight = h;

        // Must run after screenWidth and screenHeight are set, though it only measures text.
        computeMenuSizes(); //size and positions
    }

    public void setScoreLabel(int highestScore) {
        // Writes column 0 of the score row, which is the column optionValues selects for that row.
        optionLabels[OPTION_SCORE][0] = "HSCORE " + highestScore;
    }

    /**************************************************************************
     * draw pause menu
     *
     * @param dg
     * @param items
     * @param maxItemWidth
     */
    private void drawPauseMenu(DirectGraphics dg, String[] items,
                               int maxItemWidth) {

        int x = (screenWidth - maxItemWidth) / 2;
        int y = (screenHeight - (items.length * lineHeight) -
                ((items.length - 1) * ITEM_SPACING)) / 2 + lineHeight;
        int i;

        for (i = 0; i < items.length; i++) {
            if (selectedItem == i && cursorVisible) {
                // only draw cursors on selected item
                TinyFont.drawString(dg, ">", x - MENU_MARGIN, y);
                TinyFont.drawString(dg, "<", x + maxItemWidth + ARROW_GAP, y);
            }
            TinyFont.drawString(dg, items[i], x, y);
            y += (lineHeight + ITEM_SPACING);
        }
    }

    /**************************************************************************
     * update
     */
    public void update() {

        switch (state) {
            case STATE_IDLE:
                //no user input yet
                state = STATE_PAUSE_MENU; //stop key entered in play state
                selectedItem = ITEM_CONTINUE;
                tick = 0;
                cursorVisible = true;
                break;

            // With tick counting from 0, the arrows show for ticks 0 to 9 and hide for 10 to 19 of
            // each 20-update cycle.
            case STATE_PAUSE_MENU:
            case STATE_OPTIONS_MENU:
                //while in the menu, blink text
                if (tick % 20 == 0) cursorVisible = true;
                else if (tick % 20 == 10) cursorVisible = false;
                break;
        }

        tick++; //increment
    }

    /**************************************************************************
     * is finished
     *
     * @return true finished
     */
    public boolean isFinished() {
        if (state == STATE_FINISHED) {
            return true;
        } else {
            return false;
        }
    }

    /**************************************************************************
     * reset
     */
    public void reset() {
        // Does not reset selectedItem; the next update() sets it to ITEM_CONTINUE.
        state = STATE_IDLE;
    }

    /**************************************************************************
     * handle key
     *
     * @param gameAction
     */
    public void handleKey(int gameAction) {

        // Keys other than UP, DOWN and FIRE fall through the switches and change nothing.
        if (state == STATE_PAUSE_MENU) {
            switch (gameAction) { //depending on key

                //----joystick up
                case Canvas.UP:
                    tick = 0;
                    cursorVisible = true;

                    if (selectedItem != ITEM_CONTINUE)
                        selectedItem--;
                    break;

                //----joystick down
                case Canvas.DOWN:
                    tick = 0;
                    cursorVisible = true;

                    // Clamps at ITEM_EXIT, the last pauseItems index, so selectedItem always stays
                    // between 0 and 3.
                    if (selectedItem != ITEM_EXIT)
                        selectedItem++;
                    break;

                //----fire center joystick
                case Canvas.FIRE:
                    // OTHER opens the options submenu instead of finishing, so the caller only
                    // ever sees CONTINUE, RESTART or EXIT as a result.
                    if (selectedItem == ITEM_OTHER) {
                        state = STATE_OPTIONS_MENU;
                        optionSelected = OPTION_BACK;
                    } else
                        state = STATE_FINISHED;
                    break;
            }
        } else if (state == STATE_OPTIONS_MENU) {
            switch (gameAction) {
                case Canvas.UP:
                    tick = 0;
                    cursorVisible = true;

                    if (optionSelected != OPTION_BACK)
                        optionSelected--;
                    break;
                case Canvas.DOWN:
                    tick = 0;
                    cursorVisible = true;

                    // The cursor stops at SOUND, so the score row is shown but can never be
                    // selected or toggled.
                    if (optionSelected != OPTION_SOUND)
                        optionSelected++;
                    break;
                case Canvas.FIRE:
                    // BACK returns to the pause menu; any other selected row flips its value, 0 to
                    // 1 or 1 to 0.
                    if (optionSelected == OPTION_BACK) {
                        state = STATE_PAUSE_MENU;
                        selectedItem = ITEM_CONTINUE;
                    } else
                        optionValues[optionSelected] =
                                (optionValues[optionSelected] + 1) % 2;
                    break;
            }
        }
    }

    /**************************************************************************
     * compute menu size
     */
    private void computeMenuSizes() {
        int i, j, w;

        // Keeps the widest pause label so every row starts at the same x and the right arrow
        // clears the longest item.
        pauseMenuWidth = 0;
        for (i = 0; i < pauseItems.length; i++) {
            w = TinyFont.getStringWidth(pauseItems[i]);

            if (w > pauseMenuWidth)
                pauseMenuWidth = w;
        }
        // Measures both columns of every row, so the column is wide enough for either sound label.
        for (i = 0; i < optionLabels.length; i++) {
            for (j = 0; j < optionLabels[i].length; j++) {
                w = TinyFont.getStringWidth(optionLabels[i][j]);
                if (w > optionMenuWidth)
                    optionMenuWidth = w;
            }
        }
        lineHeight = TinyFont.getLineHeight();
    }

    /**************************************************************************
     * set sound on
     *
     * @param b
     */
    public void setSoundOn(boolean b) {
        // Column 0 is "SOUND ON", so true maps to 0 and isSoundOn tests for 0.
        optionValues[OPTION_SOUND] = b ? 0 : 1;
    }

    /**************************************************************************
     * is sound on
     *
     * @return
     */
    public boolean isSoundOn() {
        return optionValues[OPTION_SOUND] == 0;
    }
}
