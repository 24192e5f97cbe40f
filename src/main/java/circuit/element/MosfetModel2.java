/*
 * MOSFET model element whose property registry is built fresh on each createProperties call, while
 * initialize installs a new MosfetParams card. The registry first gathers the inherited
 * temperature-model descriptors. It then adds an Area property bound to areaValue, VTO, Beta and
 * Lambda entries, the shared RS and RD properties, and Cgs and Cgd entries.
 */
package circuit.element;

public abstract class MosfetModel2 extends TemperatureModel {
    public static ComponentProperty area;
    public Quantity areaValue;

    public void initialize() {
        model = new MosfetParams();
    }

    public static ComponentProperty getAreaParam() {
        return area;
    }

    public PropertyRegistry createProperties() {
        return new PropertyRegistry() {
            {
                MosfetModel2.this.addDescriptors(this);
                ComponentProperty areaProperty = new ComponentProperty("Area", "", "1", "area") {
                    @Override
                    public Quantity getValue(Part part) {
                        return ((MosfetModel2)part).areaValue;
                    }

                    @Override
                    public void setValue(Part part, Quantity value) {
                        ((MosfetModel2)part).areaValue = value;
                    }
                };
                // Every build replaces the static handles area, vto, beta and lambda with new
                // objects, so they refer to the most recent registry.
                MosfetModel2.area = areaProperty;
                // Map put replaces any earlier entry under the same key.
                properties.put(areaProperty.key, areaProperty);
                ComponentProperty vto = MosfetParams.vto;
                ModelParamDElement vtoParam = new ModelParamDElement("VTO", "V", -2.0, "threshold voltage");
                MosfetParams.vto = vtoParam;
                properties.put(vtoParam.key, vtoParam);
                ModelParamEElement betaParam = new ModelParamEElement("Beta", "A/V²", 0.1, "beta");
                MosfetParams.beta = betaParam;
                properties.put(betaParam.key, betaParam);
                ModelParamFElement lambdaParam = new ModelParamFElement("Lambda", "(1/V)", 0.0, "lambda");
                MosfetParams.lambda = lambdaParam;
                properties.put(lambdaParam.key, lambdaParam);
                // RS and RD are static objects on MosfetParams shared by every registry. They
                // reach the resistances on the part's own card.
                this.register(MosfetParams.rs);
                this.register(MosfetParams.rd);
                ElementProperty cgsProperty = new ModelParamIElement("Cgs", "F", 0.0D, "cgs");
                properties.put(cgsProperty.key, cgsProperty);
                ElementProperty cgdProperty = new ValueParam("Cgd", "F", 0.0D, "cgd");
                properties.put(cgdProperty.key, cgdProperty);
            }
        };
    }
}
