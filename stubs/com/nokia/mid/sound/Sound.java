package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia sound API, which MicroEmulator lacks. Sound is a device: this keeps the
 * state that the app reads and plays nothing.
 */
public class Sound {
    /** getState() while a sound plays. */
    public static final int SOUND_PLAYING = 0;
    /** getState() when stopped. */
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    public void play(int loop) {
        // Stays playing until stop(), unlike real playback.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
