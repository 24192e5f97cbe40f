package com.taldavan.circuitsafari.matrix;

import app.matrix.Matrix2;
import app.matrix.MatrixException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Job 22: the LU solve through liblapack_double (stubs/native/lapack_double.c, Debian's dgesv).
 * Run in Robolectric's sandbox, as the app's callers are: the JVM loads a JNI library
 * into one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeDoubleMatrixTest {

    static NativeDoubleMatrix matrix(int rows, int columns, double... values) {
        NativeDoubleMatrix m = (NativeDoubleMatrix) new NativeDoubleMatrix().newMatrix(rows, columns);
        for (int i = 0; i < values.length; i++) m.setAt(i, values[i]);
        return m;
    }

    @Test
    public void solvesSmallSystem() throws MatrixException {
        // 2x + y + z = 7, x + 3y + 2z = 13, x + 4y = 9: x = 1, y = 2, z = 3 (row-major, not symmetric)
        NativeDoubleMatrix a = matrix(3, 3, 2, 1, 1, 1, 3, 2, 1, 4, 0);
        NativeDoubleMatrix b = matrix(3, 1, 7, 13, 9);
        a.invert(b);
        assertEquals(1.0, b.get(0), 1e-12);
        assertEquals(2.0, b.get(1), 1e-12);
        assertEquals(3.0, b.get(2), 1e-12);
    }

    @Test
    public void invertsWithIdentity() throws MatrixException {
        double[] values = {4, 7, 0, 2, 6, 1, 0, 3, 5};
        NativeDoubleMatrix a = matrix(3, 3, values);
        Matrix2 inverse = matrix(3, 3, 1, 0, 0, 0, 1, 0, 0, 0, 1);
        a.invert(inverse);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                double sum = 0;
                for (int k = 0; k < 3; k++) sum += values[r * 3 + k] * inverse.get(k * 3 + c);
                assertEquals("(" + r + "," + c + ")", r == c ? 1.0 : 0.0, sum, 1e-12);
            }
        }
    }

    @Test(expected = MatrixException.class)
    public void singularMatrixThrows() throws MatrixException {
        matrix(2, 2, 1, 2, 2, 4).invert(matrix(2, 1, 1, 1));
    }
}
