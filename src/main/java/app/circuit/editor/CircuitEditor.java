/*
 * Mediates edits to the circuit held by the activity's simulator service: every read and write
 * goes through getCircuit(), so the editor keeps no circuit of its own. Part edits build a fresh
 * copy of the current page's label-to-part map and hand it back with setPartLayer. Meter parts
 * whose node is enabled also add or remove channels on the scope view. Undo support pushes copies
 * of the circuit onto undoStack and empties redoStack, and restoreFrom reconciles scope channels
 * and part properties when one state replaces another. Selection setters change fields on the
 * circuit and then call updateUi, which recomputes which toolbar buttons and menu items are
 * active.
 */
package app.circuit.editor;

import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.tasks.TextUtil;

import circuit.element.Switchable;
import circuit.element.ActiveElementBase;
import circuit.element.SubcircuitElement;
import circuit.element.ScopeElement;
import circuit.element.Part;

import app.circuit.parts.ElementInterface;
import app.circuit.parts.CircuitElement;
import app.circuit.parts.PinSymbol;
import app.circuit.parts.AbstractSimulatedPart;
import app.circuit.parts.ActivityIntResolver;

import app.automaton.Element2;
import app.circuit.element.MeterElement;
import app.drawing.layout.WireTracer;

import app.util.PaintUtil;
import app.util.PreconditionUtils;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.R;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides an abstract interface for querying and making changes to a {@link
 * CircuitState}.
 */
public class CircuitEditor {
    /**
     * The most recent saved state is on top, because pushUndo pushes onto the head; resetStacks
     * replaces both deques instead of clearing them.
     */
    public Deque<CircuitState> undoStack = new ArrayDeque<>();
    /**
     * Emptied by every pushUndo, so a redo entry only lasts until the next new edit.
     */
    public Deque<CircuitState> redoStack = new ArrayDeque<>();
    public volatile WireTracer cache = new WireTracer();
    /**
     * Source of every circuit lookup (through its simulatorService) and of the buttons, menu
     * items, scope view and recycler views that the editor updates.
     */
    public FullscreenActivity activity;
    /** One undoable edit: begin() saves the state to return to, commit() autosaves the result. */
    public final History history = new History();

    /**
     * Brackets an edit: call begin() before changing anything, because the undo entry it pushes is
     * a copy of the circuit as it is at that moment, and commit() after the change.
     */
    public class History {
        public void begin() {
            pushUndo();
        }

        /**
         * Only starts an asynchronous save of the service's circuit; the undo and redo stacks are
         * not touched.
         */
        public void commit() {
            stopSimulation();
        }
    }

    /**
     * Does work only when the service has no circuit yet: it installs an empty CircuitState on the
     * service and then passes that same object to setCircuit.
     */
    public CircuitEditor(FullscreenActivity activity) {
        this.activity = activity;
        if (getCircuit() == null) {
            CircuitState circuit = new CircuitState();
            // Assigned before the page check below, because getCircuit() reads this field.
            activity.simulatorService.circuit = circuit;
            // If the fresh state already has pages, each part on the current page is checked for
            // non-null bounds.
            if (getCircuit().getLayerCount() > 0) {
                for (ElementInterface part : getPagePartValues()) TextUtil.check(part.getBounds() != null);
            }
            SimulatorService simulator = activity.simulatorService;
            simulator.setCircuit(simulator.circuit);
        }
    }

