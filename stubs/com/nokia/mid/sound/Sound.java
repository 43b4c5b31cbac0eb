package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player (the device's sound). It keeps the tune it was given
 * and whether it plays; the emulator makes no sound. getState gives 0 while playing, 1 when
 * stopped.
 */
public class Sound {
    private byte[] data;
    private boolean playing = false;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public int getState() {
        return playing ? 0 : 1;
    }
}
