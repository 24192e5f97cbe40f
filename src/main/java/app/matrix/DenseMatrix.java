/*
 * A dense, row-major matrix stored in one double array, where element (row, col) sits at index row
 * * columns + col. Strided helpers (scale, axpy, copy, swap) walk that array with a start index
 * and step, which lets the same calls address rows or columns. findPivotRow and solveTriangular
 * provide the pivot search and the triangular solve. reshape and clone allocate fresh storage and
 * keep length and the one-row work buffer consistent with the dimensions. Operations taking
 * another matrix cast it to DenseMatrix and read its array directly.
 */
package app.matrix;

import java.util.Arrays;

/** A {@link Matrix2} implementation using {@code double[]}. */
public class DenseMatrix extends AbstractMatrix {

	/**
	 * Row-major storage of length rows * columns. reshape discards the previous contents.
	 */
	public double[] values;
	// Scratch buffer for contiguous swaps, one row long.
	public double[] work;

	@Override
	public Object clone() {
		DenseMatrix m = new DenseMatrix();
		m.rows = rows;
		m.columns = columns;
		// length is recomputed from the dimensions. The work buffer is freshly allocated rather
		// than shared, because swapStrided writes into it.
		m.length = rows * columns;
		m.values = values.clone();
		m.work = new double[columns];
		return m;
	}

	@Override
	public Matrix2 newMatrix(int rows, int columns) {
		DenseMatrix matrix = new DenseMatrix();
		matrix.reshape(rows, columns);
		return matrix;
	}

	/**
	 * Every call allocates zeroed storage, so a reshaped matrix starts all zero even when its size
	 * is unchanged.
	 */
	public Matrix2 reshape(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		this.length = rows * columns;
		this.values = new double[length];
		this.work = new double[columns];
		return this;
	}

	@Override
	public double get(int i) {
		return values[i];
	}

	@Override
	public void setAt(int i, double value) {
		values[i] = value;
	}

	@Override
	public void addAt(int i, double value) {
		values[i] += value;
	}

	@Override
	public void scale(int n, double f, int ia, int stride) {
		// Zero entries are skipped, so they stay exactly 0 even when f is infinite or NaN. Only f
		// == 0 with stride 1 clears the range outright.
		if (stride == 1) {
			if (f == 0.0) {
				Arrays.fill(values, ia, ia + n, 0.0);
			} else {
				while (n-- > 0) {
					if (values[ia] != 0.0) {
						values[ia] *= f;
					}
					ia++;
				}
			}
		} else {
			while (n-- > 0) {
				if (values[ia] != 0.0) {
					values[ia] *= f;
				}
				ia += stride;
			}
		}
	}

	@Override
	public void axpy(int n, double f, int ix, int incx, Matrix2 dstMat, int iy, int incy) {
		double[] dst = ((DenseMatrix) dstMat).values;
		// This computes dst[iy + k*incy] += f * x[ix + k*incx] for k from 0 to n-1. Factors 1 and
		// -1 avoid the multiply, and f == 0 leaves dst unchanged. For example, with f = 2, x = [1,
		// 0, 3] and dst = [1, 1, 1], dst becomes [3, 1, 7].
		if (f == 1.0) {
			if (incx == 1 && incy == 1) {
				while (n-- > 0) {
					double xval = values[ix++];
					if (xval != 0.0) dst[iy] += xval;
					iy++;
				}
			} else {
				while (n-- > 0) {
					double xval = values[ix];
					if (xval != 0.0) dst[iy] += xval;
					ix += incx;
					iy += incy;
				}
			}
		} else if (f == -1.0) {
			if (incx == 1 && incy == 1) {
				while (n-- > 0) {
					double xval = values[ix++];
					if (xval != 0.0) dst[iy] -= xval;
					iy++;
				}
			} else {
				while (n-- > 0) {
					if (values[ix] != 0.0) dst[iy] -= values[ix];
					ix += incx;
					iy += incy;
				}
			}
		} else if (f != 0.0) {
			if (incx == 1 && incy == 1) {
				while (n-- > 0) {
					double xval = values[ix++];
					if (xval != 0.0) dst[iy] = xval* f + dst[iy];
					iy++;
				}
			} else {
				while (n-- > 0) {
					double xval = values[ix];
					if (xval != 0.0) dst[iy] = xval * f + dst[iy];
					ix += incx;
					iy += incy;
				}
			}
		}
	}

