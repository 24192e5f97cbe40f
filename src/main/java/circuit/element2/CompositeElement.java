package circuit.element2;

import app.circuit.editor.CircuitState;
import circuit.element.Part;

import java.util.List;

public abstract class CompositeElement extends app.automaton.CompositeElement implements Branch {

    /**
     * 
     * Возвращает элементы, из которых состоит компонент
     * 
     */
    public abstract List<Branch> getElements();
	
	/**
	 * Задаёт свои собственные параметры, а также вызывает
	 * одноимённый метод всех дочерних элементов.
	 */
	@Override
	public void setProperties(Part part) {
		// Own settings are applied first, then every child gets the same part. getElements is
		// re-read on each call, so rebuilt children are reached.
		super.setProperties(part);
		for (var el: getElements()) {
			el.setProperties(part);
		}
	}
	
    /**
     * Дополнительно вызывает одноимённый метод всех дочерних компонентов.
     */
	@Override
	public void setState(CircuitState state) {
		super.setState(state);
        for (var el: getElements()) {
            el.setState(state);
        }
	}
}
