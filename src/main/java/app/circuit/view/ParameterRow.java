/*
 * Edits one property of one or more selected circuit parts through a knob and a table row, and
 * writes each new knob value back into the live circuit while the knob is dragged. The constructor
 * stores the row's views and parts, clones every part into snapshots, chooses the knob's scale,
 * and builds an option list for choice properties. updateKnob(true) loads the current value into
 * the knob and installs its touch-down, value-changed and touch-up listeners. Each pass that
 * changes parts swaps snapshots.get(i) for components.get(i) in the circuit and then re-clones
 * every part, which keeps the two lists index-aligned. The value-changed listener sets lastValue
 * and dirty, and the touch-up listener reads dirty to decide whether to commit the edit, rewire
 * nets, propagate it to copies and frame labels, and save.
 */
package app.circuit.view;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import app.circuit.editor.CircuitState;
import app.circuit.editor.Pin;
import circuit.element.BooleanProperty;
import circuit.element.ChoiceParam;
import circuit.element.ComponentProperty;
import circuit.element.DoubleDefaultProperty;
import circuit.element.ElementProperty;
import circuit.element.EmptyUnitsParam;
import circuit.element.IntegerParam;
import circuit.element.ModelElement;
import circuit.element.NetElement;
import circuit.element.Part;
import circuit.element.Quantity;
import circuit.element.ScopeElement;
import circuit.element.SpiceSimulation;
import circuit.element.SubcircuitComponent;
import circuit.element.SubcircuitElement;
import circuit.element.Switchable;
import circuit.element.TextProperty;
import app.circuit.panel.Panel;
import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.ActivityIntResolver;
import app.circuit.parts.CircuitElement;
import app.circuit.parts.ElementInterface;
import app.circuit.parts.FrameSymbol;
import app.circuit.parts.Labeled;
import app.circuit.parts.PinSymbol;
import app.circuit.parts.TextLabel;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.NumberLiteral;
import app.tasks.TextUtil;
import app.util.PaintUtil;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ParameterRow {

  // Components edited by this row.
  public List<ElementInterface> components = new ArrayList<>();

  // Clones of the components taken before the last change; used to replace the old parts.
  public List<ElementInterface> snapshots = new ArrayList<>();

  public FullscreenActivity activity;
  /**
   * Built in the constructor. Its third constructor argument is true only when the resolved
   * sourceParam is a BooleanProperty.
   */
  public KnobView knob;
  /**
   * The part whose node supplies every value this row reads (see getParams). It is also the label
   * source for copyPart after an edit. It is held separately from the components list.
   */
  public ElementInterface component;
  /**
   * The property as passed in, used for every read and write. sourceParam holds its resolved form.
   */
  public ElementProperty param;
  /**
   * Chooses the row background, LTGRAY or WHITE, when this row is not the active one.
   */
  public boolean alternate;
  /**
   * Not assigned in this class, so updateKnob null-checks it before colouring it.
   */
  public TableRow row;
  public TableLayout table;
  public TextView nameText;
  /**
   * The constructor's valueView argument goes to summaryText, not here. This view is written only
   * when it is non-null, and it is handed to showParameterEditor.
   */
  public TextView valueText;
  /**
   * Shows the current value. updateKnob shortens it when it is longer than 80 characters.
   */
  public TextView summaryText;
  /**
   * updateKnob(true) empties it and places the knob in it.
   */
  public LinearLayout container;

  /**
   * Fed every event by TouchHandler.onTouch. Secondary-button down and long press go to
   * RowGestureListener, and taps go to the TouchHandler's double-tap listener.
   */
  public GestureDetectorCompat gestureDetector;
  /**
   * Paired with ScrollGestureListener and with a tap listener that opens the editor on a confirmed
   * single tap or on a double tap.
   */
  public GestureDetectorCompat scrollDetector;

  public TouchHandler touchHandler;

  /**
   * The result of param.resolveProperty on the component's node, computed once in the constructor.
   * It decides the boolean knob kind, the checked state and the text-property handling on touch
   * up.
   */
  public ElementProperty sourceParam;

  /**
   * Opens the editor for all of the row's parts with the final flag false. The long-press and
   * secondary-click paths pass true instead.
   */
  public static void applyComponents(ParameterRow row) {

    // Guards against opening the editor for a row with no parts.
    if (row.components.isEmpty()) {
      throw new AssertionError();
    }

    row.activity.showParameterEditor(row.components, row.component, row.param, row.valueText, row.siblings, false);
  }

  /**
   * The Part behind this row's single component. Every display and knob read goes through it.
   */
  public final Part getParams() {
    return component.getNode();
  }

  /**
   * Builds the summary text. For a ComponentProperty whose stored quantity carries a different
   * unit, it shows a copy with the same text and number but the property's unit. For example, a
   * stored unit "" with a property unit "F" displays with "F".
   */
  public final String valueText() {
    String text;
    Part partToEdit = getParams();
    // All other property kinds format themselves through readDisplayText.
    if (param instanceof ComponentProperty) {
      Quantity quantity = ((ComponentProperty) param).getValue(partToEdit);
      String unit = ((ComponentProperty) param).unit;
      text =
          (!quantity.unit.equals(unit)
                  ? new Quantity(quantity.text, quantity.numericValue, unit)
                  : quantity)
              .displayText;
    } else {
      text = param.readDisplayText(partToEdit);
    }
    return text;
  }

  /**
   * The rows of the same editor. updateKnob(true) resets each of them with updateKnob(false), and
   * a choice change rewrites each sibling's valueText.
   */
  public List<ParameterRow> siblings;

  /**
   * Copies the properties of fromPart, except the reference designator, unit and scope channel,
   * into a clone of toPart and replaces toPart with that clone in its circuit.
   */
  public static void replaceComponent(ElementInterface fromPart, ElementInterface toPart) {
    Part fromPartData = fromPart.getNode();
    // The node is cloned so toPart's own data stays untouched until replacePart swaps in the new
    // component.
    Part toPartData = (Part)toPart.getNode().clone();
    for (ElementProperty property : fromPartData) {
      if (property != Part.referenceDesignatorProperty
          && property != SubcircuitComponent.unitProperty
          && property != ScopeElement.scopeChannel) { //keep ref'des
        // Each property is copied as text: readText on the source, then apply on the clone.
        property.apply(toPartData, property.readText(fromPartData));
      }
    }

    // A clone of toPart receives the new data, and its shape is recomputed before it enters the
    // circuit.
    ElementInterface sourceComponent = (ElementInterface) toPart.clone();
    sourceComponent.connectNode(toPartData);
    sourceComponent.invalidateShape();
    sourceComponent.updateShape();

    // getModel().getValueType() is how this class reaches the CircuitState that holds a part.
    CircuitState topLevelState = sourceComponent.getModel().getValueType();
    topLevelState.replacePart(toPart, sourceComponent);
  }

  /**
   * Only a FrameSymbol edit of any property other than the reference designator has an effect.
   * That property's text is copied from the edited frame onto every other FrameSymbol in every
   * layer by cloning and replacing each one.
   */
  public static void propagateParam(ElementInterface component, ElementProperty param) {

    CircuitState topLevelState = component.getModel().getValueType();
    if (component instanceof FrameSymbol && param != Part.referenceDesignatorProperty) {

      // frame label is changed, so change all other frame labels
      for (int i = 0; i < topLevelState.getLayerCount(); i++) {
        // Every layer is walked, not just the current one, so frames on hidden layers change too.
        for (Iterator iter = PaintUtil.layerIterator(topLevelState, i); iter.hasNext(); ) {

          ElementInterface targetElement = (ElementInterface) iter.next();
          if (targetElement instanceof FrameSymbol && targetElement != component) {

            ElementInterface targetClone = (ElementInterface) targetElement.clone();

            targetClone.setLabelProperty(param, param.readText(component.getNode()));

            // Only parts on the current layer get their shape recomputed here.
            if (i == topLevelState.currentIndex) {
              targetClone.invalidateShape();
              targetClone.updateShape();
            }
            topLevelState.replacePart(targetElement, targetClone);
          }
        }
      }
    }
  }

  // Applies the change to the other subcircuit instances with the same instance name.
  public static void propagateToCopies(
      Collection<ElementInterface> targetComponents, ElementProperty param) {

    // Callers pass the row's parts, which the constructor requires to be non-empty.
    PreconditionUtils.check(!targetComponents.isEmpty());

    // The first part decides the whole call. When it is not an AbstractSimulatedPart, nothing is
    // propagated.
    ElementInterface parametersComponent = targetComponents.iterator().next();

    if (!(parametersComponent instanceof AbstractSimulatedPart)) {
      return;
    }

    CircuitState topLevelState = parametersComponent.getModel().getValueType();

    for (int i = 0; i < topLevelState.getLayerCount(); i++) {
      for (Iterator iter = PaintUtil.layerIterator(topLevelState, i); iter.hasNext(); ) {
        ElementInterface component = (ElementInterface) iter.next();
        // Matches simulated parts outside the edited set whose SubcircuitElement instanceName
        // equals that of any edited part. Both nodes are cast to SubcircuitElement.
        if (component instanceof AbstractSimulatedPart && !targetComponents.contains(component)) {
          for (ElementInterface targetComponent : targetComponents) {
            if (((SubcircuitElement) targetComponent.getNode())
                .instanceName.equals(((SubcircuitElement) component.getNode()).instanceName)) {

              // For the reference designator the direction reverses: the matching copy's
              // properties are pulled onto the edited part, and the method returns at the first
              // match.
              if (param == Part.referenceDesignatorProperty) {
                replaceComponent(component, targetComponent);
                return;
              } else {
                // For any other property, the edited part's properties are pushed onto every
                // matching copy. replaceComponent skips the reference designator, unit and scope
                // channel.
                replaceComponent(targetComponent, component);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Consumes every touch on the row and lets gestureDetector classify it. A confirmed single tap
   * only activates the row's knob. A double tap is remembered and acted on at the next ACTION_UP.
   */
  public class TouchHandler implements View.OnTouchListener {
    /**
     * Set by onDoubleTap and cleared by the ACTION_UP that follows it.
     */
    public boolean tapped;

    public GestureDetector.OnDoubleTapListener doubleTapListener =
        new GestureDetector.OnDoubleTapListener() {

          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap makes this row the active one without opening the editor.
            updateKnob(true);
            return true;
          }

          @Override
          public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
          }

          @Override
          public boolean onDoubleTap(MotionEvent e) {
            // Only flags the gesture here. onTouch does the work once the finger lifts.
            tapped = true;
            return true;
          }
        };

    public TouchHandler() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      gestureDetector.onTouchEvent(event);
      // The check fires on the lift that ends a double tap, because tapped is set while that
      // gesture is still in progress.
      if (event.getAction() == MotionEvent.ACTION_UP && tapped) {

        tapped = false;
        // Posted to the main looper so that loading the knob and opening the editor run after this
        // touch event finishes dispatching.
        new Handler(Looper.getMainLooper())
            .post(
                new Runnable() {

                  @Override
                  public void run() {
                    updateKnob(true);
                    applyComponents(ParameterRow.this);
                  }
                });
      }
      return true;
    }
  }

  /**
   * Opens the editor with the final flag true on a secondary-button press or a long press. Single
   * taps are left to the double-tap listener.
   */
  public class RowGestureListener implements GestureDetector.OnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      // secondary mouse button
      if (e.getToolType(0) == 3 && e.getButtonState() == 2) {
        activity.showParameterEditor(
            components, component, param, valueText, ParameterRow.this.siblings, true);
      }

      return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
      // Activates this row's knob before the editor opens, so the knob shows this property.
      ParameterRow.this.updateKnob(true);

      activity.showParameterEditor(components, component, param, valueText, ParameterRow.this.siblings, true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }
  }

  /**
   * Returns true from down, single tap up, scroll and fling, so the detector that uses it reports
   * those gestures as handled.
   */
  public class ScrollGestureListener implements GestureDetector.OnGestureListener {

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Either event given to onScroll may be null, so the distance is computed only when both are
      // present.
      if (e1 != null && e2 != null) {

        float tempx = e2.getRawX() - e1.getRawX();
        float tempy = e2.getRawY() - e1.getRawY();

        float new_x = e2.getRawX();
        float new_y = e2.getRawY();

        System.nanoTime();

        PointF startpoint = new PointF(e1.getRawX(), e1.getRawY());
        PointF endpoint = new PointF(e2.getRawX(), e2.getRawY());

        float delta_x = endpoint.x - startpoint.x;
        float delta_y = endpoint.y - startpoint.y;

        new_x = new_x + delta_x;
        new_y = new_y + delta_y;

        double distance = Math.sqrt(delta_x * delta_x + delta_y * delta_y);

        Math.sqrt(new_x * new_x + new_y * new_y);

        double breakpoint = activity.density * 30;

        // The distance is measured but not acted on.
        if (distance > breakpoint) {
        }
      }
      return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return true;
    }
  }

  /**
   * The knob position is an index into this list. For a ChoiceParam the constructor fills it. For
   * an IntegerParam, updateKnob sets it to listOptions, or to null when the parameter is valid,
   * which switches to a plain min..max range.
   */
  public List<String> options;

  /**
   * Requires a non-null param and at least one part. The knob listeners are not installed here;
   * updateKnob(true) must run first.
   */
  public ParameterRow(
      FullscreenActivity activity,
      final Collection<ElementInterface> components,
      final ElementInterface component,
      final ElementProperty param,
      final List<ParameterRow> siblings,
      boolean knob,
      LinearLayout container,
      TextView nameView,
      TextView valueView,
      TableLayout tableLayout,
      boolean alternate) {

    // Checked before the first use of param on the next lines.
    PreconditionUtils.check(param != null);

    TextUtil.check(!components.isEmpty());

    // Resolved against the single component's node, not against each part in components.
    this.sourceParam = param.resolveProperty(component.getNode());

    // All three knob gestures open the editor. Only the long press passes true as the final flag.
    this.knob =
        new KnobView(activity, activity.density, sourceParam instanceof BooleanProperty) {

          @Override
          public void onKnobTap() {
            activity.showParameterEditor(
                components, component, param, ParameterRow.this.valueText, siblings, false);
          }

          @Override
          public void onKnobLongPress() {
            activity.showParameterEditor(
                components, component, param, ParameterRow.this.valueText, siblings, true);
          }

          @Override
          public void onKnobDoubleTap() {
            activity.showParameterEditor(components, component, param, ParameterRow.this.valueText, siblings, false);
          }
        };

    // The knob is linear by default. It becomes non-linear for a ComponentProperty that is not
    // limited and for an IntegerParam whose valid flag is set.
    boolean linear = true;
    if (param instanceof ComponentProperty) {
      if (!((ComponentProperty) param).limited) {
        linear = false;
      }
    }
    if (param instanceof IntegerParam) {
      if (((IntegerParam) param).valid) {
        linear = false;
      }
    }
    this.knob.setLinear(linear);

    this.alternate = alternate;
    this.table = tableLayout;
    this.nameText = nameView;
    // The valueView argument feeds summaryText; the valueText field is left as it was.
    this.summaryText = valueView;
    this.touchHandler = new TouchHandler();
    this.activity = activity;
    // snapshots.get(i) is a clone of components.get(i), in the collection's iteration order, which
    // every later swap relies on.
    for (ElementInterface part : components) {
      this.components.add(part);
      this.snapshots.add((ElementInterface) part.clone());
    }
    this.param = param;
    this.component = component;
    this.siblings = siblings;
    this.container = container;

    // Ties long press and secondary click to RowGestureListener, and single and double taps to the
    // TouchHandler.
    gestureDetector = new GestureDetectorCompat(activity, new RowGestureListener());
    gestureDetector.setOnDoubleTapListener(touchHandler.doubleTapListener);
    scrollDetector = new GestureDetectorCompat(activity, new ScrollGestureListener());
    scrollDetector
        .setOnDoubleTapListener(
            new GestureDetector.OnDoubleTapListener() {
              @Override
              public boolean onDoubleTap(MotionEvent e) {
                applyComponents(ParameterRow.this);
                return true;
              }

              @Override
              public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
              }

              @Override
              public boolean onSingleTapConfirmed(MotionEvent e) {
                applyComponents(ParameterRow.this);
                return true;
              }
            });

    // The current value goes first when it is not already an option in exact, lower-case or
    // upper-case form. For options ["sin","square"], a value of "SIN" adds nothing, while "ramp"
    // gives ["ramp","sin","square"].
    if (param instanceof ChoiceParam) {
      ChoiceParam choiceParam = (ChoiceParam) param;
      this.options = new ArrayList<>();
      List<String> strings = choiceParam.getOptions(getParams());
      String valueString = choiceParam.getValueObject(getParams()).text;
      // A null current value leaves options as an empty list rather than null, and the knob range
      // becomes 0..0.
      if (valueString != null) {

        if (!strings.contains(valueString)
            && !strings.contains(valueString.toLowerCase(Locale.ENGLISH))
            && !strings.contains(valueString.toUpperCase(Locale.ENGLISH))) {
          options.add(valueString);
        }
        for (String string : strings) {
          options.add(string);
        }
      }
    }
  }

  /**
   * With resetState true, this row becomes the active one: the knob gets the current value and
   * range, the three listeners are installed, siblings are reset, the last-edited key is recorded,
   * and the knob is mounted in the container. With false, only the row background is restored.
   * EmptyUnitsParam rows do neither.
   */
  public void updateKnob(boolean resetState) {

    if (param instanceof EmptyUnitsParam) {

    } else {

      if (resetState) {
        if (sourceParam instanceof BooleanProperty) {
          // The checked state is read from the resolved boolean property on the owner that param
          // resolves from the node.
          knob.setChecked(((BooleanProperty) sourceParam).getBoolean(param.resolveOwner(getParams())));
        }
        if (param instanceof ComponentProperty) {
          final ComponentProperty componentParam = (ComponentProperty) param;

          // Bounds are applied only when the stored value parses to a plain number. An expression
          // value leaves the knob's earlier range in place.
          if (componentParam.getValue(getParams()).parsedValue instanceof NumberLiteral) {
            if (componentParam.editable) {
              knob.setBounded(true);
            }
            knob.setMin(componentParam.getMinimum());
            knob.setMax(componentParam.getMaximum());
          }
          // Seeds lastValue so the first drag step is compared against the stored value.
          lastValue = componentParam.getValue(getParams()).parsedValue;

          knob.updateValue(lastValue, componentParam.getValue(getParams()).text);

        } else if (param instanceof ChoiceParam) {

          knob.setInteger(true);
          knob.setMin(0);
          // The range is option indices 0..n-1, or 0..0 when there are no options.
          knob.setMax(options != null && !options.isEmpty() ? options.size() - 1 : 0);
          String s = param.readDisplayText(getParams());
          // The shown text is matched exactly. A value that is not found, or a null list, puts the
          // knob at 0.
          int pos = options == null ? 0 : options.indexOf(s);
          if (pos < 0) {
            pos = 0;
          }
          lastValue = new NumberLiteral(pos);

          knob.updateValue(lastValue, s);

        } else if (param instanceof IntegerParam) {
          knob.setInteger(true);
          IntegerParam intParam = (IntegerParam) param;
          // A valid IntegerParam uses minValue..maxValue directly. Otherwise the knob indexes
          // listOptions: for ["1","2","4","8"] with value 4, the range is 0..3 and the knob sits
          // at 2.
          options = intParam.valid ? null : intParam.listOptions(getParams());
          knob.setMin(options == null ? intParam.minValue : 0);
          knob.setMax(options == null ? intParam.maxValue : options.size() - 1);
          double pos =
              options == null
                  ? intParam.getValue(getParams())
                  : options.indexOf(
                      Integer.toString(intParam.getValue(getParams())));
          if (pos < 0) {
            pos = 0;
          }
          NumberLiteral literal = new NumberLiteral(pos);
          lastValue = literal;

          knob.updateValue(literal, literal.text);

        } else {
          // Any other property kind fails the precondition.
          PreconditionUtils.check(false);
        }
        // Touching the knob mirrors the parts through overrideComponents before any value is
        // written.
        knob.setOnKnobTouchDownListener(
            new KnobView.TouchDownListener() {

              @Override
              public void onTouchDown() {
                overrideComponents();
              }
            });
        knob.setOnKnobTouchUpListener(
            new KnobView.TouchUpListener() {

              @Override
              public void onTouchUp(Expression quantity, String text) {

                // Only a drag that changed the value does the work below; dirty is cleared first,
                // so a touch-up without a new change only clears the mirroring and returns.
                if (dirty) {
                  dirty = false;
                } else {
                  for (int j = 0; j < components.size(); j++) {
                    ElementInterface part = components.get(j);
                    SimulatorService.instance.editing = true;
                    part.setMirrored(false);
                    SimulatorService.instance.editing = false;
                    part.invalidateShape();
                    part.updateShape();
                    SimulatorService.instance.circuit.replacePart(snapshots.get(j), part);
                  }
                  // The snapshots are re-cloned after the swap so the next swap finds these parts.
                  snapshots = new ArrayList<>();
                  for (ElementInterface part : components) {
                    snapshots.add((ElementInterface) part.clone());
                  }
                  activity.circuitView.invalidate();
                  return;
                }
                // From here the touch-up commits the edit.
                CircuitState topLevelState = component.getModel().getValueType();

                // An edit in a state other than the service's circuit is flagged through
                // circuitChanged.
                if (topLevelState != SimulatorService.instance.circuit) {
                  SimulatorService.instance.circuitChanged = true;
                }

                boolean rebuild = false;

                // For text properties, the state is marked modified and the panel named by the
                // property's text is refreshed if it is open and visible.
                if (sourceParam instanceof TextProperty) {

                  SimulatorService.instance.markModified();

                  Panel panel =
                      FullscreenActivity.instance.findPanel(
                          sourceParam.readDisplayText(sourceParam.resolveOwner(getParams())));
                  if (panel != null && panel.open && panel.visible) {
                    panel.refresh(FullscreenActivity.instance);
                  }
                }

                int i = 0;
                for (ElementInterface component : components) {

                  // editing is raised only around setMirrored(false), which undoes the mirroring
                  // applied on touch down.
                  SimulatorService.instance.editing = true;
                  component.setMirrored(false);
                  SimulatorService.instance.editing = false;

                  // Text labels acting as SPICE directives are not reshaped one by one. They set
                  // rebuild, which later rebuilds the netlist and reshapes every simulator
                  // element.
                  if (component instanceof TextLabel) {
                    boolean directive =
                        ((SpiceSimulation) component.getNode()).spiceDirectiveFlag.enabled;
                    if (directive) {
                      rebuild = true;
                    } else {
                      component.invalidateShape();
                      component.updateShape();
                    }
                  } else {
                    component.invalidateShape();
                    component.updateShape();
                  }
                  // Snapshot i is replaced by part i, the same pairing used on touch down and
                  // during drags.
                  SimulatorService.instance.circuit.replacePart(snapshots.get(i), component);
                  // For a net element, the connection set holding pin 1 is taken out. In the OPEN
                  // state pin 2 joins that set, or a new set of pins 1 and 2 is made. In any other
                  // state pin 2 is removed and the set is re-added; when no set exists, nothing is
                  // added.
                  if (component.getNode() instanceof NetElement) {
                    NetElement.NetState netState = ((NetElement) component.getNode()).netState;

                    CircuitState topLevel = component.getModel().getValueType();

                    // Pins 1 and 2 are the two ends the net state joins or separates.
                    Pin fromPin = new Pin(component, 1);
                    Pin toPin = new Pin(component, 2);

                    Set<Pin> pinSet = null;
                    for (Set<Pin> s : topLevel.getConnectionSets()) {
                      if (s.contains(fromPin)) {
                        topLevel.removeConnectionSet(s);
                        pinSet = s;
                        break;
                      }
                    }

                    if (netState == NetElement.NetState.OPEN) {
                      if (pinSet == null) {
                        pinSet = new HashSet<Pin>();
                        pinSet.add(fromPin);
                      }
                      pinSet.add(toPin);
                      topLevel.addConnectionSet(pinSet);

                    } else {
                      if (pinSet != null) {
                        pinSet.remove(toPin);
                        topLevel.addConnectionSet(pinSet);
                      }
                    }
                  } else {
                    // Parts other than net elements are refreshed through
                    // CircuitState.refreshPart.
                    CircuitState.refreshPart(component);
                  }

                  i++;
                }

                PreconditionUtils.check(!components.isEmpty());
                // Propagation runs after every edited part is back in the circuit, so copies
                // receive the final values.
                propagateToCopies(components, param);

                // The snapshots are re-cloned after propagation, ready for the next drag.
                snapshots = new ArrayList<>();
                for (ElementInterface component : components) {
                  snapshots.add((ElementInterface) component.clone());
                }

                // Frame labels are updated from the row's single component, not from every part in
                // components.
                propagateParam(component, param);

                // Only a directive edit rebuilds and refreshes the whole netlist.
                if (rebuild) {

                  SimulatorService.instance.circuit.buildNetlist();
                  SimulatorService.instance.circuit.refreshAll();
                  SimulatorService.instance.circuit.updateNetlist();

                  for (ElementInterface compiledPart :
                      activity
                          .simulatorService
                          .elements) {
                    compiledPart.invalidateShape();
                    compiledPart.updateShape();
                  }
                }

                activity.circuitView.refreshView();
                component.getModel().getValueType().saveAsync();
                // The part copied by label becomes the new selection alongside the edited parts.
                ElementInterface newComponent =
                    component.getModel().getValueType().copyPart(component.getLabel());

                activity.updateSelection(
                    components,
                        newComponent, true);

                // A running simulation reloads the circuit so it picks up the new value.
                if (SimulatorService.instance.isPlaying()) {
                  activity.loadCircuit(activity.simulatorService.circuit, false);
                }
                // An ActivityIntResolver whose Switchable node is enabled refreshes the display
                // and the panel.
                if (component instanceof ActivityIntResolver) {
                  if (((Switchable) component.getNode()).isEnabled()) {

                    activity.refreshDisplay();
                    activity.panel.refresh();
                  }
                }
              }
            });

        knob.setOnValueChangedListener(
            new KnobView.ValueChangedListener() {

              @Override
              public void onValueChanged(Expression newValue, String newValueText) {
                // lastValue is set by updateKnob(true) before this listener is installed, and
                // repeated equal values are ignored.
                if (!lastValue.equals(newValue)) {
                  lastValue = newValue;

                  // The first change of a drag opens a history step, but only for the service's
                  // circuit, and sets dirty for the touch-up.
                  if (!dirty) {
                    if (component.getModel().getValueType() == SimulatorService.instance.circuit) {
                      activity.editor.history.begin();
                    }
                    dirty = true;
                  }
                  // editing stays raised for the whole update and is lowered at the end of this
                  // block.
                  SimulatorService.instance.editing = true;

                  if (param instanceof ComponentProperty) {
                    ComponentProperty componentParam = (ComponentProperty) param;

                    int i = 0;
                    for (ElementInterface component : components) {

                      // Only a finite NumberLiteral is written. NaN, infinite or non-literal
                      // values leave that part unswapped, though i still advances to keep the
                      // pairing.
                      if (newValue instanceof NumberLiteral && !Double.isNaN(((NumberLiteral) newValue).value)
                              && !Double.isInfinite(((NumberLiteral) newValue).value)) {

                        component.setStringProperty(componentParam, newValue.getText());

                        // An enabled MODEL directive also updates the first valid model part of
                        // the same kind whose label equals the model name. It sets that part's
                        // DoubleDefaultProperty with the same key to the directive's new text, and
                        // the labelled break stops after that single write.
                        if (component instanceof TextLabel) {

                          SpiceSimulation spice = (SpiceSimulation) ((TextLabel) component).elementData;

                          CircuitState topLevelState = spice.circuit.getValueType();

                          if (spice.spiceDirectiveFlag.enabled
                              && spice.directiveKind == SpiceSimulation.DirectiveKind.MODEL) {
                            inf:
                            for (int l = 0; l < topLevelState.getLayerCount(); l++) {

                              for (Iterator iter =
                                      PaintUtil.layerIterator(topLevelState, l);
                                  iter.hasNext(); ) {
                                ElementInterface targetComp = (ElementInterface) iter.next();

                                if (targetComp instanceof Labeled && ((ModelElement) targetComp.getNode()).isValid())
                                {

                                  if (((ModelElement) targetComp.getNode()).getModelKind() == spice.modelKind
                                      && ((Labeled) targetComp)
                                          .getLabel2()
                                          .equals(spice.modelNameValue.parsedValue)) {
                                    for (ElementProperty prop : targetComp.getNode()) {
                                      if (prop instanceof DoubleDefaultProperty
                                          && prop.key.equals(componentParam.key)) {

                                        targetComp.setStringProperty(
                                                prop, componentParam.getValue(spice).text);

                                        break inf;
                                      }
                                    }
                                  }
                                }
                              }
                            }
                          }
                        }
                        component.invalidateShape();
                        component.updateShape();
                        SimulatorService.instance.circuit.replacePart(snapshots.get(i), component);
                      }
                      i++;
                    }

                    // Re-cloned after every part is swapped, so the next drag step pairs with
                    // these parts.
                    snapshots = new ArrayList<>();
                    for (ElementInterface component : components) {
                      snapshots.add((ElementInterface) component.clone());
                    }

                    // When copyPart returns a part for this label, the component is connected to
                    // that part's node.
                    ElementInterface newComponent =
                            component.getModel().getValueType().copyPart(component.getLabel());

                    if (newComponent != null) {
                      component.connectNode(newComponent.getNode());
                    }
                    if (component instanceof ActivityIntResolver) {
                      if (((Switchable) component.getNode()).isEnabled()) {

                        ScopeElement scopeElement =
                                (ScopeElement) component.getNode();
                        // For a scope, changes to its Range or Offset repaint the scope view.
                        if (param.label.equals("Range") || param.label.equals("Offset")) {
                          activity.scopeView.invalidate();
                        }
                      }
                    }
                  } else {

                    if (param instanceof ChoiceParam) {
                      ChoiceParam choiceParam = (ChoiceParam) param;

                      // The knob value is rounded and clamped to 0..size-1. For example, 2.6
                      // becomes 3, then 2 when there are three options.
                      if (options != null) {
                        double value;
                        // A failed evaluation shows an error and yields NaN. Math.round(NaN) is 0,
                        // so the first option is chosen.
                        try {
                          value = newValue.evaluate(CircuitState.defaultState);
                        } catch (EvalException exception) {
                          SimulatorService.showError("", exception);
                          value = Double.NaN;
                        }
                        int index = (int) Math.round(value);
                        if (index < 0) {
                          index = 0;
                        }
                        if (index >= options.size()) {
                          index = options.size() - 1;
                        }

                        // An empty list clamps the index to -1, so nothing is written.
                        if (options.size() > 0) {
                          String s = options.get(index);
                          // The shown part is written first, and sibling value texts are refreshed
                          // only when its text actually changes.
                          if (!choiceParam.readText(getParams()).equals(s)) {
                            component.setLabelProperty(choiceParam, s);
                            for (ParameterRow row : siblings) {
                              if (row.valueText != null) {
                                String str = row.param.readDisplayText(row.getParams());
                                row.valueText.setText(str);
                              }
                            }
                          }
                          // Every part is set to the same option. Only pin symbols are swapped in
                          // the circuit here.
                          int i = 0;
                          for (ElementInterface component : components) {
                            if (!choiceParam
                                .readText(component.getNode())
                                .equals(s)) {
                              component.setLabelProperty(choiceParam, s);
                            }
                            if (component instanceof PinSymbol) {
                              SimulatorService.instance.circuit.replacePart(snapshots.get(i), component);
                            }
                            i++;
                          }
                          // The snapshots are re-cloned only in the pin-symbol case, matching the
                          // swaps above.
                          if (component instanceof PinSymbol) {
                            snapshots = new ArrayList<>();
                            for (ElementInterface component : components) {
                              snapshots.add((ElementInterface) component.clone());
                            }
                          }
                        }
                      }

                    } else if (param instanceof IntegerParam) {
                      IntegerParam intParam = (IntegerParam) param;
                      double value;
                      try {
                        value = newValue.evaluate(CircuitState.defaultState);
                      } catch (EvalException exception) {
                        SimulatorService.showError("", exception);
                        value = Double.NaN;
                      }
                      // The value is rounded and capped at maxValue, or at the last index when
                      // there is a list. The minValue floor applies only without a list. With min
                      // 1 and max 8, 9.4 gives 8 and 0.2 gives 1.
                      int index = (int) Math.round(value);
                      if (index > (options == null ? intParam.maxValue : options.size() - 1)) {
                        index = options == null ? intParam.maxValue : options.size() - 1;
                      }
                      int min = intParam.minValue;
                      if ((options == null && index < min)) {
                        index = min;
                      }
                      // With a list, a negative index writes nothing. The component is written
                      // here and again in the loop below when it is one of the parts.
                      if (options == null) {
                        component.setStringProperty(param, Integer.toString(index));
                      } else {
                        if (index >= 0) {
                          component.setStringProperty(param, options.get(index));
                        }
                      }
                      // Every part gets the value, is reshaped and is swapped for its snapshot.
                      int i = 0;
                      for (ElementInterface component : components) {
                        if (options == null) {
                          component.setStringProperty(param, Integer.toString(index));
                        } else {
                          if (index >= 0) {
                            component.setStringProperty(param, options.get(index));
                          }
                        }
                        component.invalidateShape();
                        component.updateShape();
                        SimulatorService.instance.circuit.replacePart(snapshots.get(i), component);
                        i++;
                      }
                      snapshots = new ArrayList<>();
                      for (ElementInterface component : components) {
                        snapshots.add((ElementInterface) component.clone());
                      }
                    }
                  }
                  // valueText is null-checked, while summaryText is written unconditionally.
                  if (valueText != null) {
                    String str = param.readDisplayText(getParams());
                    valueText.setText(str);
                  }
                  summaryText.setText(param.readDisplayText(getParams()));
                  // A pin symbol edit reshapes every simulated part on the current layer whose
                  // subcircuit has recursiveValue enabled.
                  if (component instanceof PinSymbol) {
                    CircuitState topLevelState = SimulatorService.instance.circuit;
                    for (Iterator iterator =
                        PaintUtil.layerIterator(topLevelState, topLevelState.currentIndex);
                        iterator.hasNext(); ) {
                      ElementInterface e = (ElementInterface) iterator.next();
                      if (e instanceof AbstractSimulatedPart) {
                        AbstractSimulatedPart simulatedPart = (AbstractSimulatedPart) e;
                        SubcircuitElement subcircuit = (SubcircuitElement) simulatedPart.elementData;
                        if (subcircuit.recursiveValue.enabled) {
                          e.invalidateShape();
                          e.updateShape();
                        }
                      }
                    }
                  }
                  // Clears editorDirty when it is set or when a pin symbol was edited.
                  if (FullscreenActivity.instance.editorDirty
                      || component instanceof PinSymbol) {
                    FullscreenActivity.instance.editorDirty = false;
                    activity.circuitView.invalidate();
                  }
                  activity.circuitView.invalidate();
                  SimulatorService.instance.editing = false;
                }
              }
            });

        // Siblings are reset before this row is coloured, so if this row is in siblings its reset
        // colour is overwritten by the yellow below.
        for (ParameterRow param : siblings) {
          param.updateKnob(false);
        }
        // Records this param's key per component name. The name label then shows that key in
        // humanized form.
        SimulatorService.instance.lastEditedParams.put(
            component.getComponentName(), param.key);
        if (row != null) {
          row.setBackgroundColor(Color.YELLOW);
        }
        nameText.setText(
            TextUtil.humanize(
                SimulatorService.instance.lastEditedParams.get(component.getComponentName())));
        String currentValueText = valueText();
        // Text longer than 80 characters keeps its first 38 characters, then " ... ", then its
        // last 43. A 100-character value shows characters 0–37 and 57–99.
        String s =
            currentValueText.length() > 80
                ? currentValueText.substring(0, 38)
                    + " ... "
                    + currentValueText.substring(currentValueText.length() - 40 - 3)
                : currentValueText;
        summaryText.setText(s);
        // Emptying the container first also detaches this knob if it is already mounted there,
        // since a view can have only one parent.
        container.removeAllViews();

        container.addView(knob);
      } else {
        // An inactive row takes its alternating background.
        if (row != null) {
          row.setBackgroundColor(alternate ? Color.LTGRAY : Color.WHITE);
        }
      }
    }
  }

  /**
   * Runs on knob touch down. It mirrors every part that is not an AbstractSimulatedPart, reshapes
   * every part, swaps each for its snapshot, then re-clones. The touch-up listener later sets
   * mirroring back to false.
   */
  private void overrideComponents() {
    for (int j = 0; j < components.size(); j++) {
      ElementInterface component = components.get(j);

      // Simulated parts are reshaped and swapped but not mirrored.
      if (!(component instanceof AbstractSimulatedPart)) {
        component.setMirrored(true);
      }
      component.invalidateShape();
      component.updateShape();
      SimulatorService.instance.circuit.replacePart(snapshots.get(j), component);
    }
    // Re-cloned so the value-changed and touch-up passes swap out these parts.
    snapshots = new ArrayList<>();
    for (ElementInterface component : components) {
      snapshots.add((ElementInterface) component.clone());
    }
    FullscreenActivity.instance.circuitView.invalidate();
    activity.circuitView.invalidate();
  }

  /**
   * The last knob value applied to the parts. It is set by updateKnob(true) and by each distinct
   * value change.
   */
  public Expression lastValue;
  /**
   * Set by the first value change of a drag and cleared by the touch-up, which commits only while
   * it is set.
   */
  public boolean dirty;
}
