package app.matrix;

public interface Matrix2 extends Cloneable {
    void flush();

    int getRows();

    int getColumns();

    int getLength();

    // y[offY + k * strideY] += alpha * this[offX + k * strideX] for k < blockLen
    void axpy(int blockLen, double alpha, int offX, int strideX, Matrix2 y, int offY, int strideY);

    // copies the non-zero elements of this matrix into y
    void copyTo(Matrix2 y);

    Object clone();

    void copyStrided(int blockLen, int offX, int strideX, Matrix2 tgtMat, int offY, int strideY);

    /**
     * The argument is a flat row-major index, row * columns + column, not a row number.
     */
    double get(int row);
    void setAt(int row, double value);


    //rows[r1] <-> rows[r2]
    void swapRows(int rowU, int rowL);


    /**
     * Multiplies len elements starting at off, stepping by stride.
     */
    void scale(int len, double factor, int off, int stride);


    void scaleRow(int rowIndex, double alpha);


    /**
     * Throws MatrixException when the matrix is singular.
     */
    void invert(Matrix2 inverse) throws MatrixException;
    // LU decomposition with partial pivoting; returns the sign of the row permutation
    double luDecompose(Matrix2 subMatricesOrNull, PermutationMatrix permutations, Matrix2... otherComponents) throws MatrixException;

    // forward or back substitution on one column of rhs
    void solveTriangular(Matrix2.TriangleHalf half, Pivoting pivoting, UnitDiagonal unitDiagonal, Matrix2 rhs, int offRhs, int strideRhs);
    void setElement(int rowIndex, int columnIndex, double value);
    /**
     * Creates a zero-filled matrix of the same kind; invert relies on this for the permuted
     * right-hand side.
     */
    Matrix2 newMatrix(int rows, int columns);
    double getElement(int rowIndex, int columnIndex);
    void addElement(int rowIndex, int columnIndex, double value);

    enum TriangleHalf
    {
        LOWER,
        UPPER,
    }

    enum UnitDiagonal
    {
        NO,
        YES,
    }

    enum Pivoting
    {
        NO,
        YES
    }

}
