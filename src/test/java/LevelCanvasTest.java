/*
 * Each test builds a level through Phone and drives it as the game loop does, one update and one
 * paint per tick, with keys sent through onKey. The tests then check private fields, read by
 * reflection, and pixels of the off-screen image the level paints on. Levels are level 1 as
 * loaded, or a text grid given through LevelRulesTest.parse. Sounds are checked through the
 * "Sound:" lines that SoundPlayer prints. These lines are cleared before each test, so every test
 * sees only its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The level jobs, on LevelCanvas driven as GameCanvas's loop drives it. */
public class LevelCanvasTest {

    /**
     * The level's background; any other pixel colour counts as dark.
     */
    private static final int WHITE = 0xffffff;

    /** A new level at PRESS KEY: level 1 unless a level text is given. */
    static LevelCanvas ready(SoundPlayer sounds, String text) throws Exception {
        LevelCanvas level = Phone.newLevel(sounds);
        Phone.tick(level);
        Phone.tick(level);
        if (text != null) {
            LevelRulesTest.parse(level, text);
        }
        assertEquals(LevelCanvas.STATE_READY, level.m_state);
        return level;
    }

    private static byte cell(LevelCanvas level, int col, int row) {
        // Cells are stored row by row, so (col, row) is at row * columns + col; in the 16-column
        // grid of level 1, (12, 2) is at 2 * 16 + 12 = 44.
        return ((byte[]) Phone.get(level, "m_cells"))[row * Phone.getInt(level, "m_columns") + col];
    }

