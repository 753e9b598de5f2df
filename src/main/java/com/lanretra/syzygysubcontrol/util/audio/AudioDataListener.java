package com.lanretra.syzygysubcontrol.util.audio;

/**
 * Simple interface with a single method, for Callbacks
 */
public interface AudioDataListener {
    /**
     * MicrophoneInput calls this on its recording thread with the filtered waveform.
     */
    void onAudioData(float data[]);
}
