import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveDataTest {

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EscapeData", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void theBetterHiScoreAndTheSoundFlagGoToOneRecordAndComeBack() throws Exception {
        Phone.start();
        // The first read made the record with the defaults: hi score 0, sound on.
        assertArrayEquals(new byte[]{0, 0, 1}, record());
        SaveData.updateHiScore(300);
        SaveData.updateHiScore(200);
        SaveData.setSoundOn(false);
        assertArrayEquals(new byte[]{1, 44, 0}, record());

        Phone.set(SaveData.class, "loaded", false);
        Phone.set(SaveData.class, "hiScore", (short) 0);
        assertEquals(300, SaveData.getHiScore());
    }
}
