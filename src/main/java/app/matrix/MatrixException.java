/*
 * A checked exception type that adds nothing to Exception: no fields, constructors or methods of
 * its own.
 */
package app.matrix;

public class MatrixException extends Exception {
}
