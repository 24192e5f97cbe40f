/*
 * An element whose parameters come from a named model card held in a netlist's model table. The
 * File and ModelName properties store their text and set dirty; commitModelName then shares the
 * card of another element with the same class and name, or renames a clone of its own, and reloads
 * parameters from the netlist findScope selects. loadParameters copies matching table values into
 * the element's numeric properties. setPropertyValue edits a cloned card and replaces every
 * same-class element sharing the file and model name so they all point at it.
 */
package circuit.element;

import app.circuit.parts.ElementInterface;
import app.circuit.parts.Labeled;
import sim.state.CircuitState;
import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;
import app.util.PaintUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ModelElement extends ScopeElement
{
	public ChoiceParam getModelNameProperty()
	{
		if(!isValid()) throw new AssertionError();
		return modelNameProperty;
	}

	public abstract ModelCard getModel();

	public abstract void setModel(ModelCard model);

	public abstract Map<String, Map<String, Quantity>> getModelTable(CircuitState state);

	/**
	 * An empty modelFile makes findScope search the editor hierarchy instead of a loaded file.
	 */
	public StringAttributeValue modelName;
	public StringAttributeValue modelFile;

	/**
	 * The base returns true, so the AssertionError guards in this class fire only when a subclass
	 * overrides this.
	 */
	public boolean isValid() { return true; }

	public abstract String getModelTypeName();

	public abstract SpiceSimulation.ModelKind getModelKind();

	public String getModelName()
	{
		if(!isValid()) throw new AssertionError();
		return getModel().name;
	}

	public String getQualifiedName()
	{
		// With file "my models.lib" and model "Q1" the result is "my_models.lib$Q1"; each run of
		// whitespace in the file name becomes one underscore.
		if(modelFile.displayText.isEmpty())
			return getModelName();

		return modelFile.displayText.replaceAll("\\s+", "_") + "$" + getModelName();
	}

	/**
	 * Set by the File and ModelName properties; commitModelName works only while it is true and
	 * clears it first.
	 */
	public boolean dirty;

	public CircuitState findScope(app.circuit.editor.CircuitState editor, String name)
	{
		CircuitState scopeNetlist;
		// Without a file, walks from the editor up through parentState, checking each level's
		// netlist and then its subcircuit netlist, stopping at the first table holding the name;
		// if none holds it, the last netlist checked is returned, or null when editor was null.
		// With a file, the loaded file of that name is returned, which may be null.
		if(modelFile.text.equals(""))
		{
			//check model hierarchy
			scopeNetlist = null;
			while(editor != null)
			{
				scopeNetlist = editor.netlist;
				if(getModelTable(scopeNetlist).get(name) != null)
					break;
				if(editor.subcircuitState != null)
				{
					scopeNetlist = editor.subcircuitState.netlist;
					if(getModelTable(scopeNetlist).get(name) != null)
						break;
				}
				editor = editor.parentState;
			}
		}
		else
		{
			CircuitState file = FullscreenActivity.instance.findFile(modelFile.displayText);
			scopeNetlist = file;
		}
		return scopeNetlist;
	}

	// takes the model parameters of the named model from the netlist
	public void loadParameters(CircuitState netlist)
	{
		// A null netlist or a name missing from its table leaves the element and its card
		// untouched.
		if(!isValid()) throw new AssertionError();
		Map<String, Quantity> params;
		if(netlist == null)
			params = null;
		else
			params = getModelTable(netlist).get(getModel().name);
		if(params != null)
		{
			LinkedHashMap<String, Quantity> values = new LinkedHashMap<>(params);
			// Only DoubleDefaultProperty entries are considered, matched by the upper-cased key,
			// so property "Is" finds table key "IS"; a missing key resets the property to its
			// default text, and a found value is written directly only to a ComponentProperty.
			for (ElementProperty p : createProperties())
			{
				if(!(p instanceof DoubleDefaultProperty)) continue;

				Quantity q = values.get(p.key.toUpperCase(Locale.ENGLISH));
				if(q == null)
				{
					p.apply(this, p.defaultValue);
					continue;
				}
				if(p instanceof ComponentProperty)
					((ComponentProperty) p).setValue(this, q);
			}
			// The card receives its own copy of the full table, including keys that match no
			// property.
			getModel().parameters = new LinkedHashMap<>(values);
		}
	}

	public void commitModelName()
	{
		if(!isValid()) throw new AssertionError();
		// Clearing dirty first makes a repeat call with no edit in between return at once.
		if(!dirty) return;
		dirty = false;

		if(!isValid()) throw new AssertionError();
		String text = modelName.displayText;
		if(!isValid()) throw new AssertionError();
		// Cards are matched and renamed by the trimmed, upper-cased name: " q2n " becomes "Q2N".
		String name = text.trim().toUpperCase(Locale.ENGLISH);

		app.circuit.editor.CircuitState editor = circuit.getValueType();
		//check model circuit list
		model_check:
		{
			// Searches every layer for another valid element whose card has the same class and
			// name; the first hit shares its card and skips the clone. An empty text or null
			// editor skips the search, and any Labeled entry met must wrap a ModelElement for the
			// cast to hold.
			if(editor != null && !"".equals(text))
			{
				for (int l = 0; l < editor.getLayerCount(); l++)
				{
					for (Iterator<ElementInterface> e = PaintUtil.layerIterator(editor, l);
							e.hasNext(); )
					{
						ElementInterface ei = e.next();
						if (!(ei instanceof Labeled)) continue;

						ModelElement elm = (ModelElement) ei.getNode();
						if (!elm.isValid()) continue;
						if (elm == this) continue;
						if (elm.getModel().getClass() != getModel().getClass()) continue;

						ModelCard c = elm.getModel();
						if (!c.name.equals(name)) continue;

						setModel(c);
						break model_check;
					}
				}
			}
			// With no match the element takes a renamed clone of its current card, so the rename
			// does not touch the card object other elements hold.
			setModel((ModelCard) getModel().clone());
			getModel().name = name;
		}

		// Parameters are then reloaded from whichever netlist findScope picks for the new name.
		loadParameters(findScope(editor, name));
	}

	public List<String> getValueChoices()
	{
		ArrayList<String> list = new ArrayList<>();
		// The Value property offers only the current model name.
		list.add(getModelName());
		return list;
	}

	@Override
	public ElementProperty valueProperty() { return valueProperty2; }

	@Override
	public void addDescriptors(PropertyRegistry properties)
	{
		super.addDescriptors(properties);
		properties.register(valueProperty2);
		// Options are the names of loaded netlists whose model table for this element type is
		// non-empty, sorted, with duplicate names dropped by the set. Setting a file marks dirty
		// without committing.
		properties.register(ModelElement.fileProperty = new TextProperty("File", "file", "Select file containing SPICE model")
		{
			@Override
			public List<String> getOptions(Part f)
			{
				java.util.Set<String> tmp = new HashSet<>();
				for (CircuitState netlist: FullscreenActivity.instance.loadedFiles.values())
				{
					Map m = ((ModelElement)f).getModelTable(netlist);
					if (!m.isEmpty())
						tmp.add(netlist.fileName);
				}
				List<String> v = new ArrayList<>();
				v.addAll(tmp);
				Collections.sort(v);
				return v;
			}

			@Override
			public StringAttributeValue getValueObject(Part f)
			{
				return ((ModelElement)f).modelFile;
			}

			@Override
			public void setValueObject(Part f, StringAttributeValue obj)
			{
				ModelElement m = ((ModelElement)f);
				m.modelFile = obj;
				m.dirty = true;
			}
		});
		properties.register(    modelNameProperty = new ChoiceParam("ModelName", "", "model name")
		{
			@Override
			public void assign(Part f, String value)
			{
				ModelElement m = ((ModelElement)f);
				if(m.getModel() != null)
				{
					String text = value;

					// Text starting with "{" is not used as the name; the display text of the
					// current modelName is used instead. The write marks dirty but does not call
					// commitModelName.
					if (value.trim().startsWith("{"))
					{
						StringAttributeValue cfg = getValueObject(f);
						text = (cfg == null) ? null : cfg.displayText;
					}

					m.modelName = new StringAttributeValue(value, text);

					m.setModel((ModelCard) m.getModel().clone());
					m.getModel().name = text.toUpperCase(Locale.ENGLISH).trim();

					m.dirty = true;
				}
			}

			@Override
			public List<String> getOptions(Part f)
			{
				ModelElement modelElement = ((ModelElement) f);
				String fileDisplayText = modelElement.modelFile.displayText;
				List<String> v;
				// With no file, names come from the alternate editor's netlist; a file that is not
				// loaded gives an empty list.
				if (fileDisplayText.isEmpty())
					v = new ArrayList<>(((ModelElement)f).getModelTable(SimulatorService.instance.alternateEditor.netlist).keySet());
				else
				{
					if (FullscreenActivity.instance.findFile(fileDisplayText) != null)
						v = new ArrayList<>(((ModelElement) f).getModelTable(FullscreenActivity.instance.findFile(fileDisplayText)).keySet());
					else v = new ArrayList<>();
				}

				Collections.sort(v);
				return v;
			}

			@Override
			public StringAttributeValue getValueObject(Part f)
			{
				ModelElement m = (ModelElement)f;
				if (!m.isValid()) throw new AssertionError();
				return m.modelName;
			}

			@Override
			public void setValueObject(Part f, StringAttributeValue obj)
			{
				ModelElement m = ((ModelElement)f);
				// Stores upper-cased text, then forces dirty so commitModelName always runs its
				// lookup.
				assignValue(f, obj);
				m.dirty = true;
				m.commitModelName();
			}

			@Override
			public void assignValue(Part f, StringAttributeValue obj)
			{
				ModelElement m = ((ModelElement)f);
				m.modelName = new StringAttributeValue(
						obj.text.toUpperCase(Locale.ENGLISH),
						obj.displayText.toUpperCase(Locale.ENGLISH));
				m.dirty = true;
			}
		});
	}

	public ModelElement setPropertyValue(ElementProperty property, String value)
	{
		if(!isValid()) throw new AssertionError();

		// The element switches to a clone of its card before the write, so the card other elements
		// hold is not changed until they are replaced below.
		ModelCard oldModel = getModel();
		ModelCard newModel = (ModelCard)oldModel.clone();
		setModel(newModel);
		property.apply(this, value);

		SimulatorService s = SimulatorService.instance;
		// Without a running SimulatorService only this element changes.
		if(s == null) return this;
		app.circuit.editor.CircuitState editor;
		if(s.useAlternateEditor)
			editor = s.alternateEditor;
		else editor = s.circuit;
		// For a named model, every element of exactly this class with the same file display text
		// and model name, including any entry for this element, is replaced in the editor by a
		// clone that points at the new card and has its shape rebuilt.
		if(!"".equals(newModel.name))
		{
			for (int l = 0; l < editor.getLayerCount(); l++)
			{
				for (Iterator<ElementInterface> e = PaintUtil.layerIterator(editor, l);
						e.hasNext(); )
				{
					ElementInterface ei = e.next();
					if (ei.getNode().getClass() != getClass()) continue;
					ModelElement elm = ((ModelElement) ei.getNode());
					if (!modelFile.displayText.equals(elm.modelFile.displayText))
						continue;
					if (!getModelName().equals(elm.getModelName())) continue;

					ElementInterface newInterface = (ElementInterface) ei.clone();
					Part newElement = (Part) newInterface.getNode().clone();
					((ModelElement) newElement).setModel(newModel);
					newInterface.connectNode(newElement);
					newInterface.invalidateShape();
					newInterface.updateShape();
					editor.replacePart(ei, newInterface);
				}
			}
		}
		return this;
	}

	/**
	 * One static instance for all model elements; it stores the chosen text in value2 and lists
	 * getValueChoices.
	 */
	public static ChoiceParam valueProperty2 = new ChoiceParam("Value", "", "value")
	{
		@Override
		public StringAttributeValue getValueObject(Part f)
		{
			return ((ModelElement)f).value2;
		}

		@Override
		public void setValueObject(Part f, StringAttributeValue obj)
		{
			((ModelElement)f).value2 = obj;
		}

		@Override
		public List<String> getOptions(Part f)
		{
			return ((ModelElement)f).getValueChoices();
		}
	};
	/**
	 * Reassigned each time addDescriptors runs, so they refer to the instances from the latest
	 * registration.
	 */
	public static ChoiceParam modelNameProperty;
	public static ChoiceParam fileProperty;
	public StringAttributeValue value2;
}