    /**
     * Removes a part from the current page.
     */
    public boolean removePart(ElementInterface part) {
        // A meter part with an enabled node owns a scope channel, so the channel is removed and
        // the scope settings refreshed before the part leaves the page.
        if (part instanceof ActivityIntResolver && part.getModel() instanceof MeterElement) {
            if (((Switchable) part.getNode()).isEnabled()) {
                SimulatorService simulator = SimulatorService.instance;
                activity.scopeView.removeChannel((MeterElement) part.getModel());
                activity.updateScopeSettings();
                activity.scopeView.invalidate();
            }
        }
        // Edits a copy of the page map and installs it with setPartLayer instead of removing from
        // the map getPartMap returned. Removal is by label, so any part with the same label goes,
        // and the result is false when no part had that label.
        Map<String, ElementInterface> parts = new HashMap<>(getCircuit().getPartMap(getPageIndex()));
        boolean modified = parts.remove(part.getLabel()) != null;
        getCircuit().setPartLayer(getPageIndex(), parts);
        return modified;
    }

    /**
     * Only starts an asynchronous save of the circuit held by the activity's service.
     */
    public void stopSimulation() {
        activity.simulatorService.circuit.saveAsync();
    }

    /**
     * Records the running flag on the circuit and does nothing else.
     */
    public void setRunning(boolean running) {
        getCircuit().started = running;
    }

    /** Changes to the specified page. */
    public void setPage(int index) {
        // Indexes past the end wrap to the first page: with 3 pages, setPage(3) or setPage(7)
        // shows page 0. Negative indexes are stored unchanged.
        if (index >= getPageCount()) index = 0;
        getCircuit().currentIndex = index;
        activity.onPageChanged();
        SimulatorService.instance.circuit.currentIndex = index;
        // Parts on the newly current page rebuild their shapes before the view refreshes.
        for (ElementInterface p : getPagePartValues()) {
            p.invalidateShape();
            p.updateShape();
        }
        activity.circuitView.refreshView();
    }

    /**
     * Gives the scope toolbar button and the scope menu item the same highlight, and redraws each
     * bitmap only if that item already has an image view.
     */
    private void updateImageViews(boolean scopeAction) {
        {
            FullscreenActivity.ToolbarItem s = activity.scopeButton;
            s.highlighted = scopeAction;
            if (s.imageView != null) s.imageView.setImageBitmap(s.createBitmap());
        }
        {
            FullscreenActivity.ToolbarItem s = activity.scopeMenuItem;
            s.highlighted = scopeAction;
            if (s.imageView != null) s.imageView.setImageBitmap(s.createBitmap());
        }
    }

    /**
     * Deletes the existing nets and adds a new set.
     */
    public void saveNets(List<Set<Pin>> netlist) {
        // Each net is copied into a new HashSet, so the caller's sets and the stored pin groups
        // never share a set; getNets copies them again on the way out.
        List<Set<Pin>> newNetList = new ArrayList<>();
        for (Set<Pin> net : netlist) newNetList.add(new HashSet<Pin>(net));
        SimulatorService.instance.pinGroups = newNetList;
    }

    /** Stores clones of the given parts. */
    public void saveParts(Collection<ElementInterface> newparts) {
        // Stores clones on the service instance, and getParts clones again on read, so callers
        // never hold the stored part objects.
        List<ElementInterface> clones = new ArrayList<>();
        for (ElementInterface part : newparts) {
            clones.add((ElementInterface) part.clone());
        }
        SimulatorService.instance.elements = clones;
    }

