package circuit.element;

public class CurrentSourceModel extends SourceComponent {
    /**
     * One registry shared by every current source. Building it assigns currentProperty, which is
     * declared without an initializer, so that assignment survives static initialization.
     */
    public static PropertyRegistry currentParams = new PropertyRegistry() {
        {
                addStandardProperties(this);
                // Stored in the part's transferFunctionValue; defaults to 1 A.
                register(CurrentSourceModel.currentProperty = new ComponentProperty("Current", "A", "1") {
                    @Override
                    public Quantity getValue(Part part) {
                        return ((SourceComponent)part).transferFunctionValue;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((SourceComponent)part).transferFunctionValue = value;
                    }
                });
        }
    };
    public static ComponentProperty currentProperty;

    public PropertyRegistry createProperties() {
        return currentParams;
    }
}
