/*
 * Adds nothing to SubcircuitModel, so all behaviour comes from the parent class.
 */
package app.automaton;

public class ComponentStub extends SubcircuitModel {
}
