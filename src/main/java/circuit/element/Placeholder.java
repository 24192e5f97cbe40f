/*
 * An empty class with no fields, constructors or methods declared.
 */
package circuit.element;

public class Placeholder
{
}