    /**
     * The circuit comes from the old part's model, not from getCircuit(), so this acts on
     * whichever state owns oldPart. The selection set is patched only when oldPart is selected and
     * the two parts are not equal.
     */
    public void replacePart(ElementInterface oldPart, ElementInterface newPart) {
        CircuitState circuit = oldPart.getModel().getValueType();
        Set<ElementInterface> parts = circuit.parts;
        if (parts.contains(oldPart) && !oldPart.equals(newPart)) {
            parts.remove(oldPart);
            parts.add(newPart);
        }
        // The circuit swaps the page contents whether or not the part was selected.
        circuit.replacePart(oldPart, newPart);
        // Scope parts only need the scope view redrawn. For a changed pin symbol, every subcircuit
        // part on every page that is flagged recursive or refers to the same file rebuilds its
        // shape if its sort index equals the new pin group, or in every case when the pin group
        // changed.
        if (oldPart instanceof ActivityIntResolver && ((Switchable) oldPart.getNode()).isEnabled()) {
            activity.scopeView.invalidate();
        } else if (oldPart instanceof PinSymbol) {
            for (int i = 0; i < circuit.getLayerCount(); i++) {
                for (Iterator<ElementInterface> it = PaintUtil.pageIterator(circuit, i); it.hasNext(); ) {
                    ElementInterface p = it.next();
                    if (p instanceof AbstractSimulatedPart) {
                        CircuitElement s = (AbstractSimulatedPart) p;
                        Part v = s.elementData;
                        if (((SubcircuitElement) v).recursiveValue.enabled
                                || circuit.isSameFile(((SubcircuitElement) v).getFileName(), ((SubcircuitElement) s.elementData).getDisplayName())) {
                            if (((SubcircuitElement) s.elementData).sortIndex == ((PinSymbol) newPart).getPinGroup()
                                    || ((PinSymbol) newPart).getPinGroup() != ((PinSymbol) oldPart).getPinGroup()) {
                                p.invalidateShape();
                                p.updateShape();
                            }
                        }
                    }
                }
            }
        }
    }

    /** Adds a given part to the page. */
    public void addPart(ElementInterface part) {
        // The part is cloned first, so the clone, not the caller's object, goes on the page and
        // receives the circuit reference.
        part = (ElementInterface) part.clone();
        TextUtil.check(part.getBounds() != null);
        // A clone whose model belongs to another circuit is rebound to this one; the check before
        // that expects the model to have no circuit yet.
        if (part.getModel().getValueType() != getCircuit()) {
            TextUtil.check(part.getModel().getValueType() == null);
            part.getModel().setState(getCircuit());
        }
        Map<String, ElementInterface> parts = new HashMap<>(getCircuit().getPartMap(getPageIndex()));
        // A label already used on this page is reported through showError and the page is left
        // unchanged, so labels stay unique within a page.
        if (parts.get(part.getLabel()) != null) {
            SimulatorService.showError(part + " already exists on page");
            return;
        }
        getCircuit().bumpDesignatorCounter(part.getLabel());
        parts.put(part.getLabel(), part);
        getCircuit().setPartLayer(getPageIndex(), parts);
        if (part instanceof ActivityIntResolver && part.getModel() instanceof MeterElement) {
            if (((Switchable) part.getNode()).isEnabled()) {
                ScopeElement scope = (ScopeElement) part.getNode();
                // Channel numbers count from 1, and 0 or below means the meter is not shown;
                // channel 2 goes into scope slot 1.
                if (scope.channelNumber > 0) {
                    activity.scopeView.addChannel((MeterElement) part.getModel(), scope.getUnit(), scope.channelNumber - 1);
                    activity.scopeView.invalidate();
                }
            }
        }
    }

