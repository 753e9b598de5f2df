/*
 * Robolectric tests of MicrophoneInput and FFT. A ShadowAudioRecord source feeds a known signal,
 * so the low-pass waveform handed to the callback can be checked. An FFT of a pure cosine is
 * checked bin by bin along with its window, and a length that is not a power of two is expected to
 * throw.
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.lanretra.syzygysubcontrol.util.audio.FFT;
import com.lanretra.syzygysubcontrol.util.audio.MicrophoneInput;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Microphone input and spectrum.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @After
    public void tearDown() {
        // The source is set statically on the shadow, so it is cleared here to keep it from
        // reaching later tests.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Feeds the recorder 400 samples a read, half a constant and half the highest frequency.
     */
    @Test
    public void theLowPassWaveformOf8000SamplesIsHandedOverOnlyAfter8000() throws Exception {
        AtomicInteger samplesRead = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Even indices get 1500 and odd ones 500, which is a mean of 1000 plus a 500
                // alternation at half the sample rate.
                for (int i = 0; i < sizeInShorts; i++)
                    audioData[offsetInShorts + i] = (short) (1000 + (i % 2 == 0 ? 500 : -500));
                samplesRead.addAndGet(sizeInShorts);
                return sizeInShorts;
            }
        });
        CountDownLatch handedOver = new CountDownLatch(1);
        int[] readBefore = new int[1];
        float[][] waveform = new float[1][];
        MicrophoneInput microphone = new MicrophoneInput(data -> {
            // Only the first handover is kept, and later callbacks are ignored.
            if (waveform[0] == null) {
                readBefore[0] = samplesRead.get();
                waveform[0] = data.clone();
                handedOver.countDown();
            }
        });
        microphone.start();
        assertTrue(handedOver.await(20, TimeUnit.SECONDS));
        microphone.stop();
        // The recorder and the microphone are let go.
        Field recorder = MicrophoneInput.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) recorder.get(microphone)).getState());

        // 8400 means 21 reads of 400 had happened by the first handover, while the waveform itself
        // holds 8000 values.
        assertEquals(8400, readBefore[0]);
        assertEquals(8000, waveform[0].length);
        // The constant passes and the alternation is filtered out.
        assertEquals(1000, waveform[0][7999], 5);
    }

    @Test
    public void theFftOfAToneHasItsPeakAtTheTonesBin() {
        FFT fft = new FFT(64);
        double[] real = new double[64];
        double[] imag = new double[64];
        // A cosine with 8 cycles over 64 points puts N/2 = 32 into bin 8 and into its mirror bin
        // 64 − 8 = 56, and nothing into other bins such as 9.
        for (int i = 0; i < 64; i++)
            real[i] = Math.cos(2 * Math.PI * 8 * i / 64);
        fft.transform(real, imag);
        assertEquals(32, Math.hypot(real[8], imag[8]), 1e-9);
        assertEquals(32, Math.hypot(real[56], imag[56]), 1e-9);
        assertEquals(0, Math.hypot(real[9], imag[9]), 1e-9);

        double[] window = fft.getWindow();
        assertEquals(0, window[0], 1e-9);
        assertEquals(0, window[63], 1e-9);
        assertEquals(1, window[32], 1e-2);
    }

    @Test(expected = RuntimeException.class)
    public void anFftLengthOtherThanAPowerOfTwoIsRefused() {
        new FFT(1000);
    }
}
