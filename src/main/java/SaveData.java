import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/******************************************************************************
 * Managing save score and sound preferences data
 */
public class SaveData {

    /**
     * Defaults used until the store is read, and kept if reading fails.
     */
    private static short hiScore = 0;
    private static boolean soundOn = true;
    /**
     * Set only after a successful read, so after a failure each getter tries opening and reading
     * again.
     */
    private static boolean loaded = false; //internal
    
    private static RecordStore store;
    
    /**
    * Indicates whether the sound is enabled.
    * Loads the data if not already loaded.
    */
    public static boolean isSoundOn() {
        ensureLoaded();
        return soundOn;
    }
    
    /**
    * Sets the sound state (ON/OFF), saves the new state.
    * If sound state doesn't change, preference data is not saved.
    */
    static void setSoundOn(boolean b) {
        ensureLoaded();
        if (b == soundOn) {
            return;
        }
        soundOn = b;
        persist();
    }
    
    private SaveData() {
    }
    
    /**
    * Return hi score. Loads the data if not already loaded.
    */
    public static short getHiScore() {
        ensureLoaded();
        return hiScore;
    }
    
    /**
    * Possibly update the hi score. If the given score is larger than
    * hi score, hi score will be updated and preference data saved.
    */
    public static void updateHiScore(int newScore) {
        // Compared with the stored value once loaded; the short cast keeps only the low 16 bits of
        // the score.
        ensureLoaded();
        if (newScore <= hiScore) {
            return;
        }
        hiScore = (short) newScore;
        persist();
    }
    
    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException rse) {
        // Ignore errors
            }
            // Cleared so the next openStore starts from a fresh handle.
            store = null;
        }
    }
    
    private static void createRecord() {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        try {
            try {
                // Record layout is 3 bytes: a big-endian short hiScore, then one boolean byte;
                // readRecord and writeRecord use the same order.
                dout.writeShort(hiScore);
                dout.writeBoolean(soundOn);
                byte[] byteArray = bout.toByteArray();
                dout.close();
                store.addRecord(byteArray, 0, byteArray.length);
            } catch (IOException ioe) {
                // An IOException is turned into a store error so both cases close the store.
                throw new RecordStoreException();
            }
        } catch (RecordStoreException ignore) {
            closeStore();
        }
    }
    
    /**
     * The store is opened only for this read and closed again; every later save reopens it.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            openStore();
            if (store != null) {
                readRecord();
            }
            closeStore();
        }
    }
    
    private static void openStore() {
        try {
            // Passing true creates the store if it is missing; readRecord then adds the default
            // record.
            store = RecordStore.openRecordStore("EscapeData", true);
        } catch (RecordStoreException e) {
        // Worst case we won't be able to read or save progress
        }
    }
    
    private static void persist() {
        openStore();
        if (store != null) {
            writeRecord();
        }
        closeStore();
    }
    
    private static void readRecord() {
        try {
            // A new store gets one record with the current values; as the first record it gets id
            // 1, which later reads and writes use.
            if (store.getNumRecords() == 0) {
                createRecord();
            } else {
                byte[] byteArray = store.getRecord(1);
                if (byteArray != null) {
                    try {
                        ByteArrayInputStream bin =
                            new ByteArrayInputStream(byteArray);
                        DataInputStream din = new DataInputStream(bin);
                        hiScore = din.readShort();
                        soundOn = din.readBoolean();
                        din.close();
                    } catch (IOException e) {
                    // Ignore error
                    }
                }
            }
            loaded = true;
        } catch (RecordStoreException e) {
        // We'll just use defaults and won't be able to save progress.
        }
    }
    
    private static void writeRecord() {
        try {
            byte[] byteArray;
            try {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream dout = new DataOutputStream(bout);
                dout.writeShort(hiScore);
                dout.writeBoolean(soundOn);
                byteArray = bout.toByteArray();
                dout.close();
            } catch (IOException ioe) {
        // treat as a store error
                throw new RecordStoreException();
            }
            // Overwrites record 1; a failing store call throws RecordStoreException, which is
            // ignored here.
            store.setRecord(1, byteArray, 0, byteArray.length);
        } catch (RecordStoreException e) {
        // Ignore errors
        }
    }
}
