import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The rules that the level jobs rest on: parseLevel's grid and counts, movePlayer's bounces. */
public class LevelRulesTest {

    static void parse(LevelCanvas level, String text) throws Exception {
        Method parse = LevelCanvas.class.getDeclaredMethod("parseLevel", InputStream.class);
        parse.setAccessible(true);
        parse.invoke(level, new ByteArrayInputStream(text.getBytes("US-ASCII")));
    }

    private static int[] read(LevelCanvas level, String... fields) {
        int[] values = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = Phone.getInt(level, fields[i]);
        }
        return values;
    }

    @Test
    public void parseLevelBuildsTheGridFromWholeLinesAndCountsCandy() throws Exception {
        LevelCanvas level = Phone.newLevel(new SoundPlayer());
        // '\r' is skipped; B and C leave empty cells; E is a wall until opened; the last line
        // has no '\n' and is dropped; the widest line sets the width.
        parse(level, "#*@#\r\n#B C #\nE*\n##");
        assertArrayEquals(new int[]{6, 3, 2, 60}, read(level, "m_columns", "m_rows", "m_candyCount", "m_timeLeft"));
        assertArrayEquals(new byte[]{1, 2, 3, 1, 0, 0, 1, 0, 0, 0, 0, 1, 1, 2, 0, 0, 0, 0},
                          (byte[]) Phone.get(level, "m_cells"));
        assertArrayEquals(new int[]{256 + 128, 256 + 128, 35, 35, 3, 1, 0, 2},
                          read(level, "m_playerX", "m_playerY", "m_dx", "m_dy", "m_cursorCol", "m_cursorRow", "m_exitCol", "m_exitRow"));
        // Input with no line end leaves the grid as it was.
        parse(level, "####");
        assertArrayEquals(new int[]{6, 3}, read(level, "m_columns", "m_rows"));
    }

    /** One tick of a ball moving down and right from near the lower right corner of its cell. */
    private static String bounce(String text, int col, int row) throws Exception {
        LevelCanvas level = LevelCanvasTest.ready(new SoundPlayer(), text);
        Phone.key(level, 0);
        Phone.set(level, "m_playerX", col * 256 + 200);
        Phone.set(level, "m_playerY", row * 256 + 200);
        Phone.tick(level);
        int moved = Phone.getInt(level, "m_playerX") - (col * 256 + 200);
        return Phone.getInt(level, "m_dx") + "," + Phone.getInt(level, "m_dy") + "," + moved;
    }

    @Test
    public void movePlayerTurnsOnTheAxisThatMeetsAWall() throws Exception {
        String box = "######\n#    #\n#  # #\n#    #\n#    #\n######\n";
        assertEquals(Arrays.asList(
                "35,35,35",   // open space: it moves
                "-35,35,0",   // a wall to the right
                "35,-35,0",   // a wall below
                "-35,-35,0",  // into the corner of the box
                "-35,-35,0",  // a lone wall on the diagonal
                "-35,35,0"),  // the diagonal and right are walls, below is not
            Arrays.asList(bounce(box, 1, 1), bounce(box, 4, 3), bounce(box, 1, 4), bounce(box, 4, 4),
                          bounce(box, 2, 1), bounce(box, 4, 1)));
        // Walls on both sides of the diagonal turn it back though the diagonal is open.
        assertEquals("-35,-35,0", bounce("#####\n#   #\n#  ##\n# # #\n#####\n", 2, 2));
    }
}
