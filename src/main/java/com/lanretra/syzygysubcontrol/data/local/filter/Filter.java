/*
 * Holds one filter's settings for a device (index, type, centre frequency, Q and gain) together
 * with a UID key, and evaluates its magnitude response. The constructors and the frequency,
 * quality and gain setters all call updateCoefficients, as does copyFrom. That method rebuilds the
 * six complex coefficients that getResponse evaluates. computeResponse evaluates the same
 * second-order form with caller-supplied real coefficients. Both normalize the queried frequency
 * by the filter's frequency.
 */
package com.lanretra.syzygysubcontrol.data.local.filter;

import com.lanretra.syzygysubcontrol.util.Complex;

import java.util.UUID;

public class Filter {
    /**
     * Fixed at construction. The database uses it as the key for updates.
     */
    private final String uid;

    private final String deviceId;

    private int index;

    private int type;

    private int frequency;

    private double quality;

    private double gain;

    /**
     * A new filter gets a random UUID. The seven-argument form keeps a stored UID when rows are
     * loaded.
     */
    public Filter(int index, int type, int freq, double q, double gain, String deviceId) {
        this(index, type, freq, q, gain, deviceId, UUID.randomUUID().toString());
    }

    public Filter(int index, int type, int freq, double q, double gain, String deviceId, String uid) {
        this.index = index;
        this.type = type;
        this.frequency = freq;
        this.quality = q;
        this.gain = gain;
        this.deviceId = deviceId;

        // A UID is used for saving and retrieving filters from the database
        this.uid = uid;
        // Coefficients are built here so getResponse is valid right after construction.
        updateCoefficients();
    }

    public float getResponse(int freq) {
        // s = j·freq/frequency, so at freq equal to frequency s is j and s² is -1. frequency must
        // be nonzero for s to be finite.
        Complex s = new Complex(0, (double) freq / frequency);

        // s^2
        Complex s0xs = s.multiply(s);

        Complex x = s0xs.multiply(numerator0);
        x = x.add(s.multiply(numerator1));
        x = x.add(numerator2);

        Complex y = s0xs.multiply(denominator0);
        y = y.add(s.multiply(denominator1));
        y = y.add(denominator2);

        // Returns |(s² + b0·s + 1)/(s² + b1·s + 1)|. At the centre frequency this reduces to
        // b0/b1, which equals the linear gain: for +6 dB that is about 1.995.
        return (float)x.divide(y).magnitude();
    }

    /**
     * The b values weight s², s and 1 in the numerator, and the a values do the same in the
     * denominator. All are taken as real.
     */
    public float computeResponse(int freq, double b0, double b1, double b2, double a0, double a1, double a2) { 
        Complex s = new Complex(0, (double) freq / frequency);

        // s^2
        Complex s0xs = s.multiply(s);

        Complex x = s0xs.multiply(new Complex(b0, 0));
        x = x.add(s.multiply(new Complex(b1, 0)));
        x = x.add(new Complex(b2, 0));

        Complex y = s0xs.multiply(new Complex(a0, 0));
        y = y.add(s.multiply(new Complex(a1, 0)));
        y = y.add(new Complex(a2, 0));

        return (float)x.divide(y).magnitude();
    }

    /**
     * Set only by updateCoefficients. The first and third of each triple are always 1.
     */
    private Complex numerator0;
    private Complex numerator1;
    private Complex numerator2;
    private Complex denominator0;
    private Complex denominator1;
    private Complex denominator2;

    /**
     * Copies only frequency, quality and gain. uid, deviceId, index and type keep their own
     * values. Returns this so calls can chain.
     */
    public Filter copyFrom(Filter f) {
        this.frequency = f.getFrequency();
        this.quality = f.getQuality();
        this.gain = f.getGain();
        updateCoefficients();
        return this;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setGain(double gain) {
        this.gain = gain;
        updateCoefficients();
    }

    public float getNormalizedResponse(int freq) {
        // Evaluates 1/(s² + s/Q + 1), which at the centre frequency gives |1/(j/Q)| = Q. For
        // example, Q 2 gives 2.
        return computeResponse(freq, 0, 0,1,1, 1/quality, 1);
    }

    public int getFrequency() {
        return frequency;
    }

    public void setQuality(double quality) {
        this.quality = quality;
        updateCoefficients();
    }

    public double getGain() {
        return gain;
    }

    public double getResponseAsDouble(int freq) {
        // Widens getResponse's float, so the precision stays that of a float.
        return getResponse(freq);
    }

    public int getIndex() {
        return index;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
        updateCoefficients();
    }

    public double getQuality() {
        return quality;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public void updateCoefficients() {
        // Linear amplitude of the gain in dB; for a cut the Q is scaled by it
        double a = Math.pow(10.0, gain / 20.0);

        // For a cut, Q is multiplied by the linear gain. At -6 dB, a ≈ 0.501 and aq ≈ 0.501·Q,
        // giving b0 = 1/Q and b1 ≈ 2/Q, so the centre magnitude b0/b1 ≈ 0.501. For a boost, aq is
        // Q, b0 = a/Q and b1 = 1/Q.
        double aq = (gain >= 0) ? quality : quality * a;
        double b0 = a / aq;
        double b1 = 1 / aq;
        numerator0 = new Complex(1, 0);
        numerator1 = new Complex(b0, 0);
        numerator2 = new Complex(1, 0);
        denominator0 = new Complex(1, 0);
        denominator1 = new Complex(b1, 0);
        denominator2 = new Complex(1, 0);
    }

    @Override
    public String toString() {
        return "Filter{" +
                "uid='" + uid + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", index=" + index +
                ", type=" + type +
                ", fc=" + frequency +
                ", q=" + quality +
                ", g=" + gain +
                '}';
    }
}
