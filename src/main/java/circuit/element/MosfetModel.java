package circuit.element;

/**
 * MOSFET model card. The instance settings W and L live on the part (see Mosfet); every other
 * model parameter is held here and shared by the parts that use the same model.
 */
public class MosfetModel extends ModelCard {
    public Quantity auxiliaryValueD;
    public Quantity auxiliaryValueE;
    public Quantity auxiliaryValueF;
    public Quantity auxiliaryValueG;
    public Quantity auxiliaryValueJ;
    public Quantity auxiliaryValueK;
    public Quantity auxiliaryValueL;
    public Quantity auxiliaryValueM;
    public Quantity auxiliaryValueN;
    public Quantity auxiliaryValueO;
    public Quantity auxiliaryValueP;
    public Quantity sourceResistanceValue;
    public Quantity drainResistanceValue;
    public Quantity onResistanceValue;
    /**
     * VTO, KP and Lambda. Assigned each time a Mosfet registry is built; null before that.
     */
    public static ComponentProperty resistanceProperty;
    public static ComponentProperty capacitanceProperty;
    public static ComponentProperty inductanceProperty;
    /**
     * Defaults to 0.1 Ω; read from and written to the part's model card.
     */
    public static DoubleDefaultProperty sourceResistanceProperty = new DoubleDefaultProperty("RS", "Ω", 0.1, "source resistance") {
        @Override
        public Quantity getValue(Part part) {
            return modelOf(part).sourceResistanceValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            modelOf(part).sourceResistanceValue = value;
        }
    };
    public static DoubleDefaultProperty drainResistanceProperty = new DoubleDefaultProperty("RD", "Ω", 0.1, "drain resistance") {
        @Override
        public Quantity getValue(Part part) {
            return modelOf(part).drainResistanceValue;
        }

        @Override
        public void setValue(Part part, Quantity value) {
            modelOf(part).drainResistanceValue = value;
        }
    };

    public static MosfetModel modelOf(Part part) {
        // Throws ClassCastException unless the part is a ModelElement whose model is a
        // MosfetModel.
        return (MosfetModel)((ModelElement)part).getModel();
    }
}
