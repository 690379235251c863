// Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device: this
// decodes nothing and prints one line for each play, so that a run shows which sounds were asked
// for.
package com.nokia.mid.sound;

public class Sound {

    private int freq;
    private long duration;
    private byte[] data;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        this.freq = freq;
        this.duration = duration;
        this.data = null;
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        if (data != null) {
            System.out.println("Sound: clip of " + data.length + " bytes");
        } else {
            System.out.println("Sound: tone " + freq + " Hz, " + duration + " ms");
        }
    }

    public void stop() {
    }
}
