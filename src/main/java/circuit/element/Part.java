/*
 * Defines the base for circuit parts whose editable attributes are exposed as property
 * descriptors: shared static descriptors read and write a part's own fields, and each subclass
 * assembles its set in createProperties, which findProperty, iteration and size all call again.
 * Construction runs initialize and then applyDefaults, which walks that set and assigns every
 * descriptor's default, so a subclass constructor body runs afterwards and its explicit values
 * replace the defaults. The reference designator descriptor suggests designators by scanning the
 * open circuit, and for subcircuit elements the designator is split into an instance name and a
 * unit sort index.
 */
package circuit.element;

import app.tasks.TextUtil;
import app.automaton.CircuitElement;
import app.automaton.SubcircuitModel;
import app.circuit.editor.CircuitState;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.SubcircuitElement;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class Part implements Iterable<ElementProperty>, Cloneable {
	public StringAttributeValue referenceDesignator = new StringAttributeValue("");
	/**
	 * Suggests and stores reference designators; getOptions collects candidates in a set, so
	 * duplicates collapse and the current designator is always among them, then sorts them in
	 * natural order.
	 */
	public static ChoiceParam referenceDesignatorProperty = new ChoiceParam("ReferenceDesignator", "", "reference designator") {
		@Override public List<String> getOptions(Part part) {
			String current = part.referenceDesignator.displayText;
			Set<String> set = new HashSet();
			set.add(current);
			if (part instanceof SubcircuitComponent) {
				SubcircuitComponent part1 = (SubcircuitComponent) part;
				// More than one designator marks a multi-unit subcircuit, so candidates are
				// gathered from every same-file instance on every layer of the open circuit.
				var designators = designatorsFor(part1);
				if (designators.size() != 1) {
					CircuitState circuit = SimulatorService.instance.circuit;
					for (int i = 0; i < circuit.getLayerCount(); i ++) {
						Iterator iterator = PaintUtil.layerIterator(circuit, i);
						while (iterator.hasNext()) {
							ElementInterface element = (ElementInterface) iterator.next();
							if (element instanceof SubcircuitElement) {
								//Add all matching "copies" of the target subcircuit, including the target itself.
								SubcircuitComponent part2 = (SubcircuitComponent) element.getNode();
								// Instances are matched by subcircuit file name, and a designator
								// the circuit already holds is not offered.
								if (part2.getFileName().equals(part1.getFileName()))
									for (String string : designatorsFor(part2))
										if (!circuit.hasPart(string)) set.add(string);
							}
						}
					}

					String label = part1.instanceName;
					int index = label.length();
					while (index > 1 && Character.isDigit(label.charAt(index - 1))) index --;
					label = label.substring(0, index);
					index = circuit.getCounter(label);
					for (int i = 1; i <= designators.size(); i ++) set.add(label + index + "!ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i));
				} else set.add(((SubcircuitModel) part1.circuit).getLabel() + SimulatorService.instance.circuit.getCounter(((SubcircuitModel) part1.circuit).getLabel()));
			} else set.add(part.getLabel() + SimulatorService.instance.circuit.getCounter(part.getLabel()));
			List<String> list = new ArrayList(set);
			Collections.sort(list, new Comparator() {public int compare(Object a, Object b) {return TextUtil.compareNatural((String) a, (String) b);}});
			return list;
		}
		@Override public StringAttributeValue getValueObject(Part part) {return part.referenceDesignator;}
		@Override public void setValueObject(Part part, StringAttributeValue reference) {
			// Input is trimmed and upper-cased in the English locale, so " u1a" is stored as U1A.
			String text = reference.displayText.toUpperCase(Locale.ENGLISH).trim();
			// With unique designators enabled in a project, a designator the parent circuit
			// already holds is rejected and the previous value stays.
			if (SimulatorService.instance != null && SimulatorService.instance.hasProjectDirectory() && SimulatorService.instance.uniqueDesignators && part.circuit != null && part.circuit.getValueType() != null && part.circuit.getValueType().hasPart(text)) {
				//The designator is already taken.
			} else {
				part.setReferenceDesignator(text);
				if (SimulatorService.instance != null && SimulatorService.instance.hasProjectDirectory() && SimulatorService.instance.uniqueDesignators) {
					// For a subcircuit whose model revision exceeds 1, a designator ending in a
					// digit is applied again with A appended, so U3 becomes U3A; other parts
					// re-apply the getter's value when it differs from the stored text.
					if (part instanceof SubcircuitComponent && part.circuit != null && ((SubcircuitModel) ((SubcircuitComponent) part).circuit).revision > 1) {
						//A designator ending in a digit gets the first unit letter appended.
						String generatedID = part.getReferenceDesignator();
						if (generatedID.length() > 0 && Character.isDigit(generatedID.charAt(generatedID.length() - 1)) && generatedID.equals(part.referenceDesignator.displayText))
							referenceDesignatorProperty.apply(part, generatedID + "A");
					}
					else if (!part.getReferenceDesignator().equals(part.referenceDesignator.displayText)) referenceDesignatorProperty.apply(part, part.getReferenceDesignator());
				}
			}
		}
		// Collects unit ids over 1 to the stencil revision through PaintUtil.addAndAdvance; one id
		// returns only the target's current designator, otherwise each id n gives instanceName
		// plus the letter at index n, so id 2 adds B.
		public final List<String> designatorsFor(SubcircuitComponent target) {
			SubcircuitModel stencil = (SubcircuitModel) target.circuit;
			Set<Integer> variantIDs = new HashSet();
			for (int i = 1; i <= stencil.revision; i = PaintUtil.addAndAdvance(i, variantIDs, i, 1)) {}
			if (variantIDs.size() == 1) return Collections.singletonList(target.referenceDesignator.displayText);
			List<String> list = new ArrayList();
			String head = target.instanceName;
			for (int n : variantIDs) list.add(PaintUtil.builder(head).append("!ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(n)).toString());
			return list;
		}
	};

	public static final ElementProperty datasheetProperty = new ChoiceParam("Datasheet", "", "datasheet URL") {
		@Override public StringAttributeValue getValueObject(Part part) {return part.datasheet;}
		@Override public void setValueObject(Part part, StringAttributeValue datasheet) {part.datasheet = datasheet;}
		@Override public List<String> getOptions(Part part) {
			String url = part.getDatasheet();
			// An empty datasheet yields no options rather than a single blank entry.
			if (url.isEmpty()) return new ArrayList();
			return Collections.singletonList(url);
		}
	};

	public static final ElementProperty footprintProperty = new NamedOption("Footprint", "", "footprint") {
		// Footprint choices are the names of the simulator's footprint library.
		@Override public List<String> getOptions(Part part) {return SimulatorService.instance.footprintLibrary.libraryNames;}
		@Override public StringAttributeValue getValueObject(Part part) {return part.footprint;}
		@Override public void setValueObject(Part part, StringAttributeValue footprint) {part.footprint = footprint;}
	};

	public static final ElementProperty manufacturerProperty = new ChoiceParam("Manufacturer", "", "manufacturer") {
		@Override public StringAttributeValue getValueObject(Part part) {return part.manufacturer;}
		@Override public void setValueObject(Part part, StringAttributeValue manufacturer) {part.manufacturer = manufacturer;}
	};

	public static final ElementProperty manufacturerPartNumberProperty = new ChoiceParam("ManufacturerPartNumber", "", "manufacturerPartNumber") {
		@Override public StringAttributeValue getValueObject(Part part) {return part.manufacturerPartNumber;}
		@Override public void setValueObject(Part part, StringAttributeValue manufacturerPartNumber) {part.manufacturerPartNumber = manufacturerPartNumber;}
	};

	/**
	 * Starts switched off, with the property's false text as its display text.
	 */
	public BooleanValue pinNumbersVisible = new BooleanValue(false, new StringAttributeValue(pinNumbersProperty.falseValue));
	public static BooleanProperty pinNumbersProperty = new BooleanProperty("PinNumbers", false, "off", "on", "draw pin numbers") {
		@Override public BooleanValue getFlag(Part part) {return part.pinNumbersVisible;}
		@Override public void setFlag(Part part, BooleanValue flag) {part.pinNumbersVisible = flag;}
	};

	public StringAttributeValue datasheet, footprint, manufacturer, manufacturerPartNumber, pinMap;
	public List<String> pinMapNames;
	/**
	 * Maps each pin map name to its 1-based position in the map.
	 */
	public Map<String, Integer> pinMapIndex;

	public static final ElementProperty pinMapProperty = new ChoiceParam("PinMap", "", "pin map") {
		// Always offers an empty entry first, meaning no pin map; permuted maps are added only for
		// parts with at most three pins.
		@Override public List<String> getOptions(Part part) {
			List<Integer> pinNumbers = new ArrayList(), pinLabels = new ArrayList();
			int numberCount = 0, maxNumber = 0;
			// pinNumbers holds 1 to the pin count, pinLabels the actual pin indexes, and maxNumber
			// the largest index, which sets the map's length.
			for (int pin : part.circuit.getPinIndexes()) {
				pinNumbers.add(++ numberCount); pinLabels.add(pin);
				if (pin > maxNumber) maxNumber = pin;
			}
			List<String> list = new ArrayList(); list.add("");
			if (pinLabels.size() <= 3) {
				//Offer every permutation of the pin numbers, only for parts with at most 3 pins.
				List<List<Integer>> labelSets = permutations(pinNumbers);
				Collections.sort(labelSets, new Comparator() {
					//Lexicographic order of the permutations.
					@Override public int compare(Object a, Object b) {
						@SuppressWarnings("unchecked") List<Integer> list1 = (List) a, list2 = (List) b;
						int result = 0;
						for (int i = 0; i < list1.size(); i ++) if (!list1.get(i).equals(list2.get(i))) {result = list1.get(i).compareTo(list2.get(i)); break;}
						return result;
					}
				});
				for (List<Integer> labels : labelSets) {
					StringBuilder orderedPinMap = new StringBuilder();
					Iterator<Integer> orderedLabels = labels.iterator();
					for (int pin = 1; pin <= maxNumber; pin ++) {
						// Indexes missing from the part print as "-"; for pin indexes 1 and 3 the
						// permutations 1 2 and 2 1 give "1 - 2" and "2 - 1".
						var name = !pinLabels.contains(pin) ? "-" : PaintUtil.builder("").append(orderedLabels.next()).toString();
						if (orderedPinMap.length() != 0) orderedPinMap.append(" ");
						orderedPinMap.append(name);
					}
					list.add(orderedPinMap.toString());
				}
			}
			return list;
		}
		@Override public StringAttributeValue getValueObject(Part part) {return part.pinMap;}
		@Override public void setValueObject(Part part, StringAttributeValue pinMap) {
			part.pinMap = pinMap;
			// An empty raw text gives no names; otherwise the display text is split at single
			// spaces.
			part.pinMapNames = pinMap.text.equals("") ? new ArrayList() : Arrays.asList(pinMap.displayText.trim().split(" "));
			part.pinMapIndex = new HashMap();
			// A repeated name keeps the position of its last occurrence, since later puts
			// overwrite earlier ones.
			for (int i = 0; i < part.pinMapNames.size(); i ++) part.pinMapIndex.put(part.pinMapNames.get(i), i + 1);
		}
		// Returns all n! orderings recursively; one element returns a list holding the input list
		// itself, and an empty input returns an empty list.
		public final List<List<Integer>> permutations(List<Integer> numbers) {
			if (numbers.size() == 1) return new ArrayList(Collections.singletonList(numbers));
			List<List<Integer>> list = new ArrayList();
			for (int n : numbers) {
				var sublist = new ArrayList<Integer>(numbers);
				// The cast makes remove drop the element by value rather than at index n, which
				// for n equal to the size would throw.
				sublist.remove((Integer) n);
				for (var sublist0 : permutations(sublist)) {
					var sublist1 = new ArrayList();
					sublist1.add(n); sublist1.addAll(sublist0);
					list.add(sublist1);
				}
			}
			return list;
		}
	};

	public static final ElementProperty valueProperty = new ChoiceParam("Value", "", "value") {
		@Override public StringAttributeValue getValueObject(Part part) {return part.value;}
		@Override public void setValueObject(Part part, StringAttributeValue value) {part.value = value;}
	};

	public static final ElementProperty nullStringProperty = new ChoiceParam("NullString", "", "null string") {
		// Always reads a fresh empty value, and writes are discarded.
		@Override public StringAttributeValue getValueObject(Part part) {return new StringAttributeValue("");}
		@Override public void setValueObject(Part part, StringAttributeValue value) {}
	};

	/**
	 * getLabel reads through this, so it must be set with setCircuit before labels are requested.
	 */
	public CircuitElement circuit;
	public HashMap<String, String> attributes = new HashMap();
	public StringAttributeValue value = new StringAttributeValue("");

	public Part() {initialize(); applyDefaults();}
	/**
	 * Here defaults are applied only when the flag is false, and initialize is never run.
	 */
	public Part(boolean dummy) {TextUtil.check(dummy); if (!dummy) applyDefaults();}

	@Override public Object clone() {
		Part copy;
		// The class implements Cloneable, so this exception cannot occur and reaching it is
		// treated as an assertion failure.
		try {copy = (Part) super.clone();} catch (CloneNotSupportedException e) {throw new AssertionError();}
		// Object.clone copies fields shallowly, so the attribute map is cloned to keep the copy's
		// edits apart; all other field objects stay shared.
		copy.attributes = (HashMap<String, String>) attributes.clone();
		return copy;
	}

	public String getDatasheet() {return datasheet.displayText;}
	public String getFootprint() {return footprint == null ? "-" : footprint.displayText;}
	public String getReferenceDesignator() {return referenceDesignator.displayText;}
	public void setReferenceDesignator(String reference) {
		referenceDesignator = new StringAttributeValue(reference);
		// The qualified name picks this package's SubcircuitElement, not the imported one of the
		// same simple name.
		if (this instanceof circuit.element.SubcircuitElement) {
			//A trailing letter after a digit selects the unit, e.g. U1B.
			circuit.element.SubcircuitElement part = (circuit.element.SubcircuitElement) this;
			if (reference.length() > 1 && !Character.isDigit(reference.charAt(0)) && Character.isAlphabetic(reference.charAt(reference.length() - 1)) && Character.isDigit(reference.charAt(reference.length() - 2))) {
				// U1B gives sortIndex 'B' minus 65 plus 1, which is 2, and instanceName U1; text
				// with a leading digit or without a digit before its final letter keeps sortIndex
				// 1.
				part.sortIndex = reference.charAt(reference.length() - 1) - 65 + 1;
				part.instanceName = reference.substring(0, reference.length() - 1);
			} else {
				part.instanceName = reference;
				part.sortIndex = 1;
			}
		}
	}

	public abstract PropertyRegistry createProperties();
	/**
	 * Each lookup calls createProperties again instead of keeping a registry.
	 */
	public ElementProperty findProperty(String key) {return createProperties().properties.get(key);}
	@Override public Iterator<ElementProperty> iterator() {return createProperties().iterator();}
	public int size() {return createProperties().properties.size();}
	public String getLabel() {return circuit.getLabel();}
	public String getSuffix() {return "";}

	/**
	 * Reads through valueProperty(), so a subclass that overrides it changes what this returns.
	 */
	public String getValueText() {return valueProperty().readDisplayText(this);}
	public void setCircuit(CircuitElement circuit) {this.circuit = circuit;}
	public ElementProperty valueProperty() {return valueProperty;}

	public Map<String, String> getAttributes() {return attributes;}
	/**
	 * Registers the seven shared descriptors; the value property is not among them.
	 */
	public static void addStandardProperties(PropertyRegistry registry) {
		registry.register(referenceDesignatorProperty);
		registry.register(footprintProperty);
		registry.register(manufacturerProperty);
		registry.register(manufacturerPartNumberProperty);
		registry.register(datasheetProperty);
		registry.register(pinNumbersProperty);
		registry.register(pinMapProperty);
	}

	public void applyDefaults() {
		// Runs inside the base constructor, before subclass field initializers, so subclass fields
		// with initializers overwrite these defaults afterwards.
		for (ElementProperty property : this) property.assign(this, property.defaultValue);
	}

	/**
	 * Hook for subclasses, run before the defaults are applied.
	 */
	public void initialize() {}
}
