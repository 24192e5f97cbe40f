/*
 * Model card holding MOSFET operating values and the source and drain resistances. Its static RS
 * and RD properties each default to 0.1 Ω and reach the card through solverOf. vto, beta and
 * lambda stay null until a MosfetModel2 registry assigns them.
 */
package circuit.element;

public class MosfetParams extends ModelCard {
    public Quantity vgs;
    public Quantity vds;
    public Quantity vbs;
    public Quantity rsValue;
    public Quantity rdValue;
    public Quantity idValue;
    public Quantity gmValue;
    public static ComponentProperty vto;
    public static ComponentProperty beta;
    public static ComponentProperty lambda;
    public static DoubleDefaultProperty rs = new DoubleDefaultProperty("RS", "Ω", 0.1, "source resistance") {
        @Override
        public Quantity getValue(Part part) {
            return solverOf(part).rsValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            solverOf(part).rsValue = value;
        }
    };
    public static DoubleDefaultProperty rd = new DoubleDefaultProperty("RD", "Ω", 0.1, "drain resistance") {
        @Override
        public Quantity getValue(Part part) {
            return solverOf(part).rdValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            solverOf(part).rdValue = value;
        }
    };

    /**
     * Requires a ModelElement whose current model is a MosfetParams card; otherwise a cast throws
     * ClassCastException.
     */
    public static MosfetParams solverOf(Part part) {
        return (MosfetParams)((ModelElement)part).getModel();
    }
}
