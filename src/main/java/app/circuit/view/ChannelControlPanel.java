/*
 * Drives the control panel for one scope channel. For the control chosen from controlNames by
 * selectedControl (Scale, Offset or Position), it fills a recycler list of candidate values and
 * sets up a knob. Both write the choice back to the channel meter's scope element, or to the
 * scope's channel position. refresh rebuilds both once contentView is set, and populateChoices and
 * bindKnob read the slot at channelIndex from scope each time they run, so a new channelIndex or
 * selectedControl takes effect on the next refresh. The knob's touch-down and touch-up listeners
 * put history begin and commit around the writes made while the knob turns. The list and the knob
 * share selectedItem, so moving the knob clears the list's check mark.
 */
package app.circuit.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.tasks.TextUtil;
import app.util.PreconditionUtils;
import app.circuit.editor.CircuitState;
import circuit.element.ScopeElement;
import app.circuit.element.MeterElement;
import app.circuit.parts.ElementInterface;
import app.expr.EvalException;
import app.expr.Expression;
import app.expr.ExpressionParser;
import app.expr.NumberLiteral;
import app.expr.ParseException;


import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelControlPanel {

    /**
     * Scope view taken from the activity; it supplies the channel slots, grid gain, grid
     * increments and channel positions that the list and the knob read and write.
     */
    public KnobModes scope;
    public View rootView;
    public FullscreenActivity activity;
    public RecyclerView recyclerView;
    /**
     * Index of the slot in scope.getChannels() that this panel edits, and the index passed to
     * getChannelPosition and setChannelPosition.
     */
    public int channelIndex;
    /**
     * Every switch in this class matches these names as strings, so a renamed entry matches no
     * case and its control does nothing.
     */
    public String[] controlNames = {"Scale", "Offset", "Position"};
    public int selectedControl = 0;
    /**
     * refresh does nothing while this is null.
     */
    public View contentView;
    public ViewGroup container;
    public boolean visible;
    public KnobView knob;
    /**
     * List row currently shown checked; bindView and onItemSelected set it, and the knob's value
     * listener unchecks it.
     */
    public CheckedTextView selectedItem;
    /**
     * Holds the channel_control_value label that the knob listener writes, and one of the two name
     * labels set by setChannelName.
     */
    public View controlView;

    public ChannelControlPanel(FullscreenActivity activity) {
        super();
        // The handler is created but not kept.
        new Handler(Looper.getMainLooper());
        this.activity = activity;
        this.scope = activity.scopeView;
    }

    /**
     * Builds the value list before the knob is bound for the current control; both steps are
     * skipped until contentView is set.
     */
    public void refresh() {
        if (contentView != null) {
            switch (controlNames[selectedControl]) {
                case "Scale":
                    break;
                case "Offset":
                    break;
            }
            populateChoices();
            bindKnob();
        }
    }

    /**
     * Builds the candidate values and their SI labels, installs a new adapter on
     * channel_course_recycler_view and scrolls near the entry that matches the current setting.
     * values, labels and viewItems stay index-aligned: viewItems gets one null per value, and
     * bindItem fills it in as rows bind. With no meter in the slot, no branch adds anything, so
     * the list is empty and no row binds.
     */
    public final void populateChoices() {

        List<Object> values = new ArrayList<>();
        List<CheckedTextView> viewItems = new ArrayList<>();

        KnobModes.ChannelSlot[] channels = scope.getChannels();
        KnobModes.ChannelSlot channel = channels[channelIndex];
        MeterElement meter = null;
        ElementInterface editable = null;
        if (channel != null) {
            meter = channel.meter;
            editable = meter.getValueType().findPart(meter.getLabel());
        }
        String unit = meter != null ? meter.getScopeElement().getUnit() : null;
        List<String> labels = new ArrayList<>();

        // Index of the entry matching the current setting, or -1 when no entry matches or nothing
        // was listed.
        int position = -1;

        switch (controlNames[selectedControl]) {

            case "Scale":
                // An auto-scaled meter gets no Scale list.
                if (meter != null && !scope.isAutoScaled(meter)) {

                    int n = 0;
                    double range = meter.getScopeElement().rangeValue.numericValue;
                    // The current per-division value: the same gain * range product that the knob
                    // and bindView show for Scale.
                    double limit = scope.getYGridGain() * range;

                    // Lists 1, 2 and 5 times each power of ten from 1e-24 to 1e26, which gives 153
                    // values in ascending order, so position ends on the largest value not above
                    // limit. With gain 10 and range 0.5, limit is 5 and position is (0 + 24) * 3 +
                    // 2 = 74.
                    for(int i = -24; i <= 26; i++) {

                        int[] factors = {1, 2, 5};

                        for (int f = 0; f < factors.length; f++) {

                            int factor = factors[f];

                            int exponent = i;
                            double value = factor * Math.pow(10d, exponent);

                            if (value <= limit) {
                                position = n;
                            }

                            values.add(value);
                            labels.add(TextUtil.formatSi(value, 4, unit));
                            viewItems.add(null);
                            n++;
                        }
                    }
                    break;
                }
                break;
            case "Offset":
                if (meter != null) {

                    double offset = meter.getScopeElement().offsetValue.numericValue;
                    double range = meter.getScopeElement().rangeValue.numericValue;

                    // Snaps the offset to the nearest multiple of one sub-minor step in value
                    // units (increment * range). For example, increment 0.1, range 2 and offset
                    // 0.53 give round(2.65) = 3, so valueOfVPerDiv is 0.6.
                    long VRelPerDiv = Math.round(offset / (scope.getSubMinorGridIncrement() * range)); // (range * grids)

                    double y = scope.getStartY() - scope.getEndY();

                    double valueOfVPerDiv = VRelPerDiv * scope.getSubMinorGridIncrement() * range;

                    // minimum walks from startY - endY up to endY - startY in sub-minor steps; the
                    // half-step slack lets the last step pass despite rounding. Each step lists
                    // valueOfVPerDiv - minimum * range, so the list is centred on the snapped
                    // offset and falls as minimum rises.
                    double minimum = y;
                    int n = 0;
                    while (minimum <= scope.getEndY() - scope.getStartY() + (scope.getSubMinorGridIncrement() / 2d)) {

                        // The next step continues from the value before snapping to zero.
                        double unsnapped = minimum;
                        // Forces the step nearest zero to exactly 0, so the snapped offset itself
                        // is listed without accumulated rounding error.
                        if (Math.abs(minimum) < scope.getSubMinorGridIncrement() / 2d) {
                            minimum = 0d;
                        }
                        /** As the scope y-coordinate increases, its value
                         * decreases and vice versa. */
                        double value = (valueOfVPerDiv - (minimum * range));

                        // The values fall, so position ends on the smallest value that is still at
                        // or above the offset.
                        if (value >= offset) {
                            position = n;
                        }

                        values.add(value);
                        labels.add(TextUtil.formatSi(value, 4, unit));
                        viewItems.add(null);
                        minimum = unsnapped + scope.getSubMinorGridIncrement();
                        n++;
                    }
                    // Mirrors position to follow this reversal. The lists are reversed again after
                    // the switch, so the Offset list ends in loop order, largest value first. A -1
                    // position comes back as -1: first size, then size - size - 1.
                    position = values.size() - 1 - position;
                    Collections.reverse(values);
                    Collections.reverse(labels);
                    break;
                }
                break;
            case "Position":

                if(meter != null) {

                    // The channel position is a fraction of range, so both it and each grid value
                    // are scaled by range before they are compared.
                    double offset = scope.getChannelPosition(channelIndex);
                    double range = meter.getScopeElement().rangeValue.numericValue;

                    int n = 0;
                    for (double value: scope.getyGrid()) {

                        value *= range;
                        if (value <= offset * range) {
                            position = n;
                        }

                        values.add(value);
                        labels.add(TextUtil.formatSi(value, 4, unit));
                        viewItems.add(null);
                        n++;
                    }
                    break;
                }
        }

        // Reverses all three lists together so the ascending Scale values show largest first, and
        // mirrors position to follow; a -1 position stays -1.
        Collections.reverse(labels);
        Collections.reverse(values);
        if (position >= 0) {
            position = values.size() - position - 1;
        }
        // meter and position are reassigned above, so the adapter captures these final copies.
        final int p = position;
        final MeterElement me = meter;
        final String un = unit;
        final ElementInterface ed = editable;
        final int index = channelIndex;

        SingleChoiceAdapter adapter = new SingleChoiceAdapter(activity, labels.toArray(new String[0])) {

            // Starts at the matched entry, so the first pick can uncheck that row.
            public int selectedPosition = p;

            @Override
            public void bindItem(ViewHolder holder, int position) {

                viewItems.set(position, (CheckedTextView) holder.view);
                super.bindItem(holder, position);
            }

            @Override
            public void bindView(View view, Object item) {
                CheckedTextView checkedTextView = (CheckedTextView)view;
                CharSequence charSequence = (String)item;
                checkedTextView.setText(charSequence);
                RecyclerView c = rootView.findViewById(R.id.channel_course_recycler_view);// recyclerView by channel_course_recycler_view
                checkedTextView.setWidth(Math.round(c.getWidth()));
                boolean bl = false;
                double range = me.getScopeElement().rangeValue.numericValue;
                switch (controlNames[selectedControl]) {
                    case "Offset":
                        bl = charSequence.equals(TextUtil.formatSi(me.getScopeElement().offsetValue.numericValue, 4, un));
                        break;
                    case "Scale":
                        bl = charSequence.equals(TextUtil.formatSi(scope.getYGridGain() * range, 4, un));
                        break;
                    case "Position":
                        bl = charSequence.equals(TextUtil.formatSi(scope.getChannelPosition(index) * range, 4, un));
                        break;
                }
                checkedTextView.setChecked(bl);
                if (bl) {
                    selectedItem = checkedTextView;
                }
            }

            @Override
            public View createView() {
                // bindItem and bindView cast each of these rows to CheckedTextView.
                return new GridCheckView(this, activity);
            }

            @Override
            public void onItemSelected(int position) {
                // Scale writes value / gain as the range parameter, the inverse of limit = gain *
                // range: with gain 10, a pick of 5 sets range 0.5. Scale and Offset clone the
                // element, set the parameter, replace the element in the document, and do this
                // between history.begin and commit. A net's meter, which no part holds, takes the
                // parameter itself.
                if (position != -1) {

                    switch (controlNames[selectedControl]) {
                        case "Scale":
                            double range = (double) values.get(position);
                            range /= scope.getYGridGain();
                            if (me != null) {
                                activity.editor.history.begin();
                                // Looks the part up again by label instead of using ed, so the
                                // clone left by an earlier pick is the one that gets replaced.
                                ElementInterface e = ed == null ? null : ed.getModel().getValueType().findPart(ed.getLabel());
                                if (e != null) {
                                    ElementInterface r = (ElementInterface) e.clone();
                                    r.setDoubleProperty(((ScopeElement) ed.getNode()).rangeParam, (range));
                                    ed.getModel().getValueType().replacePart(e, r);
                                } else me.getScopeElement().rangeParam.apply(me.getScopeElement(), Double.toString(range)); // a net's meter
                                // Shows gain * range on the knob, which is the picked value again.
                                NumberLiteral literal = new NumberLiteral(scope.getYGridGain() * range);
                                knob.updateValue(literal, literal.text);
                                activity.updateScopeSettings();
                                activity.editor.history.commit();
                                activity.markDirty();
                            }
                            break;
                        case "Offset":
                            double offset = (double) values.get(position);
                            if (me != null) {
                                activity.editor.history.begin();
                                ElementInterface e = ed == null ? null : ed.getModel().getValueType().findPart(ed.getLabel());
                                if (e != null) {
                                    ElementInterface r = (ElementInterface) e.clone();
                                    r.setDoubleProperty(((ScopeElement) ed.getNode()).offsetParam, (offset));
                                    ed.getModel().getValueType().replacePart(e, r);
                                } else me.getScopeElement().offsetParam.apply(me.getScopeElement(), Double.toString(offset)); // a net's meter
                                NumberLiteral literal = new NumberLiteral(offset);
                                knob.updateValue(literal, literal.text);
                                activity.editor.history.commit();
                                activity.markDirty();
                            }
                            break;
                        case "Position":
                            // Position writes to the scope rather than to the element, as offset /
                            // range: with range 2, a pick of 1 stores 0.5.
                            range = me.getScopeElement().rangeValue.numericValue;
                            offset = (double) values.get(position);
                            scope.setChannelPosition(index, (float) (offset / range));
                            NumberLiteral literal = new NumberLiteral(offset);
                            knob.updateValue(literal, literal.text);
                            activity.editor.history.commit();
                            activity.markDirty();
                            break;
                    }

                    // Unchecks the previous row through viewItems before the new row is checked.
                    if (selectedPosition >= 0) {
                        (viewItems.get(selectedPosition)).setChecked(false);
                    }
                    selectedPosition = position;
                    selectedItem = viewItems.get(position);
                    selectedItem.setChecked(true);
                    scope.invalidate();

                    // The Offset list is centred on the snapped current offset, so a pick rebuilds
                    // it around the new value.
                    switch (controlNames[selectedControl]) {
                        case "Offset":
                            populateChoices();
                            break;
                    }
                }
            }
        };
        // Turns off the base adapter's own single selection; bindView and onItemSelected manage
        // the check marks.
        adapter.singleSelection = false;
        // This local shadows the recyclerView field, which is left unchanged.
        RecyclerView recyclerView = rootView.findViewById(R.id.channel_course_recycler_view);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        recyclerView.requestLayout();
        // Scrolls so the matched row has up to two rows above it; a position of -1, 0 or 1 scrolls
        // to the top.
        recyclerView.scrollToPosition(Math.max(position < 2 ? 0 : position - 2, 0));
    }

    /**
     * Sets the knob's mode, limits and starting value for the selected control and installs its
     * three listeners. With no meter, range stays 1 and start stays NaN, and NaN is the value the
     * knob is given.
     */
    public final void bindKnob() {

        KnobModes.ChannelSlot[] channels = scope.getChannels();
        KnobModes.ChannelSlot channel = channels[channelIndex];
        MeterElement meter = null;
        ElementInterface editable = null;
        if (channel != null) {
            meter = channel.meter;
        }
        if (meter != null) {
            editable = meter.getValueType().findPart(meter.getLabel());
        }
        String unit = "";
        ScopeElement scopeElement = null;
        if (meter != null) {
            scopeElement = meter.getScopeElement();
            unit = scopeElement.getUnit();
        }

        float range = 1;
        if (scopeElement != null) {
            range = (float) scopeElement.rangeValue.numericValue;
        }

        // Starting value in the same units as the list labels: gain * range for Scale, the raw
        // offset for Offset, and position * range for Position.
        double start = Double.NaN;
        switch (controlNames[selectedControl]) {
            case "Scale":
                if (meter != null) start = (meter.getScopeElement().rangeValue.numericValue) * scope.getYGridGain();
                // Scale makes the knob non-linear; the Offset and Position cases below switch it
                // back to linear.
                knob.setLinear(false);
                break;
            case "Offset":
                if (scopeElement != null) start = scopeElement.offsetValue.numericValue;
                break;
            case "Position":
                if (scopeElement != null) start = scope.getChannelPosition(channelIndex) * range;
                break;
        }

        switch (controlNames[selectedControl]) {
            case "Scale":
                break;
            case "Offset":
            case "Position":
                knob.setLinear(true);
                knob.setBounded(false);
                // Limits are half the scaled range each way: range 1 and gain 10 give -5 to 5.
                knob.setMin(-range * scope.getYGridGain() / 2d);
                knob.setMax(range * scope.getYGridGain() / 2d);
                break;
        }

        knob.setOnKnobTouchDownListener(new KnobView.TouchDownListener() {
            @Override
            public void onTouchDown() {
                switch (controlNames[selectedControl]) {
                    case "Scale":
                        activity.editor.history.begin();
                        break;
                    case "Offset":
                        activity.editor.history.begin();
                        break;
                }
            }
        });

        knob.setOnKnobTouchUpListener(new KnobView.TouchUpListener() {
            @Override
            public void onTouchUp(Expression value, String text) {
                populateChoices();

                switch (controlNames[selectedControl]) {
                    case "Scale":
                    case "Offset":
                    case "Position":
                        activity.editor.history.commit();
                        activity.markDirty();
                        break;
                }

            }
        });

        String u = unit;
        ElementInterface elm = editable;
        ScopeElement se = scopeElement;
        int index = channelIndex;

        knob.setOnValueChangedListener(new KnobView.ValueChangedListener() {
            @Override
            public void onValueChanged(Expression expression, String text) {

                PreconditionUtils.check(controlView != null);
                PreconditionUtils.check((TextView) controlView.findViewById(R.id.channel_control_value) != null);
                PreconditionUtils.check(controlNames != null);
                PreconditionUtils.check(scope != null);

                ExpressionParser parser = new ExpressionParser(ExpressionParser.Dialect.NGSPICE);
                double value = Double.NaN;
                // An evaluation error leaves value NaN, and the check below then shows it instead
                // of writing; a parse error shows Syntax Error. In both cases nothing is written.
                try {
                    value = parser.parse(text).evaluate(new CircuitState());
                } catch (EvalException ex) {
                    // the value stays NaN
                } catch (ParseException ex) {
                    ((TextView) controlView.findViewById(R.id.channel_control_value)).setText("Syntax Error");
                    return;
                }
                if (Double.isNaN(value) || Double.isInfinite(value)) {
                    ((TextView) controlView.findViewById(R.id.channel_control_value)).setText(value + " " + u);
                    return;
                }

                ((TextView) controlView.findViewById(R.id.channel_control_value)).setText(TextUtil.formatSi(value, 4, u));

                switch (controlNames[selectedControl]) {
                    case "Scale":
                        // The knob shows gain * range, so dividing by gain gives the stored range:
                        // with gain 5, a knob value of 2 stores 0.4.
                        double range = value;
                        range /= scope.getYGridGain();
                        if (elm != null) {
                            PreconditionUtils.check(elm.getModel() != null);
                            PreconditionUtils.check(elm.getModel().getValueType() != null);
                            PreconditionUtils.check(elm.getNode() != null);
                            PreconditionUtils.check(activity != null);
                            // If no part is found by this label, nothing is written, but
                            // updateScopeSettings still runs.
                            ElementInterface e = elm.getModel().getValueType().findPart(elm.getLabel());
                            if (e != null) {
                                ElementInterface r = (ElementInterface) e.clone();
                                r.setDoubleProperty(((ScopeElement) elm.getNode()).rangeParam, range);
                                elm.getModel().getValueType().replacePart(e, r);
                            }
                            activity.updateScopeSettings();
                        } else if (se != null) se.rangeParam.apply(se, Double.toString(range)); // a net's meter
                        break;
                    case "Offset":
                        double offset = value;
                        if (elm != null) {
                            PreconditionUtils.check(elm.getModel() != null);
                            PreconditionUtils.check(elm.getModel().getValueType() != null);
                            PreconditionUtils.check(elm.getNode() != null);
                            PreconditionUtils.check(activity != null);
                            ElementInterface e = elm.getModel().getValueType().findPart(elm.getLabel());
                            if (e != null) {
                                ElementInterface r = (ElementInterface) e.clone();
                                r.setDoubleProperty(((ScopeElement) elm.getNode()).offsetParam, offset);
                                elm.getModel().getValueType().replacePart(e, r);
                            }
                            activity.updateScopeSettings();
                        } else if (se != null) se.offsetParam.apply(se, Double.toString(offset)); // a net's meter
                        break;
                    case "Position":
                        if (se != null) {
                            PreconditionUtils.check(se.rangeValue != null);
                            float positionRange = (float) se.rangeValue.numericValue;
                            // Position is stored as a fraction of range: a value of 1.5 with range
                            // 3 stores 0.5.
                            scope.setChannelPosition(index, (float) value / positionRange);
                        }
                        break;
                }
                // The knob value may fall between list entries, so the checked row is cleared; the
                // populateChoices call on touch-up checks the matching row again.
                CheckedTextView t = selectedItem;
                if (t != null) {
                    t.setChecked(false);
                }
                scope.invalidate();
            }
        });

        // Pushes the starting value into the knob after the listeners are installed.
        NumberLiteral literal = new NumberLiteral(start);
        knob.updateValue(literal, literal.text);

        if (meter != null) {
            scope.isAutoScaled(meter);
        }
    }

    /**
     * Writes the name to the name label in both controlView and rootView and to the knob title, so
     * all three must be set.
     */
    public final void setChannelName(String name) {
        TextView tv;
        tv = controlView.findViewById(R.id.channel_control_name);
        tv.setText(name);
        knob.setTitle(name);
        tv = rootView.findViewById(R.id.channel_control_name);
        tv.setText(name);
    }
}
