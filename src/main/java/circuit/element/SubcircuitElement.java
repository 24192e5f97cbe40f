/*
 * Models a placed subcircuit instance whose behaviour comes from another loaded file or from SPICE
 * text held on its SubcircuitModel. Property objects, most of them static and shared by all
 * instances, read and write the file, model-name, value, recursion and reverse-engineer settings.
 * When a value actually changes, they raise the simulator service's change or recompile flags.
 * Choosing a file runs resolveModelName, which picks a model name from the instances that file
 * defines. compile then rebuilds the SubcircuitModel: it extracts the .SUBCKT text, gathers the
 * inner netlist's parts and connections, and derives the external pins from the sheet's pin
 * symbols.
 */
package circuit.element;

import app.tasks.TextUtil;
import app.expr.StringLiteral;
import app.automaton.CircuitElement;
import app.automaton.Node;
import app.automaton.PartPin;
import app.automaton.PinSource;
import app.automaton.SubcircuitModel;
import app.circuit.element2.Resistor;
import app.circuit.editor.CircuitState;
import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.GroundSymbol;
import app.circuit.parts.NetNameSymbol;
import app.circuit.parts.PinSymbol;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses supply getPinIndices. The remaining state lives in the attribute-value fields below,
 * which the property objects replace with new objects when a value changes.
 */
public abstract class SubcircuitElement extends Part {

	public BooleanValue reverseEngineerValue;

	public BooleanValue recursiveValue;

	public StringAttributeValue fileValue;

	public StringAttributeValue modelValue;
	
	public int sortIndex;

	/**
	 * Returned as the reference designator and used as the first segment of the model name that
	 * compile builds when it is not switched on.
	 */
	public String instanceName;

	public BooleanProperty recursiveProperty;
	
	/**
	 * An empty array here changes how the File property filters single-subcircuit files; see its
	 * getOptions.
	 */
	public abstract int[] getPinIndices();

	/**
	 * A recursive part has no display name. A file ending in .lcs is shown by its file name, and
	 * any other file by the chosen model name.
	 */
	public String getDisplayName() {
		if (recursiveValue.enabled) {
			return "";
		}
		else {
			if (recursiveValue.enabled || getFileName().toLowerCase(Locale.ENGLISH).endsWith(".lcs")) {
				return getFileName();
			} else {
				return modelValue.displayText;
			}
		}
	}

	@Override
	public String getReferenceDesignator() {
		return instanceName;
	}

