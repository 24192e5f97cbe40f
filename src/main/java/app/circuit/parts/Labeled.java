/*
 * Interface for parts that supply a second label through getLabel2.
 */
package app.circuit.parts;

public interface Labeled {
  String getLabel2();
}
