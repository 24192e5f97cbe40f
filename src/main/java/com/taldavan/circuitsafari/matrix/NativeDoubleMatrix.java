/*
 * Dense double matrix whose inversion is handed to LAPACK's dgesv in a native library loaded by
 * the static block. newMatrix, clone and reshape each produce a values array sized to the
 * dimensions set by the base class reshape. invert factors a copy of this matrix, solves into the
 * target matrix's own array, and throws MatrixException when the native call reports failure.
 */
package com.taldavan.circuitsafari.matrix;

import app.matrix.DenseMatrix;
import app.matrix.Matrix2;
import app.matrix.MatrixException;
import app.matrix.PermutationMatrix;
import app.tasks.TextUtil;

public class NativeDoubleMatrix extends DenseMatrix {

    static {
        System.loadLibrary("lapack_double");
    }


    @Override
    public Matrix2 newMatrix(int rows, int columns) {
        NativeDoubleMatrix m = new NativeDoubleMatrix();
        // superReshape sets the dimensions through the base class only, bypassing this class's
        // reshape override, so values is allocated once here.
        m.superReshape(rows, columns);
        m.values = new double[m.length];
        return m;
    }

    @Override
    public void invert(Matrix2 m) throws MatrixException {
        // A matrix with 0 rows returns at once and leaves m untouched.
        if (rows == 0) {
            return;
        }
        DenseMatrix inverse = (DenseMatrix)m;
        TextUtil.check(rows == columns);
        TextUtil.check(m.getRows() == rows);
        int n = rows;
        // The permutation array serves as dgesv's ipiv buffer, which the routine overwrites with
        // its pivot indices.
        PermutationMatrix p = new PermutationMatrix();
        assert(n == n);
        p.rows = p.columns = n;
        p.length = n * n;
        p.permutation = new int[n];
        for (int i = 0; i < n; i++) {
            p.permutation[i] = i;
        }
        // dgesv overwrites its A argument with the LU factors, so a copy is passed and this matrix
        // keeps its values.
        double[] a = values.clone();
        int lda = columns;
        // Passing m's own array makes the solution land in m in place, so m must hold the identity
        // before the call for it to receive the inverse.
        double[] b = inverse.values;
        int nrhs = m.getColumns();
        int ldb = m.getColumns();
        int[] ipiv = p.permutation;
        // LAPACK dgesv solves this * X = m, writing X into m
        int status = nativeDgesv(rows, nrhs, a, lda, ipiv, b, ldb);
        // dgesv returns a non-zero status for an illegal argument or a singular matrix, and both
        // cases raise MatrixException.
        if (status != 0) {
            throw new MatrixException();
        }
    }

    public native int nativeDgesv(int rows, int nrhs, double[] a, int lda, int[] ipiv, double[] b, int ldb);

    @Override
    public Object clone() {
        DenseMatrix m = new NativeDoubleMatrix();
        ((NativeDoubleMatrix)m).superReshape(rows, columns);
        // The copy gets its own values array, so changing the copy does not affect this matrix.
        m.values = values.clone();
        return m;
    }

    @Override
    public Matrix2 reshape(int rows, int columns) {
        super.reshape(rows, columns);
        // Reshaping discards the old contents and replaces them with a fresh zero-filled array of
        // the new length.
        values = new double[length];
        return this;
    }

    private Matrix2 superReshape(int rows, int columns) {
        return super.reshape(rows, columns);
    }
}