    /**
     * Recomputes every selection-dependent control from the circuit's selection fields; each
     * selection setter calls this after it changes those fields.
     */
    public void updateUi() {
        PreconditionUtils.checkCircuit(getCircuit() != null);
        PreconditionUtils.checkSelection(getCircuit().parts != null);
        {
            // Here parts is the selection set, not the page contents.
            boolean save = getCircuit().selectedIndex != null || !getCircuit().parts.isEmpty();
            activity.saveButton.setActive(save);
            activity.saveMenuItem.setActive(save);
        }
        // Rotate becomes active when the selection is non-empty and either multi-page mode is off
        // or some selected part is animated.
        boolean rotate = false;
        for (ElementInterface part : getSelectedPartCopies()) {
            PreconditionUtils.checkPart(part != null);
            if (part.isAnimated()) {
                rotate = true;
                break;
            }
        }
        Class clazz = null;
        for (ElementInterface part : getSelectedPartCopies()) {
            if (clazz == null) {
                clazz = part.getClass();
            }
        }
        PreconditionUtils.checkService(SimulatorService.instance != null);
        {
            boolean rotate2 = !getCircuit().parts.isEmpty()
                    && !SimulatorService.instance.multiPageMode
                    || rotate;
            activity.rotateButton.setActive(rotate2);
        }
        {
            // Deselect is active when anything is selected: parts, an index or a pin.
            boolean undo = !getCircuit().parts.isEmpty()
                    || getCircuit().selectedIndex != null
                    || getSelectedPin() != null;
            activity.deselectButton.setActive(undo);
            activity.deselectMenuItem.setActive(undo);
        }
        // A scope target exists only when exactly one part is selected and its node is enabled;
        // the page part is looked up by label because the selection holds clones.
        ElementInterface first = getCircuit().parts.size() == 1 ? getCircuit().parts.iterator().next() : null;
        ElementInterface selectedScope = first instanceof ActivityIntResolver && ((Switchable) first.getNode()).isEnabled() ? getCircuit().findPart(getCircuit().parts.iterator().next().getLabel()) : null;
        {
            boolean selectAction = selectedScope != null || getCircuit().selectedIndex != null || getSelectedPin() != null;
            activity.scopeButton.setActive(selectAction);
            activity.scopeMenuItem.setActive(selectAction);
        }
        // The scope highlight comes from the first source present, in this order: the single
        // selected scope part, the selected index, the selected pin. A nonzero channel number
        // means highlighted.
        if (selectedScope == null) {
            if (getCircuit().selectedIndex != null) {
                CircuitElement pin = getCircuit().createPin(getCircuit().selectedIndex);
                if (pin != null) {
                    boolean scopeAction = pin.elementData != null && ((ActiveElementBase) pin.elementData).channelNumber != 0;
                    updateImageViews(scopeAction);
                } else {
                    updateImageViews(false);
                }
            } else if (getCircuit().selectedPin != null) {
                Pin p = getCircuit().selectedPin;
                ElementInterface part = getCircuit().copyPart(p.getReferenceDesignator());
                PreconditionUtils.checkPinPart(part != null);
                Element2 pinModel = part.getModel().getPinModel(p.pinNumber);
                PreconditionUtils.checkPinModel(pinModel.node != null);
                updateImageViews(((ActiveElementBase) pinModel.node).channelNumber != 0);
            } else {
                updateImageViews(false);
            }
        } else {
            ScopeElement scope = (ScopeElement) selectedScope.getNode();
            boolean scopeShowingOnSelection = scope.channelNumber != 0;
            updateImageViews(scopeShowingOnSelection);
        }
        {
            // Duplicate uses the rotate rule without the animated-part exception.
            boolean rotate2 = !getCircuit().parts.isEmpty() && !SimulatorService.instance.multiPageMode;
            activity.duplicateButton.setActive(rotate2);
        }
        {
            boolean rotate2 = !getCircuit().parts.isEmpty();
            // With a selection the selected-parts list is shown and the parts palette hidden; with
            // none it is the other way round.
            activity.findViewById(R.id.selected_parts_toolbar_recycler_view).setVisibility(rotate2 ? View.VISIBLE : View.INVISIBLE);
            activity.partsPalette.setVisibility(getCircuit().parts.isEmpty() ? View.VISIBLE : View.INVISIBLE);
            int visibility = getCircuit().parts.isEmpty() ?
                    View.INVISIBLE : View.VISIBLE;
            // The scroll hand-off runs only when the toolbar visibility actually flips, so
            // repeated calls leave the scroll position alone.
            if (activity.selectionToolbar.getVisibility() != visibility) {
                activity.selectionToolbar.setVisibility(visibility);
                // Carry the scroll position over to the list that becomes visible.
                ((LinearLayoutManager) (visibility == View.VISIBLE ?
                        activity.selectionRecyclerView.getLayoutManager()
                        : activity.partsRecyclerView.getLayoutManager())).scrollToPosition(
                        ((LinearLayoutManager) (visibility == View.VISIBLE ?
                                activity.partsRecyclerView.getLayoutManager()
                                : activity.selectionRecyclerView.getLayoutManager())).findFirstVisibleItemPosition());
            }
        }
    }

