package app.automaton;

import java.util.List;

/**
 * A model that names its pins.
 */
public interface PinNameProvider
{

List<String> getPinNames();

}
