/*
 * Base for semiconductor parts driven by a switch model. initialize gives each part a new
 * SwitchModel, getModel and setModel expose it, and an extra flag records whether the part starts
 * switched.
 */
package circuit.element;

public abstract class SwitchedSemiconductor extends ModelElement {

	public static BooleanProperty initiallySwitchedProp;
	public BooleanValue initiallySwitched;
	public ModelCard model;

	@Override
	public void initialize() {
		model = new SwitchModel();
	}
	
	@Override
	public void addDescriptors(PropertyRegistry descrs)  {
		// Standard properties come first, then the superclass's, then the flag;
		// initiallySwitchedProp is rebuilt on every call.
		addStandardProperties(descrs);
		super.addDescriptors(descrs);
		descrs.register(initiallySwitchedProp = new BooleanProperty("IsInitiallySwitched", false, "false", "true", "is initially switched") {
			public BooleanValue getFlag(Part e) { return ((SwitchedSemiconductor) e).initiallySwitched; }
			public void setFlag(Part e, BooleanValue v) { ((SwitchedSemiconductor) e).initiallySwitched = v; }
		});
	}

	public static BooleanProperty getInitiallySwitchedProp() { return initiallySwitchedProp; }

	@Override
	public ModelCard getModel() {
		return model;
	}

	@Override
	public void setModel(ModelCard model) {
		this.model = model;
	}

}
