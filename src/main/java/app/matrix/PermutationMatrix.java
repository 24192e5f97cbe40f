/*
 * Stores a square permutation matrix as one column index per row. get expands this on demand into
 * the 0/1 entries of the full matrix, and swapStrided supports only whole-row swaps within the
 * same matrix, done by swapping two indices. Building through newMatrix or writing through setAt
 * throws AssertionError. New instances therefore come from identity, then change only by row swaps
 * or clone.
 */
package app.matrix;

import java.util.Arrays;

/**
 * A {@link Matrix2} implementation using an array of indices: row {@code r} holds its single 1 in column
 * {@code permutation[r]}. Only row swaps are supported; instances are created with the {@link #identity} method.
 */
public class PermutationMatrix extends AbstractMatrix {

	/**
	 * permutation[r] is the column holding the single 1 in row r. Its length equals rows.
	 */
	public int[] permutation;

	@Override
	public Object clone() {
		PermutationMatrix m = new PermutationMatrix();
		m.rows = rows;
		m.columns = columns;
		m.length = rows * columns;
		m.permutation = permutation.clone();
		return m;
	}

	@Override
	public Matrix2 newMatrix(int rows, int columns) {
		throw new AssertionError();
	}

	public PermutationMatrix identity(int size) {
		PermutationMatrix matrix = new PermutationMatrix();
		if (size != size) {
			throw new AssertionError();
		}
		matrix.rows = size;
		matrix.columns = size;
		matrix.length = size * size;
		matrix.permutation = new int[size];
		for (int i = 0; i < size; i++) {
			matrix.permutation[i] = i;
		}
		return matrix;
	}

	@Override
	public double get(int i) {
		// The flat index is split into row i / columns and column i % columns. For example, with
		// permutation [1, 0] and 2 columns, i = 1 is row 0, column 1, which gives 1.
		return permutation[i / columns] == i % columns ? 1 : 0;
	}

	@Override
	public void setAt(int i, double value) {
		throw new AssertionError();
	}

	@Override
	public void swapStrided(int n, int ix, int incx, Matrix2 dstMat, int iy, int incy) {
		// The call is accepted only as a swap of the row starting at ix with the row starting at
		// iy in this same matrix. Both start indices must lie on row boundaries, and both steps
		// must be 1.
		if (this == dstMat && n % columns == 0 && ix % columns == 0 && incx == 1 && iy % columns == 0  && incy == 1) {
			int row1 = ix / columns;
			int row2 = iy / columns;
			int tmp = permutation[row1];
			permutation[row1] = permutation[row2];
			permutation[row2] = tmp;
		} else {
			throw new AssertionError();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Compares classes exactly, so a subclass instance never equals a PermutationMatrix. The
		// index arrays alone decide equality, since their length fixes the size.
		if (o == null || PermutationMatrix.class != o.getClass()) {
			return false;
		}
		PermutationMatrix op = (PermutationMatrix) o;
		return Arrays.equals(permutation, op.permutation);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(permutation);
	}
}