    private static void keys(LevelCanvas level, int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            Phone.key(level, gameAction);
        }
    }

    @Before
    public void forgetEarlierSounds() {
        Phone.forgetPrinted();
    }

    private static boolean dark(int x, int y) {
        return Phone.pixel(x, y) != WHITE;
    }

    @Test
    public void pressKeyThenTheBallBouncesWhileTheCursorMovesAndBuildsWalls() throws Exception {
        LevelCanvas level = ready(new SoundPlayer(), null);
        int x = Phone.getInt(level, "m_playerX");
        // Thirty ticks at PRESS KEY must neither start play nor move the ball.
        for (int t = 0; t < 30; t++) {
            Phone.tick(level);
        }
        assertEquals(LevelCanvas.STATE_READY, level.m_state);
        assertEquals(x, Phone.getInt(level, "m_playerX"));
        // Level, lives, score and time along the bottom.
        for (int hudX : new int[]{1, 23, 45, 79}) {
            assertTrue(dark(hudX, 60));
        }
        // Any key, UP here, starts play.
        Phone.key(level, Canvas.UP);
        assertEquals(LevelCanvas.STATE_PLAYING, level.m_state);

        // The cursor starts at C (14, 1) and stops at each edge of the grid.
        keys(level, Canvas.RIGHT, 3);
        keys(level, Canvas.UP, 3);
        // Three steps right and up from (14, 1) would reach (17, -2); the clamp at the grid edges
        // leaves (15, 0).
        assertEquals(Arrays.asList(15, 0), Arrays.asList(Phone.getInt(level, "m_cursorCol"), Phone.getInt(level, "m_cursorRow")));
        // FIRE on candy (12, 1) leaves it; on the empty (12, 2) it builds a wall.
        keys(level, Canvas.LEFT, 3);
        // Three left and one down from (15, 0) put the cursor on (12, 1).
        keys(level, Canvas.DOWN, 1);
        Phone.key(level, Canvas.FIRE);
        assertEquals(LevelCanvas.CELL_CANDY, cell(level, 12, 1));
        Phone.key(level, Canvas.DOWN);
        // Cells are 6 pixels square, so (74, 14) lies inside cell (12, 2): light while it is
        // empty, dark once the wall is built.
        assertTrue(!dark(12 * 6 + 2, 2 * 6 + 2));
        Phone.key(level, Canvas.FIRE);
        assertEquals(LevelCanvas.CELL_WALL, cell(level, 12, 2));
        assertTrue(dark(12 * 6 + 2, 2 * 6 + 2));
        // Not on the cell that the ball overlaps, (1, 1).
        keys(level, Canvas.LEFT, 11);
        keys(level, Canvas.UP, 1);
        Phone.key(level, Canvas.FIRE);
        assertEquals(LevelCanvas.CELL_EMPTY, cell(level, 1, 1));
        keys(level, Canvas.LEFT, 2);
        // Two left stop at column 0, and nine down from row 1 stop at row 8, the last row of level
        // 1.
        keys(level, Canvas.DOWN, 9);
        assertEquals(Arrays.asList(0, 8), Arrays.asList(Phone.getInt(level, "m_cursorCol"), Phone.getInt(level, "m_cursorRow")));

        // The ball turns on both axes and never stands in a wall.
        int xTurns = 0;
        int yTurns = 0;
        // Runs for at most 600 ticks, until both axes have turned twice. A key is pressed whenever
        // a lost life has brought the level back to PRESS KEY.
        for (int t = 0; t < 600 && (xTurns < 2 || yTurns < 2); t++) {
            int dx = Phone.getInt(level, "m_dx");
            int dy = Phone.getInt(level, "m_dy");
            if (level.m_state == LevelCanvas.STATE_READY) {
                Phone.key(level, 0);
            }
            Phone.tick(level);
            xTurns += dx != Phone.getInt(level, "m_dx") ? 1 : 0;
            yTurns += dy != Phone.getInt(level, "m_dy") ? 1 : 0;
            // Positions are in 256ths of a cell, so shifting right by 8 gives the cell the ball's
            // position falls in.
            int col = Phone.getInt(level, "m_playerX") >> 8;
            int row = Phone.getInt(level, "m_playerY") >> 8;
            assertNotEquals(LevelCanvas.CELL_WALL, cell(level, col, row));
        }
        assertTrue(xTurns >= 2 && yTurns >= 2);
    }

    @Test
    public void candiesScoreTheLastOpensTheExitAndTheBallLeavesForTheNextLevel() throws Exception {
        LevelCanvas level = ready(new SoundPlayer(), null);
        int[] exit = {Phone.getInt(level, "m_exitCol"), Phone.getInt(level, "m_exitRow")};
        // The exit stays a wall until the last candy is eaten.
        assertEquals(LevelCanvas.CELL_WALL, cell(level, exit[0], exit[1]));
        Phone.playUntil(level, 3000, () -> Phone.getInt(level, "m_candyCount") == 0);
        // Level 1 has 4 candies, a point each; the exit shows, dark.
        assertEquals(4, level.m_score);
        assertEquals(LevelCanvas.CELL_EXIT, cell(level, exit[0], exit[1]));
        // One more tick paints the opened exit before its pixel is read. Its colour must also
        // differ from the colour at (2, 2), inside cell (0, 0).
        Phone.tick(level);
        assertTrue(dark(exit[0] * 6 + 2, exit[1] * 6 + 2));
        assertNotEquals(Phone.pixel(exit[0] * 6 + 2, exit[1] * 6 + 2), Phone.pixel(2, 2));
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_EXITING);
        // The bomb cost a life on level 1: no time bonus.
        assertEquals(4, level.m_score);
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_LEVEL_CLEAR_WAIT);
        // Something is drawn at the centre of the 96 by 65 screen while the level-clear pause
        // lasts.
        assertTrue(dark(48, 26));
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_READY);
        assertEquals(2, Phone.getInt(level, "m_level"));

        // Level 2: 4 candies at 2 points, then the bonus of level x seconds left / 10.
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_EXITING);
        // Integer division rounds the bonus down; with 45 seconds left, 2 * 45 / 10 = 9, so the
        // score is 4 + 8 + 9 = 21.
        assertEquals(4 + 4 * 2 + 2 * Phone.getInt(level, "m_timeLeft") / 10, level.m_score);
    }

    @Test
    public void aBombExplodesAndCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        LevelCanvas level = ready(new SoundPlayer(), null);
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_BOMB_HIT);
        // The pixel inside the ball's cell: column * 6 + 2 and row * 6 + 2.
        int x = (Phone.getInt(level, "m_playerX") >> 8) * 6 + 2;
        int y = (Phone.getInt(level, "m_playerY") >> 8) * 6 + 2;
        Phone.playUntil(level, 30, () -> Phone.getInt(level, "m_tick") == 20);
        // Frame 4 of the explosion covers the cells around the ball.
        assertTrue(dark(x - 6, y - 6) && dark(x + 6, y + 6));
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_READY);
        assertEquals(2, Phone.getInt(level, "m_lives"));

        // After the restart, the first bomb hit with no life left must end the game, and the lives
        // count stays at 0.
        level.restart();
        Phone.set(level, "m_lives", 0);
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_GAME_OVER);
        assertEquals(0, Phone.getInt(level, "m_lives"));
    }

    @Test
    public void theTimerWarnsUnderTenSecondsAndRunningOutCostsALife() throws Exception {
        SoundPlayer sounds = new SoundPlayer();
        // A box holding only the ball: no candy, bomb or exit, so only the clock can end the life.
        LevelCanvas level = ready(sounds, "#######\n#B    #\n#     #\n#######\n");
        // The limit allows 30 ticks for each of the 60 seconds.
        Phone.playUntil(level, 60 * 30, () -> Phone.getInt(level, "m_timeLeft") == 10);
        assertEquals(Collections.emptyList(), Phone.sounds(true));
        Phone.playUntil(level, 12 * 30, () -> level.m_state == LevelCanvas.STATE_RESPAWN);
        // Ten warning tones, then the explosion clip when the clock runs out.
        List<String> expected = new ArrayList<>(Collections.nCopies(10, "Sound: tone 440 Hz, 100 ms"));
        expected.add(Phone.clip(sounds.SOUND_EXPLODE));
        assertEquals(expected, Phone.sounds(true));
        assertEquals(2, Phone.getInt(level, "m_lives"));
        // The timer flashes until PRESS KEY, and the level gets its 60 seconds again.
        boolean[] shown = new boolean[2];
        Phone.playUntil(level, 90, () -> {
            // Records whether the timer pixel at (79, 60) was seen light, dark or both.
            shown[dark(79, 60) ? 1 : 0] = true;
            return level.m_state == LevelCanvas.STATE_READY;
        });
        assertTrue(shown[0] && shown[1]);
        assertEquals(60, Phone.getInt(level, "m_timeLeft"));
    }

    @Test
    public void theLastLevelEndsInGameCompleted() throws Exception {
        LevelCanvas level = ready(new SoundPlayer(), null);
        // restart rebuilds the level from m_level, so this starts level 15.
        Phone.set(level, "m_level", 15);
        // A life lost before the restart does not cost the restarted level its time bonus.
        Phone.set(level, "m_hitFlag", true);
        level.restart();
        Phone.tick(level);
        int candies = Phone.getInt(level, "m_candyCount");
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_EXITING);
        // On level 15, each candy is worth 15 points and the bonus is 15 * seconds left / 10.
        assertEquals(15 * candies + 15 * Phone.getInt(level, "m_timeLeft") / 10, level.m_score);
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_GAME_OVER_WAIT);
        assertEquals(15, Phone.getInt(level, "m_level"));
        assertTrue(dark(48, 26));
        // The wait before game over lasts no more than 61 ticks.
        Phone.playUntil(level, 61, () -> level.m_state == LevelCanvas.STATE_GAME_OVER);
    }

    @Test
    public void eachEventPlaysItsClipWhileSoundIsOnAndNoneWhileOff() throws Exception {
        SoundPlayer sounds = new SoundPlayer();
        LevelCanvas level = ready(sounds, null);
        Phone.playUntil(level, 3000, () -> level.m_state == LevelCanvas.STATE_LEVEL_CLEAR_WAIT);
        List<String> played = Phone.sounds(true);
        // Three candies, the bomb, the last candy's chime, the level's end.
        List<String> expected = Arrays.asList(Phone.clip(sounds.SOUND_SELECT), Phone.clip(sounds.SOUND_SELECT),
                Phone.clip(sounds.SOUND_SELECT), Phone.clip(sounds.SOUND_MOVE));
        // Sorted so that the test checks only which four clips played, not the order in which the
        // path met the candies and the bomb.
        assertEquals(expected, sorted(played.subList(0, 4)));
        assertEquals(Arrays.asList(Phone.clip(sounds.SOUND_CHIME), Phone.clip(sounds.SOUND_QUIT)),
                     played.subList(4, played.size()));

        SoundPlayer silent = new SoundPlayer();
        silent.setSoundEnabled(false);
        LevelCanvas quiet = ready(silent, null);
        Phone.playUntil(quiet, 3000, () -> quiet.m_state == LevelCanvas.STATE_LEVEL_CLEAR_WAIT);
        // Captured lines are not cleared between the two levels, so an unchanged list shows the
        // silent player printed nothing.
        assertEquals(played, Phone.sounds(true));
    }

    private static List<String> sorted(List<String> lines) {
        // The sort works on a copy so that the caller's captured list keeps its order.
        List<String> copy = new ArrayList<>(lines);
        Collections.sort(copy);
        return copy;
    }
}
