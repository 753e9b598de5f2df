/*
 * Checks Filter band response maths and the Complex arithmetic behind it, building fresh objects
 * in each test. Gains are given in decibels, and responses are compared as linear amplitude
 * ratios, 10^(dB/20).
 */
package com.lanretra.syzygysubcontrol;

import static org.junit.Assert.assertEquals;

import com.lanretra.syzygysubcontrol.data.local.filter.Filter;
import com.lanretra.syzygysubcontrol.util.Complex;

import org.junit.Test;

/**
 * A band's response curves and copy.
 */
public class EqMathsTest {
    @Test
    public void aBandBoostsOrCutsByItsGainAtItsCentreAndLeavesFarFrequencies() {
        // At its own centre, 6 dB of gain gives 10^(6/20), about 1.995. Three decades above, at
        // 100000 Hz, the response is back to 1 within 0.01.
        Filter boost = new Filter(0, 1, 100, 1.0, 6, "device");
        assertEquals(Math.pow(10, 6 / 20.0), boost.getResponse(100), 1e-4);
        assertEquals(1.0, boost.getResponse(100000), 1e-2);
        Filter cut = new Filter(1, 1, 100, 1.0, -6, "device");
        assertEquals(Math.pow(10, -6 / 20.0), cut.getResponseAsDouble(100), 1e-4);
        // With zero gain the band is flat, so the centre response is 1 within 1e-6.
        cut.setGain(0);
        assertEquals(1.0, cut.getResponse(100), 1e-6);
    }

    @Test
    public void theNormalisedResponseAtTheCentreIsTheQuality() {
        Filter band = new Filter(0, 1, 80, 2.5, -12, "device");
        // At the centre the normalised response equals the quality, 2.5 and then 0.5 after
        // setQuality, whatever the -12 dB gain.
        assertEquals(2.5, band.getNormalizedResponse(80), 1e-5);
        band.setQuality(0.5);
        assertEquals(0.5, band.getNormalizedResponse(80), 1e-5);
    }

    @Test
    public void aCopyTakesFrequencyQualityAndGainAndKeepsItsOwnBand() {
        Filter band = new Filter(3, 2, 100, 1.0, 0, "device", "uid-3");
        // copyFrom takes frequency 200, quality 2.0 and 6 dB gain. Index 3, type 2, uid "uid-3"
        // and device id "device" stay as they were.
        band.copyFrom(new Filter(5, 1, 200, 2.0, 6, "other"));
        assertEquals(200, band.getFrequency());
        assertEquals(2.0, band.getQuality(), 0);
        assertEquals(Math.pow(10, 6 / 20.0), band.getResponse(200), 1e-4);
        assertEquals("uid-3", band.getUid());
        assertEquals("device", band.getDeviceId());
        assertEquals(3, band.getIndex());
        assertEquals(2, band.getType());
    }

    @Test
    public void complexNumbersDivideThroughTheReciprocal() {
        // Worked: 1/(3+4i) = (3-4i)/25 = 0.12-0.16i, and (5+5i)/(3+i) = (5+5i)(3-i)/10 =
        // (20+10i)/10 = 2+i.
        assertEquals(new Complex(0.12, -0.16), new Complex(3, 4).reciprocal());
        assertEquals(new Complex(2, 1), new Complex(5, 5).divide(new Complex(3, 1)));
        assertEquals(5.0, new Complex(3, -4).magnitude(), 0);
        // A negative imaginary part is written with a minus sign and its magnitude.
        assertEquals("3.0 - 4.0i", new Complex(3, -4).toString());
    }
}
