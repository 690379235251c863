/*
 * Plays level 1 into a game over. Then checks that the game moves to its ending, that SaveData
 * reports the final score as the hi score, and that record 1 of the EscapeData store holds the
 * same score.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameEndTest {

    @Test
    public void gameOverGoesToTheEndingAndKeepsTheBetterScoreInTheRecordStore() throws Exception {
        Phone.startLevelOne();
        LevelCanvas level = (LevelCanvas) Phone.get(Phone.game, "level");
        level.m_score = 42;
        // With no life left, the next life lost ends the game instead of bringing the ball back.
        Phone.set(level, "m_lives", 0);
        // The ball runs into level 1's bomb with no life left.
        Phone.press(Canvas.FIRE);
        Phone.waitFor("the ending", () -> Phone.game.state == GameCanvas.STATE_ENDING);
        assertEquals(LevelCanvas.STATE_GAME_OVER, level.m_state);
        int score = level.m_score;
        // Polled rather than read once, since the save may not have happened yet when the ending
        // state is first seen.
        Phone.waitFor("the hi score", () -> SaveData.getHiScore() == score);
        RecordStore store = RecordStore.openRecordStore("EscapeData", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record starts with the hi score as a big-endian short, so readShort gives it back.
        assertEquals(score, record.readShort());
    }
}