    /**
     * Every accessor in the editor goes through this, so replacing the service's circuit redirects
     * all of them at once.
     */
    public CircuitState getCircuit() {
        return activity.simulatorService.circuit;
    }

    /** Clears the undo/redo stacks without losing circuit state. */
    public void resetStacks() {
        // New deques are created instead of calling clear(), so any code still holding the old
        // stacks keeps their contents.
        undoStack = new ArrayDeque<>();
        redoStack = new ArrayDeque<>();
        activity.undoButton.setActive(false);
        activity.redoButton.setActive(false);
        activity.undoMenuItem.setActive(false);
        activity.redoMenuItem.setActive(false);
    }

    /** Saves the current state so that it can be undone. */
    public void pushUndo() {
        String fileName = getCircuit().fileName;
        // Every part on the current page must have bounds before a snapshot is taken; otherwise an
        // AssertionError is thrown and nothing is pushed.
        for (ElementInterface part : getPagePartValues()) {
            if (part.getBounds() == null) {
                throw new AssertionError();
            }
        }
        // The snapshot is made with the CircuitState copy constructor, and every new edit empties
        // the redo stack.
        undoStack.push(new CircuitState(getCircuit()));
        redoStack.clear();
        activity.undoButton.setActive(true);
        activity.redoButton.setActive(false);
        activity.undoMenuItem.setActive(true);
        activity.redoMenuItem.setActive(false);
    }

    public int getPageIndex() {
        return getCircuit().currentIndex;
    }

    public List<Set<Pin>> getNets() {
        List<Set<Pin>> netListWithNewSets = new ArrayList<>();
        for (Set<Pin> net : SimulatorService.instance.pinGroups) netListWithNewSets.add(new HashSet<Pin>(net));
        return netListWithNewSets;
    }

    public Collection<ElementInterface> getParts() {
        List<ElementInterface> clones = new ArrayList<>();
        for (ElementInterface part : SimulatorService.instance.elements) {
            clones.add((ElementInterface) part.clone());
        }
        return clones;
    }

    /**
     * Maps each selected clone back to the page part with the same label through findPart,
     * skipping labels that no longer resolve. In multi-page mode the lookup repeats at most once
     * per page and stops at the first hit.
     */
    public Set<ElementInterface> getSelectedParts() {
        Set<ElementInterface> selection = new LinkedHashSet<>();
        for (ElementInterface selectedPart : getCircuit().parts) {
            if (!activity.simulatorService.multiPageMode) {
                ElementInterface part = findPart(selectedPart.getLabel());
                if (part != null) selection.add(part);
            } else {
                for (int i1 = 0; i1 < getCircuit().getLayerCount(); ++i1) {
                    ElementInterface part = findPart(selectedPart.getLabel());
                    if (part != null) {
                        selection.add(part);
                        break;
                    }
                }
            }
        }
        return selection;
    }

