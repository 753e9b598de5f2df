package com.lanretra.syzygysubcontrol.util.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Simple Microphone input class for Android
 */
public class MicrophoneInput implements Runnable {

    /**
     * Read only when the recorder is created in run, so set it before start.
     */
    int sampleRate = 8000;

    private Thread thread;
    private volatile boolean running;

    private final AudioDataListener listener;

    int audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    AudioRecord recorder;
    int bufferSize;
    int lastReadCount;
    int totalSamples = 0;
    /**
     * Only its length is used. It fixes the waveform at 8000 samples, about one second at the
     * default 8 kHz rate.
     */
    short sampleBuffer[] = new short[8000];
    float waveform[] = new float[sampleBuffer.length];
    short readBuffer[] = new short[400];
    float filteredBuffer[] = new float[readBuffer.length];
    float spareWaveform[] = new float[sampleBuffer.length];

    /**
     * Constructor for microphone input
     * @param listener  Any class implementing the AudioDataListener interface
     */
    public MicrophoneInput(AudioDataListener listener) {
        // Computed once from the default rate. A later setSampleRate does not change bufferSize.
        this.bufferSize = computeBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.listener = listener;
    }


    /* ----------------- Filter Section -------------------- */
    // Low-pass biquad with w0 = pi/8 (a sixteenth of the sample rate) and Q = 1/sqrt(2)
    final double invSqrt2 = 1.0 / Math.sqrt(2.0);
    final double alpha = Math.sin(Math.PI / 8) / (2.0 * invSqrt2);
    final double rawB0 = (1.0 - Math.cos(Math.PI / 8)) / 2.0;
    final double rawB1 = 1.0 - Math.cos(Math.PI / 8);
    final double rawB2 = (1.0 - Math.cos(Math.PI / 8)) / 2.0;

    // a0 is not utilized in the actual difference equation, keeping it separate so that it can be factored out and a "Direct Form 1" filter can then be employed.
    final double rawA0 = 1.0 + alpha;
    final double rawA1 = -2.0 * Math.cos(Math.PI / 8);
    final double rawA2 = 1.0 - alpha;

    // Biquad coefficients
    final float b0 = (float) (rawB0 / rawA0);
    final float b1 = (float) (rawB1 / rawA0);
    final float b2 = (float) (rawB2 / rawA0);
    final float a1 = (float) (rawA1 / rawA0);
    final float a2 = (float) (rawA2 / rawA0);

    // previous values
    short prevInput1 = 0;
    short prevInput2 = 0;
    float prevOutput1 = 0;
    float prevOutput2 = 0;


    /**
     * Run one sample through the biquad filter.
     * @param input     Next input sample.
     * @return          Filtered sample
     */
    public float filter(short input) {
        // Direct Form 1 difference equation. The state carries over between reads, so consecutive
        // blocks are filtered as one continuous signal.
        float output = b0 * input + b1 * prevInput1 + b2 * prevInput2 - a1 * prevOutput1 - a2 * prevOutput2;
        prevInput2 = prevInput1;
        prevInput1 = input;
        prevOutput2 = prevOutput1;
        prevOutput1 = output;
        return output;
    }


    /**
     * Calculate buffer size, at least the given frequency
     */
    private int computeBufferSize(int frequency, int channelConfiguration, int audioFormat) {
        int size = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioFormat);

        // The result is never below the frequency in bytes. A negative error code from
        // getMinBufferSize also falls back to frequency.
        if (size < frequency) {
            return frequency;
        }

        return size;
    }


    /**
     * Start the microphone input
     */
    public void start() {
        // prevents the thread being started up more than once.
        if (!running) {
            // Set before the thread starts so the run loop sees it as true on entry.
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }


    /**
     * Set the audio source, e.g AudioSource.MIC
     */
    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }


    /**
     * Finish the recording
     */
    public void stop() {
        try {
            if (running) {
                running = false;
                // Waits until the loop sees running false and stops the recorder.
                thread.join();
            }
        }
        catch (InterruptedException ie) {
            // If interrupted, the recording thread may still be running.
            android.util.Log.v("MicrophoneInput", "InterruptedException.", ie);
        }
    }


    /**
     * Define the sample rate e.g. 8000 Hz
     */
    public void setSampleRate(int sampleRate) {
        // Takes effect only on the next start, since run reads it when creating the recorder.
        this.sampleRate = sampleRate;
    }


    @Override
    public void run() {
        try {
            // Prepare and start the recorder
            recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            recorder.startRecording();

            // Start the input
            while (running) {

                // Get the next valid signal from the microphone, if any
                lastReadCount = recorder.read(readBuffer, 0, readBuffer.length);
                // A negative count is an error code, which ends the recording below.
                if (lastReadCount < 0)
                    throw new IllegalStateException("AudioRecord.read returned " + lastReadCount);

                // Filter the signal
                for (int i = 0; i < lastReadCount; i++) {
                    // Each read shifts the waveform left by the samples read (up to 400) and
                    // appends them at its end.
                    filteredBuffer[i] = filter(readBuffer[i]);
                }

                // Circular buffer: copy the new samples to the end of the spare buffer
                System.arraycopy(filteredBuffer, 0, spareWaveform, spareWaveform.length - lastReadCount,
                        lastReadCount);

                // Copy the remaining old contents to the start of the spare buffer
                System.arraycopy(waveform, lastReadCount, spareWaveform, 0, waveform.length - lastReadCount);

                // Swap the buffers
                float[] previousWaveform = waveform;
                // The array just handed to the listener becomes the spare and is overwritten on
                // the next read. A listener must copy it to keep it.
                waveform = spareWaveform;
                spareWaveform = previousWaveform;

                // Count the samples read so far
                totalSamples += lastReadCount;

                // Hand the waveform over once the buffer has been filled
                if (totalSamples > sampleBuffer.length) {
                     // Starts once more than 8000 samples have been read. At 400 per read, that is
                     // the 21st read.
                     listener.onAudioData(waveform);
                }

            }

            // We're finished retrieving WAV data
            recorder.stop();
        }
        catch (Throwable t) {
            android.util.Log.v("MicrophoneInput", "Error reading audio", t);
            // The loop has ended, so start may run it again.
            running = false;
        }
        finally {
            // Frees the native recorder and the microphone, also after an error.
            if (recorder != null)
                recorder.release();
        }

    }
}
