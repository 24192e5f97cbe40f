/*
 * Dense matrix operations over row-major storage, where element (r, c) lives at flat index r ×
 * columns + c and subclasses supply raw element access. Inversion builds on the other routines:
 * the matrix is LU-decomposed with partial pivoting, the right-hand side is permuted to match the
 * row swaps, and each of its columns is then solved by forward substitution on the unit lower
 * triangle followed by back substitution on the upper triangle. The strided axpy, scale and copy
 * helpers carry all element-level arithmetic.
 */
package app.matrix;

import app.tasks.TextUtil;

import com.taldavan.circuitsafari.SimulatorService;

public abstract class AbstractMatrix implements Matrix2 {
    public int rows;
    public int columns;

    /**
     * Total element count, used as the bound for flat-index loops such as copyTo.
     */
    public int length;

    /**
     * The inverse argument is both the right-hand side read at the start and the destination of
     * the solution, so its contents on entry determine the result; decomposition works on the
     * result of clone rather than on this.
     */
    @Override
    public void invert(Matrix2 inverse) throws MatrixException {
        int rows = this.rows;
        int columns = this.columns;

        TextUtil.check(rows == columns);

        //check dimensions
        TextUtil.check(inverse.getRows() == this.rows);

        //apply LU decomposition
        Matrix2 lu = (Matrix2) clone();

        // identity permutation with one entry per row
        int size = this.rows;
        // The permutation starts as the identity because luDecompose requires it and records each
        // row swap into it.
        PermutationMatrix permutations = new PermutationMatrix();
        if (size != size) {
            throw new AssertionError();
        }
        permutations.rows = size;
        permutations.columns = size;
        permutations.length = size * size;
        permutations.permutation = new int[size];
        for (int index = 0; index < size; index++) {
            permutations.permutation[index] = index;
        }
        // Passing lu as its own sub-matrix target makes the decomposition compact: the multipliers
        // of L overwrite the zeros below the diagonal and U fills the rest.
        lu.luDecompose(lu, permutations);

        int nRhs;
        nRhs = inverse.getColumns();

        // Apply the row permutations to the right-hand side
        TextUtil.check(permutations.columns == inverse.getRows());

        int pivotRows = permutations.rows;

        // Row r of the permuted right-hand side is row permutation[r] of inverse, which applies
        // the pivoting row swaps before solving.
        Matrix2 identityPermutated = inverse.newMatrix(pivotRows, nRhs);
        if (inverse.getColumns() == 1) {
            for (int rhsRow = 0; rhsRow < pivotRows; rhsRow++) {
                identityPermutated.setAt(rhsRow, inverse.get(permutations.permutation[rhsRow]));
            }
        } else {
            int rhsLength = inverse.getColumns();
            for (int rhsRow = 0; rhsRow < pivotRows; rhsRow++) {
                inverse.copyStrided(rhsLength,             // blockLen
                        permutations.permutation[rhsRow] * rhsLength, // srcOff
                        1,                   // srcStride
                        identityPermutated,                     // tgtMat
                        rhsRow * rhsLength,   // tgtOff
                        1);                  // tgtStride
            }
        }

        // Zeroing inverse first is required because copyTo writes only non-zero entries; stale
        // values would otherwise survive at positions that are zero in the permuted copy.
        inverse.scale(inverse.getLength(), 0.0,  // block
                0,                  //off
                1);                 //stride: simple vector

        // ------------ recyling memory ------------
        identityPermutated.copyTo(inverse);
        identityPermutated = inverse;
        // -----------------------------------------

        //check matrix non-singularity
        for (int diagonal = 0; diagonal < this.rows; diagonal++) {
            // luDecompose never checks the last pivot, so this pass over the diagonal of U is what
            // catches a zero there.
            if (lu.get(diagonal * columns + diagonal) == 0.0) {
                throw new MatrixException();
            }
        }

        lu.flush();
        lu.flush();

        System.nanoTime();
        // forward and back substitution for each right-hand side column
        for (int rhsColumn = 0; rhsColumn < nRhs; rhsColumn++) {
            // With offset rhsColumn and stride nRhs the solver walks one column of the row-major
            // right-hand side; the lower solve uses an implied unit diagonal because the stored
            // multipliers exclude the ones of L.
            lu.solveTriangular(
                    Matrix2.TriangleHalf.LOWER,
                    Matrix2.Pivoting.NO,
                    Matrix2.UnitDiagonal.YES,
                    identityPermutated,
                    rhsColumn, nRhs);

            lu.solveTriangular(
                    Matrix2.TriangleHalf.UPPER,
                    Matrix2.Pivoting.NO,
                    Matrix2.UnitDiagonal.NO,
                    identityPermutated,
                    rhsColumn, nRhs);
        }
    }

