package circuit.element2;

import app.automaton.CircuitElement;

/**
 * Маркерный интерфейс для элементов, которые могут входить
 * в состав составного компонента.
 */
public interface Branch extends CircuitElement {
    
}
