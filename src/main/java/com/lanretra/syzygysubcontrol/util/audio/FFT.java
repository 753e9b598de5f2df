/*
 * Radix-2 in-place complex FFT with precomputed twiddle tables and a Blackman window. The
 * constructor rejects sizes that are not powers of two, stores cos and sin of -2πi/size for the
 * first half of the indexes, and computes the window. transform reorders the arrays by
 * bit-reversed index and then runs one butterfly pass per level. getWindow returns the stored
 * array itself, so any change a caller makes to it persists.
 */
package com.lanretra.syzygysubcontrol.util.audio;

public class FFT {
    int size;
    int levels;
    double[] cosTable;
    double[] sinTable;
    double[] window;

    public FFT(int size) {
        this.size = size;
        // Example: size 8 gives 3 levels and passes the check; size 12 also gives 3, but 1 << 3 is
        // 8, so the constructor throws.
        levels = (int) (Math.log(size) / Math.log(2));
        if (size != (1 << levels)) {
            throw new RuntimeException("FFT length must be power of 2");
        }
        cosTable = new double[size / 2];
        sinTable = new double[size / 2];
        for (int i = 0; i < size / 2; i++) {
            // The negative exponent makes this a forward transform; the output is not divided by
            // size.
            cosTable[i] = Math.cos(-2 * Math.PI * i / size);
            sinTable[i] = Math.sin(-2 * Math.PI * i / size);
        }
        computeWindow();
    }

    /**
     * In-place transform of the data given as separate arrays of
     * real and imaginary components, both of the FFT length.
     */
    public void transform(double real[], double imag[]) {
        /* Bit-reverse */
        int j = 0;
        int n2 = size / 2;
        // Index 0 and index size - 1 are their own bit reversals, so the loop skips them.
        for (int i = 1; i < size - 1; i++) {
            int n1 = n2;
            while (j >= n1) {
                j = j - n1;
                n1 = n1 / 2;
            }
            j = j + n1;

            // Swapping only when i < j exchanges each pair once instead of twice.
            if (i < j) {
                double t1 = real[i];
                real[i] = real[j];
                real[j] = t1;
                t1 = imag[i];
                imag[i] = imag[j];
                imag[j] = t1;
            }
        }

        /* FFT */
        int n1 = 0;
        n2 = 1;

        for (int i = 0; i < levels; i++) {
            n1 = n2;
            n2 = n2 * 2;

            int a = 0;

            for (j = 0; j < n1; j++) {
                double c = cosTable[a];
                double s = sinTable[a];
                // Steps the twiddle index by size / n2. Example: for size 8 the step is 4 in the
                // first pass and 1 in the last pass, which reads entries 0 to 3.
                a += 1 << (levels - i - 1);

                for (int k = j; k < size; k = k + n2) {
                    // (t1, t2) is the twiddle factor times the lower element of the butterfly
                    // pair.
                    double t1 = c * real[k + n1] - s * imag[k + n1];
                    double t2 = s * real[k + n1] + c * imag[k + n1];
                    real[k + n1] = real[k] - t1;
                    imag[k + n1] = imag[k] - t2;
                    real[k] = real[k] + t1;
                    imag[k] = imag[k] + t2;
                }
            }
        }
    }

    public double[] getWindow() {
        return window;
    }

    // Blackman window
    protected void computeWindow() {
        window = new double[size];

        for (int i = 0; i < window.length; i++) {
            // The window is symmetric, and both endpoints come out as 0.42 - 0.50 + 0.08, which is
            // zero.
            window[i] = 0.42 - 0.50 * Math.cos((2 * Math.PI * i) / (size - 1)) + 0.08 * Math.cos((4 * Math.PI * i) / (size - 1));
        }

    }

}