    public abstract void swapStrided(int len, int offX, int strideX, Matrix2 y, int offY, int strideY);
    /**
     * A NaN is still stored; it only records the first such warning in the simulator service
     * unless errors are suppressed or a message is already pending.
     */
    @Override
    public void setElement(int rowIndex, int columnIndex, double value) {
        if (Double.isNaN(value)) {
            SimulatorService service = SimulatorService.instance;
            if (!service.errorsSuppressed && service.errorMessage == null) {
                service.errorMessage = " Attempt to store NaN in matrix";
            }
        }

        setAt(rowIndex * columns + columnIndex, value);
    }

    /**
     * Returns the row at or below currentRow with the largest absolute value in column currentRow;
     * ties keep the earlier row, and an all-zero column returns currentRow itself, which
     * luDecompose then rejects as singular. Example: column values 1, -4, 3 from currentRow down
     * select the second row.
     */
    public int findPivotRow(int currentRow) {
        double currentMaxCoef = 0;
        int currentBestRow = currentRow;

        for (int pivotScanRow = currentRow; pivotScanRow < rows; pivotScanRow++) {
            double currentCoef = Math.abs(this.get(pivotScanRow * columns + currentRow));
            if (currentCoef > currentMaxCoef) {
                currentBestRow = pivotScanRow;
                currentMaxCoef = currentCoef;
            }
        }
        return currentBestRow;
    }

