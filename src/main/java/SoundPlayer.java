import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

/******************************************************************************
 *  sound player
 */
class SoundPlayer {

    /**
     * Indices into clips, in the order the clips appear in the resource.
     */
    public final int SOUND_START = 0;
    public final int SOUND_TITLE = 1;
    public final int SOUND_SELECT = 2;
    public final int SOUND_MOVE = 3;
    public final int SOUND_CHIME = 4;
    public final int SOUND_EXPLODE = 5;
    public final int SOUND_QUIT = 6;
    private boolean soundEnabled = true; //sound option
    Sound player;
    Vector clips;
    Random random;

    /**************************************************************************
     * stop sound
     */
    public void stopSound() {

        // While sound is off, both the sound and the vibration are left untouched.
        if (soundEnabled) {
            player.stop(); //stop player
            DeviceControl.stopVibra(); //stop vibra
        }
    }//stop sound

    /**************************************************************************
     * constructor
     */
    public SoundPlayer() throws Exception {
        loadClips(); //load pre-programmed sound data
    } //constructor

    /**************************************************************************
     * play clip
     */
    public void playClip(int clipIndex) {

        if (soundEnabled) {
            // The index must be below the number of clips loaded, or elementAt throws.
            player.init((byte[]) clips.elementAt(clipIndex), 1);
            player.setGain(50);
            player.play(1);
            DeviceControl.stopVibra();
        }
    }

    /**************************************************************************
     * set sound enabled
     */
    public void setSoundEnabled(boolean soundsEnabled) {
        this.soundEnabled = soundsEnabled;
    }

    /**************************************************************************
     * load clips from the rt.rtl resource
     */
    private void loadClips() throws Exception {
        byte[] sizeArray = new byte[2];

        clips = new Vector(10, 10);
        // Resource format: repeated records of a 2-byte length followed by that many bytes; a
        // length of 0 or less ends the list.
        DataInputStream is = new DataInputStream(getClass().getResourceAsStream("rt.rtl")); //length-prefixed clips

        try {
            do {
                is.readFully(sizeArray); //read the length of the data and up data stream
                // Little-endian, low byte first: bytes 0x2C 0x01 give 300.
                int clipLength = (sizeArray[0] & 0xff) | ((sizeArray[1] & 0xff) << 8); //build length from bytes

                if (clipLength <= 0) { //end of array
                    break;
                }
                byte[] array = new byte[clipLength];//foundit; load and add
                is.readFully(array);
                clips.addElement(array); //add
            } while (true);
        } finally {
            is.close();
        }

        // Created with a plain tone and reinitialised with clip data on each playClip.
        player = new Sound(880, 100); //init at A5
    }//load clips


    /**************************************************************************
     * query if sound is enabled
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    } //is sound enabled

    /**************************************************************************
     * play simple pitch tone
     */
    public void playTone() {
        if (soundEnabled) {
            player.init(440, 100); //A4 for 100ms
            player.setGain(50); //game volume
            player.play(1);
        }
    }
}