	@Override
	public void copyTo(Matrix2 dest) {
		// Only nonzero entries are written. Positions where this matrix holds 0 keep whatever dest
		// already had, so dest should start zeroed.
		for (int i = 0; i < length; i++) {
			double v = values[i];
			if (v != 0.0) {
				dest.setAt(i, v);
			}
		}
	}

	@Override
	public void copyStrided(int n, int ix, int incx, Matrix2 dstMat, int iy, int incy) {
		double[] dst = ((DenseMatrix) dstMat).values;
		// The contiguous case uses System.arraycopy. The strided case copies element by element.
		if (incx == 1 && incy == 1) {
			System.arraycopy(values, ix, dst, iy, n);
		} else {
			while (n-- > 0) {
				dst[iy] = values[ix];
				ix += incx;
				iy += incy;
			}
		}
	}

	@Override
	public void swapStrided(int n, int ix, int incx, Matrix2 dstMat, int iy, int incy) {
		double[] dst = ((DenseMatrix) dstMat).values;
		if (incx == 1 && incy == 1) {
			// The contiguous swap stages through work, which holds only columns entries. n must
			// therefore not exceed the column count, or arraycopy throws
			// IndexOutOfBoundsException.
			System.arraycopy(values, ix, work, 0, n);
			System.arraycopy(dst, iy, values, ix, n);
			System.arraycopy(work, 0, dst, iy, n);
		} else {
			while (n-- > 0) {
				double savedX = values[ix];
				values[ix] = dst[iy];
				dst[iy] = savedX;
				ix += incx;
				iy += incy;
			}
		}
	}

	@Override
	public int findPivotRow(int col) {
		// Returns the row at or below col with the largest absolute value in column col. On ties
		// the first row found wins, and if every candidate is 0 (or NaN) col itself is returned.
		int maxIndex = col;
		double maxValue = 0.0;
		for (int row = col; row < rows; row++) {
			double v = values[row * this.columns + col];
			// Equivalent to |v| > maxValue without calling Math.abs. NaN entries are never chosen.
			if (v > maxValue || -v > maxValue) {
				maxIndex = row;
				maxValue = v < 0.0 ? -v : v;
			}
		}
		return maxIndex;
	}

	@Override
	public void solveTriangular(TriangleHalf half, Pivoting pivoting, UnitDiagonal unitDiagonal,
								   Matrix2 x, int ix, int incx) {

		// Only square, unpivoted solves are accepted. The right-hand side is read from x at ix,
		// ix+incx, and so on, and is overwritten in place with the solution.
		if (rows != columns || pivoting == Pivoting.YES) {
			throw new AssertionError();
		}

		double[] xval = ((DenseMatrix) x).values;

		if (half == TriangleHalf.UPPER) {
			// Back substitution from the last row upward. For example, with upper rows [2, 1] and
			// [0, 4] and b = [5, 8], x1 = 8/4 = 2, then x0 = (5 - 1*2)/2 = 1.5. The lower branch
			// runs the same way forward from row 0.
			for (int i = rows; --i >= 0;) {
				int j = i * incx + ix;
				double xi = xval[j];
				for (int h = i + 1; h < columns; h++) {
					xi -= values[i * columns + h] * xval[h * incx + ix];
				}
				if (unitDiagonal == UnitDiagonal.NO) {
					double dval = values[i * columns + i];
					// A zero pivot on a non-unit diagonal stops the solve with an AssertionError
					// instead of producing infinities.
					if (dval == 0.0) {
						throw new AssertionError();
					}
					xi /= dval;
				}
				xval[j] = xi;
			}
		} else {
			for (int i = 0; i < rows; i++) {
				int j = i * incx + ix;
				double xi = xval[j];
				for (int h = 0; h < i; h++) {
					xi -= values[i * columns + h] * xval[h * incx + ix];
				}
				if (unitDiagonal == UnitDiagonal.NO) {
					double dval = values[i * columns + i];
					if (dval == 0.0) {
						throw new AssertionError();
					}
					xi /= dval;
				}
				xval[j] = xi;
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		DenseMatrix that = (DenseMatrix) o;

		if (rows != that.rows) {
			return false;
		}
		if (columns != that.columns) {
			return false;
		}

		// The work buffer is scratch space and is left out, so equality depends only on the
		// dimensions and values. hashCode uses the same fields.
		return Arrays.equals(values, that.values);
	}

	@Override
	public int hashCode() {
		int result = Arrays.hashCode(values);
		result = 31 * result + rows;
		result = 31 * result + columns;
		return result;
	}
}