    public void addAt(int index, double value) {
        setAt(index, get(index) + value);
    }
    /**
     * Gaussian elimination with partial pivoting over the first rows − 1 columns, requiring
     * columns ≥ rows and an identity permutation of matching size. Each row swap flips the
     * returned sign (two swaps give +1) and is mirrored in permutations, in every otherComponents
     * matrix and in a separate sub-matrix target; each otherComponents matrix also receives the
     * same row operations, as an augmented right-hand side would.
     */
    @Override
    public double luDecompose(Matrix2 subMatricesOrNull, PermutationMatrix permutations, Matrix2... otherComponents) throws MatrixException {
        int rows = this.rows;
        int columns = this.columns;

        //check dimensions
        TextUtil.check(this.columns >= this.rows);

        if (subMatricesOrNull != null && subMatricesOrNull != this) {
            TextUtil.check(subMatricesOrNull.getRows() == this.rows);
        }
        TextUtil.check(permutations.rows == this.rows);
        if (permutations.rows != permutations.columns) {
            throw new AssertionError();
        }
        if (!permutations.equals(permutations.identity(permutations.rows))) {
            throw new AssertionError();
        }

        for (Matrix2 componentRhs : otherComponents) {
            TextUtil.check(componentRhs.getRows() == this.rows);
        }

        double swapSignature = 1.0;

        for (int upperLeft = 0; upperLeft < this.rows - 1; upperLeft++) {
            //------------------- pivot selection ------------------
            int pivotRow = findPivotRow(upperLeft); // pivot elem. scan

            //-------------------- row swapping --------------------
            if (pivotRow != upperLeft) {
                swapSignature *= -1.0;

                swapRows(upperLeft, pivotRow);
                for (Matrix2 componentRhs : otherComponents) {
                    componentRhs.swapRows(upperLeft, pivotRow);
                }
                permutations.swapRows(upperLeft, pivotRow);
                if (subMatricesOrNull != null && subMatricesOrNull != this) {
                    subMatricesOrNull.swapRows(upperLeft, pivotRow);
                }
            }

            //-------------------- reduction  ----------------------

            double pivotCoef = this.get(upperLeft * columns + upperLeft);
            //check matrix singularity
            if (pivotCoef == 0.0) {
                throw new MatrixException();
            }

            int nextLower = upperLeft + 1;
            for (int lowerLeft = nextLower; lowerLeft < rows; lowerLeft++) {
                // Example: pivot 2 and entry 6 below it give ratio 3, so three times the pivot row
                // is subtracted from this row right of the diagonal, and the entry itself becomes
                // zero or, when stored in place, the multiplier 3.
                double pivotRatio = this.get(lowerLeft * columns + upperLeft) / pivotCoef;

                // subtract pivotRatio times the pivot row from the lower row, right of the diagonal
                this.axpy(columns - upperLeft - 1,
                        -pivotRatio,
                        upperLeft * columns + upperLeft + 1,
                        1,
                        this,
                        lowerLeft * columns + upperLeft + 1,
                        1);
                // Skipped when decomposing in place, because the next step stores the multiplier
                // at this very position.
                if (subMatricesOrNull != this) {
                    setAt(lowerLeft * columns + upperLeft, 0.0);
                }

                if (subMatricesOrNull != null) {
                    subMatricesOrNull.setAt(lowerLeft * columns + upperLeft, pivotRatio);
                }

                for (Matrix2 componentRhs : otherComponents) {
                    // run the same ops on the rhs matrix
                    int rhsColumns = componentRhs.getColumns();
                    componentRhs.axpy(rhsColumns,
                            -pivotRatio,
                            upperLeft * rhsColumns,
                            1,
                            componentRhs,
                            lowerLeft * rhsColumns,
                            1);
                }
            }
        }

        // A separate target receives an explicit unit diagonal so it holds the complete L factor.
        if (subMatricesOrNull != null && subMatricesOrNull != this) {
            for (int upperLeft = 0; upperLeft < this.rows; upperLeft++) {
                subMatricesOrNull.setAt(upperLeft * columns + upperLeft, 1.0);
            }
        }

        return swapSignature;
    }

    /**
     * Solves one column of rhs in place against the upper or lower triangle of a square matrix;
     * pivoting is not supported. Example for back substitution with U = [[2,1],[0,4]] and b =
     * [5,8]: x1 = 8 / 4 = 2, then x0 = (5 − 1 × 2) / 2 = 1.5.
     */
    @Override
    public void solveTriangular(TriangleHalf half, Pivoting pivoting, UnitDiagonal unitDiagonal, Matrix2 rhs, int offRhs, int strideRhs) {

        if (rows != columns || pivoting == Pivoting.YES) {
            throw new AssertionError();
        }


        if (half == Matrix2.TriangleHalf.UPPER) {
            // back substitution
            for (int iRow = rows - 1; iRow >= 0; iRow--) {
                int offXRow = iRow * strideRhs + offRhs;
                double x = rhs.get(offXRow);
                for (int lowerRow = iRow + 1; lowerRow < columns; lowerRow++) {
                    double coeff = this.get(iRow * columns + lowerRow);
                    x -= rhs.get(lowerRow * strideRhs + offRhs) * coeff;
                }
                if (unitDiagonal == UnitDiagonal.NO) {
                    double pivot = this.get(iRow * columns + iRow);
                    if (pivot == 0.0) {
                        throw new AssertionError();
                    }
                    x /= pivot;
                }
                rhs.setAt(offXRow, x);
            }
        } else {
            // LOWER: forward substitution
            for (int iRow = 0; iRow < rows; iRow++) {
                double x = rhs.get(iRow * strideRhs + offRhs);
                for (int upperRow = 0; upperRow < iRow; upperRow++) {
                    double coeff = this.get(iRow * columns + upperRow);
                    x -= rhs.get(upperRow * strideRhs + offRhs) * coeff;
                }
                if (unitDiagonal == UnitDiagonal.NO) {
                    double pivot = this.get(iRow * columns + iRow);
                    if (pivot == 0.0) {
                        throw new AssertionError();
                    }
                    x /= pivot;
                }
                rhs.setAt(iRow * strideRhs + offRhs,x);
            }
        }
    }

