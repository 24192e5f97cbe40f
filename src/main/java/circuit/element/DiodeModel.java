/*
 * Diode model element on the temperature-model base. initialize installs a fresh DiodeModel2 card,
 * the SPICE kind is DIODE with type name D, and addDescriptors appends an Area property bound to
 * areaValue after the inherited descriptors.
 */
package circuit.element;

import sim.state.CircuitState;

import java.util.Map;

public abstract class DiodeModel extends TemperatureModel {
    public Quantity areaValue;
    public static ComponentProperty area;

    public Map<String, Map<String, Quantity>> getModelTable(CircuitState state) {
        return state.dcSweeps;
    }

    public void initialize() {
        model = new DiodeModel2();
    }

    public static ComponentProperty getAreaParam() {
        return area;
    }

    public SpiceSimulation.ModelKind getModelKind() {
        return SpiceSimulation.ModelKind.DIODE;
    }

    public String getModelTypeName() {
        return "D";
    }

    public void addDescriptors(PropertyRegistry dscrList) {
        super.addDescriptors(dscrList);
        // Each call builds a new Area property and overwrites the static area field, so
        // getAreaParam returns the one from the latest addDescriptors call, or null before any
        // call.
        area = new ComponentProperty("Area", "", "1", "area") {
            @Override
            public Quantity getValue(Part part) {
                return ((DiodeModel) part).areaValue;
            }

            @Override
            public void setValue(Part part, Quantity value) {
                ((DiodeModel) part).areaValue = value;
            }
        };
        dscrList.register(area);
    }
}
