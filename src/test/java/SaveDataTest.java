/*
 * Checks how SaveData persists its values: one record in the EscapeData store, holding the hi
 * score as a two-byte big-endian value followed by a sound byte. A new score replaces the stored
 * one only when higher. When the store cannot be opened, the values are held in memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;

public class SaveDataTest {

    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("EscapeData", false);
        try {
            // The store must hold exactly one record; it is closed even when this check fails.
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
        // 300 is 1 * 256 + 44, so it is stored as 1, 44; the later 200 is lower and changes
        // nothing; the sound byte becomes 0.
        assertArrayEquals(new byte[]{1, 44, 0}, record());

        // A new session whose first call is a smaller score keeps the stored hi score.
        Phone.set(SaveData.class, "loaded", false);
        Phone.set(SaveData.class, "hiScore", (short) 0);
        SaveData.updateHiScore(200);
        assertArrayEquals(new byte[]{1, 44, 0}, record());
        assertEquals(300, SaveData.getHiScore());
    }

    @Test
    public void aStoreThatCannotBeOpenedKeepsTheValuesInMemory() {
        Phone.start();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // Every open now throws, so SaveData cannot reach any store.
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreNotFoundException {
                throw new RecordStoreNotFoundException("storage unavailable");
            }
        });
        try {
            Phone.set(SaveData.class, "loaded", false);
            SaveData.updateHiScore(500);
            SaveData.setSoundOn(false);
            assertEquals(500, SaveData.getHiScore());
            assertFalse(SaveData.isSoundOn());
        } finally {
            // Puts the original manager back for later tests in the same JVM.
            emulator.setRecordStoreManager(stores);
        }
    }
}