    @Override
    public abstract Object clone();

    @Override
    public void flush() {

    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    public int getRows() {
        return rows;
    }

    @Override
    public int getColumns() {
        return columns;
    }

    /**
     * Alpha of 1 and −1 use plain addition and subtraction, alpha 0 leaves y untouched, and zero
     * source entries are skipped because they cannot change y.
     */
    @Override
    public void axpy(int blockLen, double alpha, int offX, int strideX, Matrix2 y, int offY, int strideY) {
        int strideSource = strideX;
        int strideTarget = strideY;

        if (alpha == 1.0) {
            while (blockLen-- > 0) {
                double x = get(offX);
                if (x != 0.0) {
                    y.setAt(offY, y.get(offY) + x);
                }
                offX += strideSource;
                offY += strideTarget;
            }
        } else if (alpha == -1.0) {
            while (blockLen-- > 0) {
                double x = get(offX);
                if (x != 0.0) {
                    y.setAt(offY, y.get(offY) - x);
                }
                offX += strideSource;
                offY += strideTarget;
            }
        } else if (alpha != 0.0) { // muladd
            while (blockLen-- > 0) {
                double x = get(offX);
                if (x != 0.0) {
                    y.setAt(offY, alpha * x + y.get(offY));
                }
                offX += strideSource;
                offY += strideTarget;
            }
        }
    }

    /**
     * Only non-zero entries are written, so y must be zeroed beforehand for it to become an exact
     * copy.
     */
    @Override
    public void copyTo(Matrix2 y) {
        TextUtil.check(y.getRows() == rows &&
                y.getColumns() == columns);

        for (int index = 0; index < length; index++) {
            double value = get(index);
            if (value != 0.0) {
                y.setAt(index, value);
            }
        }
    }

    @Override
    public void copyStrided(int blockLen, int offX, int strideX, Matrix2 tgtMat, int offY, int strideY) {
        for (;blockLen-- > 0;) {
            tgtMat.setAt(offY, get(offX));
            offX += strideX;
            offY += strideY;
        }
    }

    @Override
    public void swapRows(int rowU, int rowL) {
        // Swaps two whole rows by exchanging their contiguous runs of columns elements in flat
        // storage.
        swapStrided(columns, rowU * columns, 1, this, rowL * columns, 1);
    }

    @Override
    public void scaleRow(int rowIndex, double alpha) {
        scale(columns, alpha, rowIndex * columns, 1);
    }

    /**
     * Zero entries are skipped because scaling cannot change them, which leaves those positions
     * unwritten.
     */
    @Override
    public void scale(int len, double alpha, int off, int stride) {
        for (;len-- > 0;) {
            double x = get(off);
            if (x != 0.0) {
                setAt(off, alpha * x);
            }
            off += stride;
        }
    }

    @Override
    public double getElement(int rowIndex, int columnIndex) {
        return get(rowIndex * columns + columnIndex);
    }

    @Override
    public void addElement(int rowIndex, int columnIndex, double value) {
        addAt(rowIndex * columns + columnIndex, value);
    }

    /**
     * Produces one bracketed row per line inside outer brackets, with comma-separated values.
     */
    @Override
    public String toString() {
        String s = "[";
        for (int rowIndex = 0; rowIndex < rows; rowIndex++) {
            s += "[";
            for (int columnIndex = 0; columnIndex < columns; columnIndex++) {
                s += get(rowIndex * columns + columnIndex);
                if (columnIndex != columns - 1) {
                    s += ", ";
                }
            }
            s += "]";

            if (rowIndex != rows - 1) {
                s += ",\n";
            }
        }
        s += "]";
        return s;
    }
}