    /**
     * Updates scope channels and part models after moving from {@code oldState} to {@code newState}.
     */
    public final void restoreFrom(CircuitState oldState, CircuitState newState) {
        // Parts are keyed by their own equals and hashCode, so an old part and a new part match
        // when they are equal, even if they are distinct objects.
        Map<ElementInterface, ElementInterface> newParts = new HashMap<>();
        for (int i = 0; i < newState.getLayerCount(); i++) {
            Iterator iterator = PaintUtil.pageIterator(newState, i);
            while (iterator.hasNext()) {
                ElementInterface part = (ElementInterface) iterator.next();
                newParts.put(part, part);
            }
        }
        Map<ElementInterface, ElementInterface> oldParts = new HashMap<>();
        for (int i = 0; i < oldState.getLayerCount(); i++) {
            Iterator iterator = PaintUtil.pageIterator(oldState, i);
            while (iterator.hasNext()) {
                ElementInterface part = (ElementInterface) iterator.next();
                oldParts.put(part, part);
                // Drop the channels of meters that no longer exist.
                if (part instanceof ActivityIntResolver && part.getModel() instanceof MeterElement
                        && ((Switchable) part.getNode()).isEnabled() && newParts.get(part) == null) {
                    activity.scopeView.removeChannel((MeterElement) part.getModel());
                    activity.updateScopeSettings();
                }
            }
        }
        // Second pass over the new parts: new meters get a channel, meters whose channel number
        // changed are removed and added again, and every part has its properties applied from its
        // node to its model.
        for (int i = 0; i < newState.getLayerCount(); i++) {
            Iterator iterator = PaintUtil.pageIterator(newState, i);
            while (iterator.hasNext()) {
                ElementInterface part = (ElementInterface) iterator.next();
                ElementInterface oldPart = oldParts.get(part);
                if (part instanceof ActivityIntResolver && part.getModel() instanceof MeterElement
                        && ((Switchable) part.getNode()).isEnabled()) {
                    ScopeElement scope = (ScopeElement) part.getNode();
                    if (oldPart == null) {
                        // Properties are applied before the channel check and its early continue,
                        // so a meter that has no channel still gets them.
                        part.getModel().setProperties(part.getNode());
                        // A channel of 0 or below means the meter is not shown on the scope.
                        if (scope.channelNumber <= 0) {
                            continue;
                        }
                        activity.scopeView.addChannel((MeterElement) part.getModel(), scope.getUnit(), scope.channelNumber - 1);
                        continue;
                    }
                    ScopeElement oldScope = (ScopeElement) oldPart.getNode();
                    // With the same channel number, control falls through to the plain
                    // setProperties below and the existing channel stays.
                    if (scope.channelNumber != oldScope.channelNumber) {
                        activity.scopeView.removeChannel((MeterElement) part.getModel());
                        activity.updateScopeSettings();
                        part.getModel().setProperties(part.getNode());
                        if (scope.channelNumber <= 0) {
                            continue;
                        }
                        activity.scopeView.addChannel((MeterElement) part.getModel(), scope.getUnit(), scope.channelNumber - 1);
                        continue;
                    }
                }
                part.getModel().setProperties(part.getNode());
            }
        }
        // The scope is redrawn once, after all channel changes, instead of once per part.
        activity.scopeView.invalidate();
    }

    /**
     * Both this and getPinNets return the circuit's connection sets directly, without the copying
     * that getNets does.
     */
    public List<Set<Pin>> getNetList() {
        return getCircuit().getConnectionSets();
    }

    public List<Set<Pin>> getPinNets() {
        return getCircuit().getConnectionSets();
    }

    public int getPageCount() {
        // Returns 0 when the service has no circuit.
        return getCircuit() == null ? 0 : getCircuit().getLayerCount();
    }

    public ElementInterface findPart(String label) {
        return getCircuit().findPart(label);
    }

    /**
     * Clones of the current page's parts, so changes to them do not reach the page.
     */
    public Collection<ElementInterface> getPartCopies() {
        List<ElementInterface> copies = new ArrayList<>();
        for (ElementInterface part : getCircuit().getPartMap(getPageIndex()).values()) {
            copies.add((ElementInterface) part.clone());
        }
        return copies;
    }

    public Integer getSelectedIndex() {
        return getCircuit().selectedIndex;
    }

    /**
     * Clones of what getSelectedParts resolves, in selection order.
     */
    public Set<ElementInterface> getSelectedPartCopies() {
        Set<ElementInterface> copies = new LinkedHashSet<>();
        for (ElementInterface part : getSelectedParts()) copies.add((ElementInterface) part.clone());
        return copies;
    }