	/**
	 * An explicitly entered datasheet wins. Otherwise the first FrameSymbol met layer by layer
	 * supplies it, searched in the part's own netlist or, for a recursive part, in whichever
	 * circuit the service is editing. The result is empty when no frame is found or the circuit is
	 * null.
	 */
	@Override
	public String getDatasheet() {
		if (!datasheet.displayText.isEmpty()) {
			return datasheet.displayText;
		}
		CircuitState c = getNetlist();
		if (recursiveValue.enabled) {
			c = SimulatorService.instance.useAlternateEditor ? SimulatorService.instance.alternateEditor : SimulatorService.instance.circuit;
		}
		if (c != null) {
			for (int i = 0; i < c.getLayerCount(); i++) {
				Iterator iterator = PaintUtil.iteratorForLayer(c, i);
				while (iterator.hasNext()) {
					ElementInterface elt = (ElementInterface)iterator.next();
					if (elt instanceof FrameSymbol) {
						return elt.getNode().getDatasheet();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Unlike getDatasheet there is no null check or recursive case, and the frame's node is
	 * expected to be SheetSettings, whose title becomes the suffix.
	 */
	@Override
	public String getSuffix() {
		CircuitState c = getNetlist();
		for (int i = 0; i < c.getLayerCount(); i++) {
			Iterator iterator = PaintUtil.iteratorForLayer(c, i);
			while (iterator.hasNext()) {
				ElementInterface elt = (ElementInterface)iterator.next();
				if (elt instanceof FrameSymbol) {
					return ((SheetSettings)elt.getNode()).title.displayText;
				}
			}
		}
		return "";
	}

	/**
	 * Returns empty here, so valueProperty4 offers only the display name unless a subclass
	 * overrides this.
	 */
	public String getSourceName() {
		return "";
	}

	/**
	 * Filename for a .SUBCKT.
	 */
	public String getFileName() {
		// This is the display text rather than the raw text, so an entry written as a {...}
		// expression yields its displayed form.
		if (recursiveValue.enabled) {
			return "";
		}
		else {
			return fileValue.displayText;
		}
	}

	/**
	 * A single shared instance; it stores nothing itself and always reads and writes the
	 * modelValue of the part it is given.
	 */
	public static ModelNameProperty modelNameProperty = new ModelNameProperty("ModelName", "foobar", "model name");

	public static ChoiceParam fileProperty;

	public static ModelNameProperty getModelNameProperty() {
		return modelNameProperty;
	}
	/**
	 * The options are the display name without its extension, plus the source name's last
	 * colon-separated segment when that is non-empty, sorted. For example, a source of "lib:AMP"
	 * adds "AMP".
	 */
	public static ChoiceParam valueProperty4=new ChoiceParam("Value", "", "value") {
		@Override
		public List<String> getOptions(Part part){
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			List<String> ret=new ArrayList<String>();
			ret.add(TextUtil.stripExtension(subcircuitElement.getDisplayName()));
			String sourceName = subcircuitElement.getSourceName();
			int colonIndex = sourceName.lastIndexOf(':');
			if (colonIndex != -1) {
				sourceName = sourceName.substring(colonIndex + 1);
			}
			if (!sourceName.isEmpty()) {
				ret.add(sourceName);
			}

			Collections.sort(ret);
			return ret;
		}
		@Override
		public void setValueObject(Part part,StringAttributeValue value){
			((SubcircuitElement)part).value4 =(value);
		}
		@Override
		public StringAttributeValue getValueObject(Part part){
			return ((SubcircuitElement)part).value4;
		}
	};

	@Override
	public ElementProperty valueProperty() {
		return valueProperty4;
	}

	public StringAttributeValue value4;
	@SuppressWarnings("Convert2Lambda")
	public static BooleanProperty reverseEngineerProperty = new BooleanProperty("ReverseEngineer", false, "off", "on", "reverse engineer") {
		@Override
		public BooleanValue getFlag(Part part) {
			return ((SubcircuitElement)part).reverseEngineerValue;
		}
		@Override
		public void setFlag(Part part, BooleanValue flag) {
			((SubcircuitElement)part).reverseEngineerValue = flag;
		}
	};

	public static ChoiceParam getFileProperty() {
		return fileProperty;
	}

	public static BooleanProperty getReverseEngineerProperty() {
		return reverseEngineerProperty;
	}

	/**
	 * Both accessors assume the part's circuit field holds a SubcircuitModel; the cast fails
	 * otherwise.
	 */
	public CircuitState getNetlist() {
		return getSubcircuit().solverState;
	}

	public SubcircuitModel getSubcircuit() {
		return (SubcircuitModel)circuit;
	}

	/**
	 * Only acts when the file is non-.lcs, set, found by findFile, and both model and file are
	 * plain string literals rather than expressions. It keeps the current model name if the file
	 * defines it; otherwise it picks a replacement.
	 */
	public final void resolveModelName() {
		String fileName = fileValue.displayText;
		fileName = fileName.toUpperCase(Locale.ENGLISH).trim();
		// The name is upper-cased before lookup and before stripExtension, so "amp.lib" is matched
		// against an instance key "AMP".
		sim.state.CircuitState circuitFile = FullscreenActivity.instance.findFile(fileName);
		if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".lcs") &&
				!fileName.equals("".toUpperCase(Locale.ENGLISH)) && circuitFile != null) {
			if (modelValue.parsedValue instanceof StringLiteral && fileValue.parsedValue instanceof StringLiteral) {
				Map<String, AbstractSimulatedPart> instances = circuitFile.instances;
				if (!instances.isEmpty()) {
					// Example: the file AMP.LIB defines AMP and BUF and the current model is OLD,
					// so the model becomes AMP.
					if (instances.get(modelValue.displayText) == null) {
						modelValue = fileValue;
						// If there is a .SUBCKT named the same as the file, use it as the default
						if (instances.get(TextUtil.stripExtension(fileName)) != null) {
							modelValue = new StringAttributeValue(TextUtil.stripExtension(fileName));
						}
						else {
							// Without a name match, the first key in the map's iteration order is
							// used, skipping TOP_LEVEL when the file defines more than one
							// instance.
							Iterator<String> iter = instances.keySet().iterator();
							String firstName = iter.next();
							modelValue = new StringAttributeValue(firstName);

							if (firstName.equals("TOP_LEVEL") && instances.size() > 1) {
								modelValue = new StringAttributeValue(iter.next());
							}
						}
					}
				}
				else {
					// A file with no instances leaves the model blank.
					modelValue = new StringAttributeValue("");
				}
				String message = referenceDesignator.displayText + " in " + fileValue + " modelName set to " + this.modelValue + " via fileName attribute of " + fileName;
			}
		}
	}

	@SuppressWarnings("Convert2Lambda")
	public static class ModelNameProperty extends ChoiceParam {
		public ModelNameProperty(String theName, String theDefaultValue, String text) {
			super(theName, theDefaultValue, text);
		}
		@Override
		public void assignValue(Part part, StringAttributeValue proposed) {
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			// For an expression, the proposed display text is used; for plain text, the text
			// itself.
			String displayText = proposed.text.trim().startsWith("{")?proposed.displayText:proposed.text;
			
			displayText = displayText.toUpperCase(Locale.ENGLISH).trim();
			StringAttributeValue newValue = new StringAttributeValue(proposed.text.toUpperCase(Locale.ENGLISH).trim(), displayText);
			if (!newValue.equals(subcircuitElement.modelValue)) {
				subcircuitElement.modelValue = newValue;
				if (SimulatorService.instance != null) {
					SimulatorService.instance.circuitChanged = true;
				}
			}
		}
		@Override
		public void assign(Part part, String proposed) {
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			
			// For an expression typed as a string, the existing model's display text is kept, or
			// null if no model is set yet.
			String displayText = proposed.trim().startsWith("{")?(subcircuitElement.modelValue==null?null:subcircuitElement.modelValue.displayText):proposed.toUpperCase(Locale.ENGLISH).trim();
			
			StringAttributeValue newValue = new StringAttributeValue(proposed.toUpperCase(Locale.ENGLISH).trim(), displayText);
			if (!newValue.equals(subcircuitElement.modelValue)) {
				// The first assignment, while modelValue is still null, does not mark the circuit
				// changed.
				if (subcircuitElement.modelValue != null && SimulatorService.instance != null) {
					SimulatorService.instance.circuitChanged = true;
				}
				subcircuitElement.modelValue = newValue;
			}
		}

		@Override
		public void setValueObject(Part part, StringAttributeValue proposed) {
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			assignValue(part, proposed);
			// Unlike assignValue, this requires SimulatorService.instance to be set and always
			// requests a recompile, even when the value is unchanged.
			SimulatorService.instance.setRecompileNeeded(true);
		}

		@Override
		public StringAttributeValue getValueObject(Part part) {
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			return subcircuitElement.modelValue;
		}

		@Override
		public List<String> getOptions(Part part) {
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			List<String> ret=new ArrayList<String>();

			String fn = subcircuitElement.getFileName();
			sim.state.CircuitState netlist = FullscreenActivity.instance.findFile(fn);
			if (netlist == null) {
				return ret;
			}
			else if (netlist.fileName == null) {
				throw new AssertionError();
			}
			else if (netlist.fileName.toUpperCase(Locale.ENGLISH).endsWith(".LCS")) {
				ret.add(netlist.fileName);
			}
			else {
				ret.addAll(netlist.instances.keySet());
				AbstractSimulatedPart abstractSimulatedPart = netlist.instances.get("TOP_LEVEL");
				// TOP_LEVEL stays an option only when it exists and its layer-0 part map is
				// non-empty.
				if (abstractSimulatedPart == null || abstractSimulatedPart.getLabelStyle().getPartMap(0).isEmpty()) {
					ret.remove("TOP_LEVEL");
				}
			}
			Collections.sort(ret);
			return ret;
		}
	}

	/**
	 * Unlike the model name, the file text is trimmed but keeps its case here.
	 */
	public abstract static class FileNameProperty extends TextProperty {
		public FileNameProperty(String name, String defaultValue, String text) {
			super(name, defaultValue, text);
		}

		@Override
		public void assign(Part part, String proposed) {
			SubcircuitElement subcircuitElement = (SubcircuitElement)part;
			String displayText = proposed.trim().startsWith("{")?(subcircuitElement.fileValue==null?null:subcircuitElement.fileValue.displayText):proposed.trim();
			StringAttributeValue newValue = new StringAttributeValue(proposed.trim(), displayText);
			if (!newValue.equals(subcircuitElement.fileValue)) {
				if (subcircuitElement.fileValue != null) {
					if (SimulatorService.instance != null) {
						SimulatorService.instance.circuitChanged = true;
					}
				}
				subcircuitElement.fileValue = newValue;
			}
		}
	}

	/**
	 * && binds tighter than ||, so this is: reverse engineering on, or an .lcs file given
	 * literally rather than as {...}, or a recompile already pending.
	 */
	public boolean requiresRecompile() {
		return reverseEngineerValue.enabled || getFileName().toLowerCase(Locale.ENGLISH).endsWith(".lcs") && !fileValue.text.startsWith("{") || SimulatorService.instance.recompileNeeded;
	}

	/**
	 * The SPICE comment, if present, is split into a prefix (lines before the first .SUBCKT) and a
	 * body (the lines after the header up to the matching end). The sheet's own parts, connections
	 * and pins are then rebuilt, overwriting the pin data set from the header.
	 */
	public void compile(boolean on) {
		if (getSubcircuit().comment != null) {
			String[] split = getSubcircuit().comment.split("\n");
			SubcircuitModel sct = getSubcircuit();
			int start = 0;
			StringBuilder prefix = new StringBuilder();
			StringBuilder body = new StringBuilder();
			OUTER:
			for (; start < split.length; start++) {
				String beforeSubckt = split[start];
				if (beforeSubckt.toUpperCase(Locale.ENGLISH).startsWith(".SUBCKT")) {
					break OUTER;
				}
				prefix.append(beforeSubckt).append("\n");//.SUBCKT is not part of the prefix
			}
			// No .SUBCKT line; the error is reported through a task posted to the service's
			// handler and no pins are taken from the text.
			if (start >= split.length) {
				Runnable runnable = new SubcktNotFoundTask(this);
				SimulatorService.instance.handler.post(runnable);
			}
			else {
				int j = start + 1;
				String subckt = split[start];
				// Lines starting with "+" continue the header and are joined onto it with a space,
				// without the "+".
				while (j < split.length && split[j].startsWith("+")) {
					subckt = PaintUtil.builderWithSeparator(subckt, " ").append(split[j].substring(1)).toString();
					j++;
				}
				String[] _s = subckt.split("\\s+");
				// A header with no name token after .SUBCKT cannot be used and is reported as an
				// error instead.
				if (_s.length <= 1) {
					Runnable runnable = new SubcktNameMissingTask(this);
					SimulatorService.instance.handler.post(runnable);
				}
				else {
					sct.name = (getFileName() + "$" + getDisplayName()).replaceAll("\\s+", "_");

					// Example: ".SUBCKT AMP IN OUT VCC" gives 5 tokens, so 3 pins with nodes 1, 2
					// and 3. mid is 2, so IN and OUT go left at offsets 1 and 2, and VCC goes
					// right at offset 4 - 2 = 2.
					int num_pins = _s.length - 2;
					int[] _nodes = new int[num_pins];
					for (int i = 2; i < _s.length; i++) {
						_nodes[i - 2] = i - 1;
					}
					sct.setNodes(_nodes);

					//Generate generation properties: pin_names / pin_models / pin_groups / pin_offsets / pin_enabled / pin_open
					for (int i2 = 0; i2 < num_pins; i2++) {
						sct.pinNames[i2] = _s[i2 + 2];
						int mid = (num_pins + 1) / 2;
						sct.pinModels[i2] = i2 < mid ? Pin.Side.LEFT : Pin.Side.RIGHT;
						sct.pinGroups[i2] = 1;
						sct.pinOffsets[i2] = i2 < mid ? i2 + 1 : mid * 2 - i2;
						sct.pinEnabled[i2] = false;
						sct.pinOpen[i2] = false;
					}

					//Set components to one: the subcircut
					sct.children = new CircuitElement[]{getSubcircuit()};

					//Set connections trivially
					sct.loops = new PartPin[0][];
					// Nesting depth, starting at 1 for the header just read. A nested .SUBCKT
					// raises it, a named .ENDS lowers it, and a bare .ENDS or a .END ends the
					// scan.
					int level = 1;
					while (j < split.length) {
						String _sub = split[j];
						String s = _sub.toUpperCase(Locale.ENGLISH);
						j++;
						if (s.startsWith(".ENDS")) {
							// Continuation lines after .ENDS are joined onto it, and blank lines
							// are skipped, so a name given on a "+" line still counts.
							while (j < split.length && (split[j].startsWith("+") || split[j].trim().isEmpty())) {
								if (split[j].startsWith("+")) {
									_sub = PaintUtil.builderWithSeparator(_sub, " ").append(split[j].substring(1)).toString();
									j++;
								}
								else {
									j++;
								}
							}
							// A bare .ENDS closes everything. A named one only drops one level
							// from the starting level of 1.
							if (_sub.split(" +").length == 1) {
								level = 0;//.ends without name
							}
							else {
								level--;
							}
							// The closing .ENDS is appended only here; the break below stops it
							// being appended again.
							if (level == 0) {
								body.append(_sub).append("\n");
							}
						}
						else if (_sub.toUpperCase(Locale.ENGLISH).startsWith(".END")) {
							body.append(".ends").append("\n");
							level = 0;
						}
						else if (_sub.toUpperCase(Locale.ENGLISH).startsWith(".SUBCKT")) {
							level++;
						}
						if (level <= 0) {
							break;
						}
						// Nested .SUBCKT and .ENDS lines are copied into the body as they are.
						body.append(_sub).append("\n");
					}

					sct.prefix = prefix.toString();
					sct.body = body.toString();
				}
			}
		}
		else {
			getSubcircuit().prefix = null;
			getSubcircuit().body = null;
		}

		SubcircuitModel sct = getSubcircuit();
		CircuitState netlist = getNetlist();
		String message = "Compiling " + sct;

		SubcircuitModel subcircuitModel = getSubcircuit();
		// This replaces the name set from the header. Example: with on false, instance X1, file
		// "amp lib" and a comment whose display name is AMP, the name becomes "X1$amp_lib$AMP".
		// With on true it is empty.
		subcircuitModel.name = on ? "" : instanceName + "$" + (getFileName() + (sct.comment != null ? ("$" + getDisplayName()) : "")).replaceAll("\\s+", "_");

		List<CircuitElement> components = new ArrayList<>();
		List<PartPin[]> connections = new ArrayList<>();

		components.add(getSubcircuit());

		// Only when not switched on are the sheet's parts and wires turned into children and
		// connections; otherwise the subcircuit model is the only child and no connections are
		// added.
		if (!on) {
			Map<String, ElementInterface> map = new HashMap<String, ElementInterface>();
			// Pins in a connection name their part by reference designator, so elements are
			// indexed by label to resolve them; a duplicate label keeps the last element seen.
			for (int i = 0; i < netlist.getLayerCount(); i++) {
				Iterator iterator = PaintUtil.iteratorForLayer(netlist, i);
				while (iterator.hasNext()) {
					ElementInterface element = (ElementInterface)iterator.next();
					map.put(element.getLabel(), element);
				}
			}

			for (int i = 0; i < netlist.getLayerCount(); i++) {
				Iterator iterator = PaintUtil.iteratorForLayer(netlist, i);
				while (iterator.hasNext()) {
					CircuitElement component = ((ElementInterface)iterator.next()).getModel();
					components.add(component);

					int[] pinIndexes = component.getPinIndexes();
					for (int k : pinIndexes) {
						// Every pin signal of each gathered part is cleared before the connections
						// are rebuilt.
						component.setSignal(k, null);
					}
				}
			}

			// Holds the net names of net-name and ground symbols already reached from an external
			// pin, so later connections on the same net can be treated as duplicates.
			Set<String> trivialNetNameSymbolsDrivenByPins = new HashSet<String>();
			for (int i = 0; i < netlist.getLayerCount(); i++) {
				for (Set<app.circuit.editor.Pin> connection : netlist.getConnectionLayer(i)) {
					// Does this connection contain a NetNameSymbol/GroundSymbol whose net is already driven by a pin?
					List<PartPin> thisConnection = new ArrayList<>();
					// Set before the pins are mapped when the connection touches a net already in
					// the set; also set once a pin symbol in this connection is wired directly.
					boolean unnecessaryNetNameOrGround = false;
					for (app.circuit.editor.Pin otherPin : connection) {
						final ElementInterface otherElement = map.get(otherPin.getReferenceDesignator());
						if ((otherElement instanceof NetNameSymbol || otherElement instanceof GroundSymbol) && trivialNetNameSymbolsDrivenByPins.contains(((NetElement)otherElement.getNode()).netName.displayText)) {
							unnecessaryNetNameOrGround = true;
						}
					}
					for (app.circuit.editor.Pin otherPin : connection) {
						ElementInterface otherElement = map.get(otherPin.getReferenceDesignator());

						if (otherElement == null) {
							TextUtil.check(otherElement != null);
						}

						// Transform pins into references to this SubcircuitElement
						PartPin pin;
						if (otherElement instanceof PinSymbol) {
							final Pin pinElement = (Pin)otherElement.getNode();
							final int pinIndex = ((PinSymbol)otherElement).getPinNumber();

							// Insert a 0 Ohm resistor on this pin
							if (SimulatorService.instance.pinResistorsEnabled() && unnecessaryNetNameOrGround) {
								Resistor r = new Resistor(PaintUtil.boxValue(0.0));
								components.add(r);
								connections.add(new PartPin[]{new PartPin(getSubcircuit(), pinIndex), new PartPin(r, 1), new PartPin(otherElement.getModel(), otherPin.pinNumber)});
								pin = new PartPin(r, 2);
							}
							else {
								// The external subcircuit pin and the pin symbol's own pin both
								// join this connection. The flag is then set, so a second pin
								// symbol in the same connection gets a resistor when those are
								// enabled.
								pin = new PartPin(getSubcircuit(), pinIndex);
								thisConnection.add(pin);

								pin = new PartPin(otherElement.getModel(), otherPin.pinNumber);
								unnecessaryNetNameOrGround = true;
							}
						}
						else {
							pin = new PartPin(otherElement.getModel(), otherPin.pinNumber);
						}
						thisConnection.add(pin);
					}
					// Any connection holding a pin records its net-name and ground nets as driven.
					if (unnecessaryNetNameOrGround) {
						// Remember the nets of NetNameSymbols/GroundSymbols driven by pins
						for (app.circuit.editor.Pin otherPin : connection) {
							final ElementInterface otherElement = map.get(otherPin.getReferenceDesignator());
							if (otherElement instanceof NetNameSymbol || otherElement instanceof GroundSymbol) {
								NetElement netElement = (NetElement)otherElement.getNode();
								trivialNetNameSymbolsDrivenByPins.add(netElement.netName.displayText);
							}
						}
					}
					connections.add(thisConnection.toArray(new PartPin[0]));
				}
			}
		}

		// Pin symbols from every layer become the external pins, ordered by NodeIndexComparator so
		// the per-pin lists below stay index-aligned.
		List<PinSymbol> symbols = new ArrayList<PinSymbol>();
		try {
			for (int i = 0; i < netlist.getLayerCount(); i++) {
				for (final ElementInterface elt : netlist.getPartMap(i).values()) {
					if (elt instanceof PinSymbol) {
						symbols.add((PinSymbol)elt);
					}
				}
			}
		}
		catch (ConcurrentModificationException exc) {
			String debug = netlist.fileName;
			String mainDebug = SimulatorService.instance.circuit.fileName;
			// Rethrown unchanged after the locals are read.
			throw exc;
		}
		Collections.sort(symbols, new NodeIndexComparator(this));

		List<Integer> pin_indices = new ArrayList<Integer>();
		List<String> pin_names = new ArrayList<String>();
		List<Pin.Side> pin_models = new ArrayList<Pin.Side>();
		List<Integer> pin_groups = new ArrayList<Integer>();
		List<Integer> pin_locations = new ArrayList<Integer>();
		List<Boolean> pin_enabled = new ArrayList<Boolean>();
		List<Boolean> pin_open = new ArrayList<Boolean>();

		for (PinSymbol symbol : symbols) {
			pin_indices.add(symbol.getPinNumber());
			pin_names.add(((Pin)symbol.elementData).pinName.displayText);
			pin_models.add(((Pin)symbol.elementData).orientation);
			pin_groups.add(symbol.getPinGroup());
			pin_locations.add(((Pin)symbol.elementData).location);
			pin_enabled.add(((Pin)symbol.elementData).clock.enabled);
			pin_open.add(((Pin)symbol.elementData).inverted.enabled);
			// For a non-recursive part, each pin symbol's pin source is attached to this model and
			// given the symbol's pin number as its pin count.
			if (!recursiveValue.enabled) {
				((PinSource)symbol.elementData.circuit).attachUnit(sct);
				((PinSource)symbol.elementData.circuit).setPinCount(symbol.getPinNumber());
			}
		}

		int[] _lxx_nodes = new int[pin_indices.size()];
		for (int j1 = 0; j1 < pin_indices.size(); j1++) {
			_lxx_nodes[j1] = pin_indices.get(j1);
		}
		// The pin data is written in the sorted order, the same order as the node array.
		sct.setNodes(_lxx_nodes);
		for (int j1 = 0; j1 < pin_indices.size(); j1++) {
			sct.pinNames[j1] = pin_names.get(j1);
			sct.pinModels[j1] = pin_models.get(j1);
			sct.pinGroups[j1] = pin_groups.get(j1);
			sct.pinOffsets[j1] = pin_locations.get(j1);
			sct.pinEnabled[j1] = pin_enabled.get(j1);
			sct.pinOpen[j1] = pin_open.get(j1);
		}

		sct.revision = pin_groups.isEmpty() ? 1 : 1;
		// The revision becomes the largest group number among the pins after the first, and is
		// never below 1.
		for (int i = 1; i < pin_groups.size(); i++) {
			if (pin_groups.get(i) > sct.revision) {
				sct.revision = pin_groups.get(i);
			}
		}

		sct.children = components.toArray(new CircuitElement[0]);
		sct.loops = connections.toArray(new PartPin[0][]);

		// A hidden pin is replaced by a named node when the part has an attribute named after the
		// lower-cased pin name plus "NetName". For example, pin VCC looks up "vccNetName".
		for (int j1 = 0; j1 < pin_indices.size(); j1++) {
			if (pin_models.get(j1) == Pin.Side.HIDDEN) {
				String newName = attributes.get(pin_names.get(j1).toLowerCase(Locale.ENGLISH) + "NetName");
				if (newName != null) {
					sct.replacePin(j1, new Node(newName));
				}
			}
		}
	}

	/**
	 * False until defineProperties has run once; afterwards it decides whether the file,
	 * model-name and reverse-engineer properties are registered again.
	 */
	public boolean initialized;

	@SuppressWarnings("Convert2Lambda")
	public void defineProperties(PropertyRegistry reg ) {
		Part.addStandardProperties(reg);
		reg.register(valueProperty4);
		// Changing the recursion flag marks a recompile and a change only while the alternate
		// editor is active and this part's model has a value type.
		reg.register(recursiveProperty=new BooleanProperty("IsRecursive", false, "false", "true", "is recursive") {
			@Override
			public BooleanValue getFlag(Part part) {
				SubcircuitElement subcircuitElement = (SubcircuitElement)part;
				return subcircuitElement.recursiveValue;
			}

			@Override
			public void setFlag(Part part, BooleanValue flag) {
				SubcircuitElement subcircuitElement = (SubcircuitElement)part;
				subcircuitElement.recursiveValue = flag;
				SimulatorService service = SimulatorService.instance;
				if (service != null && service.useAlternateEditor) {
					CircuitElement ownModel = SubcircuitElement.this.circuit;
					if (ownModel != null && ownModel.getValueType() != null) {
						SimulatorService.instance.setRecompileNeeded(true);
						SimulatorService.instance.circuitChanged = true;
					}
				}
			}
		});

		//Set this up after recursiveProperty is set
		if (!initialized || !recursiveValue.enabled) {
			// fileProperty is static, so each call replaces the instance shared by all parts.
			fileProperty=new FileNameProperty("File", "file", "Select file containing subciruit") {
				@Override
				public List<String> getOptions(Part part) {
					Set<String> set = new HashSet<String>();
					for (sim.state.CircuitState state : FullscreenActivity.instance.loadedFiles.values()) {
						Map<String, AbstractSimulatedPart> instances = state.instances;
						if (!instances.isEmpty()) {
							if (instances.size() == 1) {
								// A single-subcircuit file is offered only if its pin indices match this part's
								boolean pinCountsMatch = true;

								SubcircuitElement thisPart = (SubcircuitElement)part;
								AbstractSimulatedPart otherPart = instances.values().iterator().next();

								if (thisPart.getPinIndices().length != 0) {
									if (otherPart.getModel2().nodeIds.length != 0) {
										Set<Integer> pinIndices = new HashSet<Integer>();
										int[] otherNodes = otherPart.getModel2().nodeIds;
										int otherLength = otherNodes.length;
										// The node arrays are gathered into sets, so order and
										// duplicates do not affect the comparison.
										for (int num = 0; num < otherLength; num = PaintUtil.addAndAdvance(otherNodes[num], pinIndices, num, 1)) {}
										Set<Integer> thisPinIndices = new HashSet<Integer>();
										if (thisPart.getPinIndices().length == 0) {
											int[] thisNodes = thisPart.getSubcircuit().nodeIds;
											int thisLength = thisNodes.length;
											for (int num = 0; num < thisLength; num = PaintUtil.addAndAdvance(thisNodes[num], thisPinIndices, num, 1)) {}
										}
										else {
											int[] thisNodes = thisPart.getPinIndices();
											int thisLength = thisNodes.length;
											for (int num = 0; num < thisLength; num = PaintUtil.addAndAdvance(thisNodes[num], thisPinIndices, num, 1)) {}
										}
										if (!thisPinIndices.equals(pinIndices)) {
											pinCountsMatch = false;
										}
									}
									else {
										pinCountsMatch = false;
									}
								}
								else if (otherPart.getModel2().nodeIds.length != 0) {
									if (thisPart.getPinIndices().length != 0) {
										Set<Integer> pinIndices = new HashSet<Integer>();
										int[] otherNodes = otherPart.getModel2().nodeIds;
										int otherLength = otherNodes.length;
										for (int num = 0; num < otherLength; num = PaintUtil.addAndAdvance(otherNodes[num], pinIndices, num, 1)) {}
										Set<Integer> thisPinIndices = new HashSet<Integer>();
										int[] thisNodes = thisPart.getPinIndices();
										int thisLength = thisNodes.length;
										for (int num = 0; num < thisLength; num = PaintUtil.addAndAdvance(thisNodes[num], thisPinIndices, num, 1)) {}
										if (!thisPinIndices.equals(pinIndices)) {
											pinCountsMatch = false;
										}
									}
								}
								else {
									pinCountsMatch = false;
								}
								if (!pinCountsMatch) {
									continue;
								}
							}
							set.add(state.fileName);
						}
					}
					// A set removes duplicate file names; the list is then sorted for display.
					List<String> ret=new ArrayList(0);
					ret.addAll(set);
					Collections.sort(ret);
					return ret;
				}

				@Override
				public StringAttributeValue getValueObject(Part part) {
					SubcircuitElement subcircuitElement = (SubcircuitElement)part;
					return subcircuitElement.fileValue;
				}

				@Override
				public void assignValue(Part part, StringAttributeValue proposed) {
					SubcircuitElement subcircuitElement = (SubcircuitElement)part;
					String displayText = proposed.text.trim().startsWith("{")?proposed.displayText:proposed.text;
					displayText = displayText.toUpperCase(Locale.ENGLISH).trim();
					StringAttributeValue newValue = new StringAttributeValue(proposed.text.toUpperCase(Locale.ENGLISH).trim(), displayText);
					if (!newValue.equals(subcircuitElement.fileValue)) {
						if (subcircuitElement.fileValue != null) {
							if (SimulatorService.instance != null) {
								SimulatorService.instance.circuitChanged = true;
							}
						}
						subcircuitElement.fileValue = newValue;
						// Only a real change re-resolves the model name, so selecting the same
						// file keeps a chosen model.
						subcircuitElement.resolveModelName();
					}
				}

				@Override
				public void setValueObject(Part part, StringAttributeValue proposed) {
					SubcircuitElement subcircuitElement = (SubcircuitElement)part;
					assignValue(part, proposed);
				}
			};
			reg.register(fileProperty);
			// The model-name and reverse-engineer properties are skipped only for an
			// already-initialized part whose file is an .lcs given literally.
			if (!initialized || !getFileName().toLowerCase(Locale.ENGLISH).endsWith(".lcs") || fileValue.text.startsWith("{")) {
				ModelNameProperty modelNameProperty1 = getModelNameProperty();
				reg.register(modelNameProperty1);
				reg.register(reverseEngineerProperty);
			}
		}
		// Later calls can skip the file-related properties when the part is recursive.
		initialized = true;
	}
}
