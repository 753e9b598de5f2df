/*
 * Immutable complex number with double parts; each arithmetic method returns a new instance.
 * divide multiplies by the reciprocal, which is the conjugate scaled by 1/(re² + im²). For 0 + 0i
 * both reciprocal parts come out NaN. equals compares with ==, so 0.0 and -0.0 count as equal and
 * NaN never equals itself.
 */
package com.lanretra.syzygysubcontrol.util;

import java.util.Objects;

public class Complex {
    private final double real;
    private final double imaginary;

    public Complex(double real, double imaginary) {
        this.real = real;
        this.imaginary = imaginary;
    }

    public double magnitude() {
        // Math.hypot avoids overflow or underflow in the intermediate squares.
        return Math.hypot(this.real, this.imaginary);
    }

    public Complex divide(Complex c) {
        return multiply(c.reciprocal());
    }

    public Complex reciprocal() {
        // Example: for 3 + 4i, n is 25 and the result is 0.12 - 0.16i.
        double n = (this.real * this.real) + (this.imaginary * this.imaginary);
        return new Complex(this.real / n, -this.imaginary / n);
    }

    public Complex add(Complex c) {
        return new Complex(this.real + c.real, this.imaginary + c.imaginary);
    }

    public Complex multiply(Complex c) {
        return new Complex((this.real * c.real) - (this.imaginary * c.imaginary), (this.real * c.imaginary) + (this.imaginary * c.real));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || Complex.class != obj.getClass()) {
            return false;
        }
        Complex other = (Complex) obj;
        if (this.real == other.real && this.imaginary == other.imaginary) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same value.
        return Objects.hash(this.real + 0.0, this.imaginary + 0.0);
    }

    @Override
    public String toString() {
        // A -0.0 imaginary part also compares equal to 0.0 here, so only the real part is printed.
        if (this.imaginary == 0.0d) {
            return this.real + "";
        }
        if (this.real == 0.0d) {
            return this.imaginary + "i";
        }
        // Example: 2 - 3i prints as "2.0 - 3.0i".
        if (this.imaginary < 0.0d) {
            return this.real + " - " + (-this.imaginary) + "i";
        }
        return this.real + " + " + this.imaginary + "i";
    }
}