    public Integer getLastIndex() {
        return getCircuit().secondIndex;
    }

    public Pin getSelectedPin() {
        return getCircuit().selectedPin;
    }

    /**
     * Returns the page map's values without cloning, unlike getPartCopies.
     */
    public Collection<ElementInterface> getPagePartValues() {
        return getCircuit().getPartMap(getPageIndex()).values();
    }

    /**
     * Selecting an index clears the selected pin; selectPin does the reverse.
     */
    public void setSelectedIndex(Integer index) {
        getCircuit().selectedIndex = index;
        getCircuit().selectedPin = null;
        updateUi();
    }

    /**
     * Also strips the selection from every saved undo and redo state, so stepping through history
     * never brings back an old selection.
     */
    public void clearSelection() {
        getCircuit().parts = new LinkedHashSet<>();
        getCircuit().selectedIndex = null;
        getCircuit().selectedPin = null;
        updateUi();
        for (CircuitState undo : undoStack) {
            undo.selectedIndex = null;
            undo.parts = new LinkedHashSet<>();
            undo.selectedPin = null;
        }
        for (CircuitState redo : redoStack) {
            redo.selectedIndex = null;
            redo.parts = new LinkedHashSet<>();
            redo.selectedPin = null;
        }
    }

    public void setLastIndex(Integer index) {
        getCircuit().secondIndex = index;
    }

    public void addNets(Collection<Pin> pins) {
        getCircuit().addConnectionSet(pins);
    }

    public boolean removeNet(Set<Pin> pins) {
        return getCircuit().removeConnectionSet(pins);
    }

    /**
     * Builds a new set with the clone of the new part first and the earlier selection after it; if
     * an equal part was already selected, it keeps that first position and appears only once.
     */
    public void selectPart(ElementInterface part) {
        Set<ElementInterface> selected = getCircuit().parts;
        getCircuit().parts = new LinkedHashSet<>();
        getCircuit().parts.add((ElementInterface) part.clone());
        getCircuit().parts.addAll(selected);
        updateUi();
    }

    public boolean deselectPart(ElementInterface part) {
        // The set is copied before removing, so any earlier reference to the selection set keeps
        // its contents.
        getCircuit().parts = new LinkedHashSet<>(getCircuit().parts);
        boolean result = getCircuit().parts.remove(part);
        updateUi();
        return result;
    }

    public void selectPin(Pin pin) {
        getCircuit().selectedPin = pin;
        getCircuit().selectedIndex = null;
        updateUi();
    }

    /**
     * True for an empty selection; otherwise each selected part's exact runtime class is compared
     * with the first part's, so subclasses count as different types.
     */
    public boolean allSameType() {
        if (getSelectedPartCopies().isEmpty()) return true;
        Collection<ElementInterface> parts = getSelectedParts();
        ElementInterface first = parts.iterator().next();
        boolean same = true;
        for (ElementInterface p1 : parts) {
            same &= p1.getClass().equals(first.getClass());
        }
        return same;
    }

    public void nextPage() {
        // Does nothing on the last page, unlike setPage, which wraps; the selection is cleared
        // only when the page actually changes.
        int nextIndex = getPageIndex() + 1;
        if (nextIndex < getPageCount()) {
            clearSelection();
            setPage(nextIndex);
        }
    }

    /**
     * Clamps the point in place to the rectangle; e.g. (-5, 120) with bounds 0, 0, 100, 100
     * becomes (0, 100). Each axis is tested against its low bound first, and against its high
     * bound only when the low test fails.
     */
    public static void clampPoint(PointF p, float left, float top, float right, float bottom) {
        if (p.x < left) p.x = left;
        else if (p.x > right) p.x = right;
        if (p.y < top) p.y = top;
        else if (p.y > bottom) p.y = bottom;
    }
}
