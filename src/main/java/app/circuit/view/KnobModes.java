package app.circuit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.circuit.element.MeterElement;
import app.tasks.TextUtil;

import circuit.element.ScopeElement;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SimulatorService;

import java.util.List;

/**
 * The oscilloscope view and its channel registry. Up to ten meters are shown as traces, each with
 * its own scale (the meter's range per division), offset and position (in divisions from the
 * centre line). The time axis is set by the units per pixel and an offset in units from the
 * latest sample (or from time zero when {@link #reversed}); two time cursors can be placed.
 * Vertical zoom and pan act on the whole plot. The visible grid has {@link #DIVISIONS} vertical
 * divisions over 95% of the height.
 */
public class KnobModes extends View {
    public static final int CHANNEL_COUNT = 10;
    public static final int DIVISIONS = 8;
    public static final int[] CHANNEL_COLORS = {
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GREEN, 0xffff8000,
            0xff8080ff, Color.RED, Color.WHITE, 0xff80ff80, 0xffff80ff};

    /** One scope channel: the meter shown and the unit of its values. */
    public static class ChannelSlot {
        public MeterElement meter;
        public String unit;

        public ChannelSlot(MeterElement meter, String unit) {
            this.meter = meter;
            this.unit = unit;
        }
    }

    /** Keeps the display settings in the service's scope settings when a gesture ends. */
    public class ScopeState {
        public void commit() {
            SimulatorService service = SimulatorService.instance;
            if (service == null || service.settings == null) return;
            ScopeSettings settings = service.settings;
            settings.xOffsetSeconds = xOffsetInUnits;
            settings.timeSpan = xUnitsPerPixel * getWidth();
            settings.yScale = verticalScale;
            settings.offsetY = verticalOffsetInPixels;
            settings.dirty = true;
        }
    }

    public final ChannelSlot[] channels = new ChannelSlot[CHANNEL_COUNT];
    public final float[] channelPositions = new float[CHANNEL_COUNT];
    public final double[] cursorPositions = new double[2];
    public final ScopeState scopeState = new ScopeState();
    /** Time runs from time zero at the left edge instead of ending at the latest sample. */
    public boolean reversed;
    /** Channel labels are hidden. */
    public boolean hidden;
    public double xUnitsPerPixel = 1e-5;
    public double xOffsetInUnits;
    public float verticalScale = 1.0f;
    public float verticalOffsetInPixels;
    /** Plot pixels per view pixel. */
    public float scale1 = 1.0f;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint gridPaint = new Paint();
    public final Paint tracePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KnobModes(Context context) {
        this(context, null);
    }

    public KnobModes(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(toPixels(12));
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStrokeWidth(1);
        tracePaint.setStyle(Paint.Style.STROKE);
        tracePaint.setStrokeWidth(toPixels(1.5f));
    }

    public FullscreenActivity getActivity() {
        return (FullscreenActivity) getContext();
    }

    // ---- channel registry ----

    /** The trace colour of each channel, by channel index. */
    public int[] getColors() {
        return CHANNEL_COLORS;
    }

    public ChannelSlot[] getChannels() {
        return channels;
    }

    public void addChannel(MeterElement meter, String unit, int index) {
        channels[index] = new ChannelSlot(meter, unit);
        invalidate();
    }

    public void removeChannel(MeterElement meter) {
        for (int i = 0; i < CHANNEL_COUNT; i++)
            if (channels[i] != null && channels[i].meter == meter) channels[i] = null;
        invalidate();
    }

    /** A channel scales itself when its meter has no range per division set. */
    public boolean isAutoScaled(MeterElement meter) {
        ScopeElement scope = meter.getScopeElement();
        return scope == null || scope.rangeValue == null || !(scope.rangeValue.numericValue > 0.0);
    }

    /** Position of channel {@code index} in divisions above the centre line. */
    public float getChannelPosition(int index) {
        return channelPositions[index];
    }

    public void setChannelPosition(int index, float divisions) {
        channelPositions[index] = divisions;
        invalidate();
    }

    /** Position of channel {@code index} as a pixel offset from the plot's centre, down positive. */
    public float getChannelPositionInPixels(int index) {
        return -channelPositions[index] * getPixelsPerDivision();
    }

    // ---- vertical axis ----

    /** Divisions the full scale of a channel spans. */
    public double getYGridGain() {
        return DIVISIONS;
    }

    /** Step of the finest grid marks, in divisions. */
    public double getSubMinorGridIncrement() {
        return 0.2;
    }

    public float getPixelsPerDivision() {
        return verticalScale * getHeight() * 0.95f / DIVISIONS;
    }

    public float getVerticalOriginInPixels() {
        return getHeight() / 2.0f;
    }

    public float getVerticalOffsetInPixels() {
        return verticalOffsetInPixels;
    }

    public void setVerticalOffsetInPixels(float offset) {
        verticalOffsetInPixels = offset;
    }

    public float getVerticalScale() {
        return verticalScale;
    }

    public void setVerticalScale(float scale) {
        verticalScale = scale;
    }

    /** The division value at the bottom edge. */
    public double getStartY() {
        return (getVerticalOriginInPixels() - verticalOffsetInPixels - getHeight()) / getPixelsPerDivision();
    }

    /** The division value at the top edge. */
    public double getEndY() {
        return (getVerticalOriginInPixels() - verticalOffsetInPixels) / getPixelsPerDivision();
    }

    /** The whole divisions that are visible, bottom to top. */
    public double[] getyGrid() {
        int first = (int) Math.ceil(getStartY());
        int last = (int) Math.floor(getEndY());
        if (last < first) return new double[0];
        double[] grid = new double[last - first + 1];
        for (int i = 0; i < grid.length; i++) grid[i] = first + i;
        return grid;
    }

    private float divisionToPixel(double division) {
        return (float) (getVerticalOriginInPixels() - verticalOffsetInPixels - division * getPixelsPerDivision());
    }

    // ---- time axis ----

    public double getXUnitsPerPixel() {
        return xUnitsPerPixel;
    }

    public void setXUnitsPerPixel(double unitsPerPixel) {
        xUnitsPerPixel = unitsPerPixel;
    }

    public double getXOffsetInUnits() {
        return xOffsetInUnits;
    }

    public void setXOffsetInUnits(double offset) {
        xOffsetInUnits = offset;
    }

    public double getCursorPosition(int index) {
        return cursorPositions[index];
    }

    public void setCursorPosition(int index, double position) {
        cursorPositions[index] = position;
    }

    /** The recording the traces come from. */
    public SimulationRun getOscilloscopeBuffer() {
        return SimulatorService.instance == null ? null : SimulatorService.instance.currentRun;
    }

    public boolean isRecording() {
        SimulationRun run = getOscilloscopeBuffer();
        return run != null && run.isRecording();
    }

    /** Time at the left edge. */
    private double getStartTime() {
        SimulationRun run = getOscilloscopeBuffer();
        double latest = run == null ? 0.0 : run.getCurrentTime();
        return reversed ? -xOffsetInUnits : latest - xOffsetInUnits - xUnitsPerPixel * getWidth();
    }

    // ---- drawing ----

    public float getScale1() {
        return scale1;
    }

    public float toPixels(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    public Paint getPaint() {
        return paint;
    }

    public float getTextGap() {
        return toPixels(4);
    }

    @Override protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        canvas.drawColor(Color.BLACK);
        // grid: whole divisions, the centre line brighter
        for (double division : getyGrid()) {
            float y = divisionToPixel(division);
            gridPaint.setAlpha(division == 0.0 ? 255 : 110);
            canvas.drawLine(0, y, width, y, gridPaint);
        }
        float pixelsPerDivision = getPixelsPerDivision();
        gridPaint.setAlpha(110);
        for (float x = width; x >= 0; x -= pixelsPerDivision) canvas.drawLine(x, 0, x, height, gridPaint);

        double startTime = getStartTime();
        double endTime = startTime + xUnitsPerPixel * width;
        SimulationRun run = getOscilloscopeBuffer();
        if (run != null) {
            RingBuffer times = run.getActiveHistory();
            List<SimulationRun.SampleRange> ranges = run.computeSampleRanges(startTime, endTime, false, xUnitsPerPixel, width);
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                ChannelSlot slot = channels[i];
                if (slot == null || SimulatorService.instance.settings != null
                        && !SimulatorService.instance.settings.channelVisible[i]) continue;
                RingBuffer values = run.getHistoryFor(slot.meter);
                double range = rangeOf(slot);
                double offset = offsetOf(slot);
                tracePaint.setColor(CHANNEL_COLORS[i]);
                Path path = new Path();
                for (SimulationRun.SampleRange sampleRange : ranges) {
                    boolean first = true;
                    int step = Math.max(1, sampleRange.step);
                    for (int k = sampleRange.start; k < sampleRange.end && k < values.size() && k < times.size(); k += step) {
                        float x = (float) ((times.get(k) - startTime) / xUnitsPerPixel);
                        float y = divisionToPixel(channelPositions[i] + (values.get(k) + offset) / range);
                        if (first) path.moveTo(x, y);
                        else path.lineTo(x, y);
                        first = false;
                    }
                }
                canvas.drawPath(path, tracePaint);
            }
        }
        // channel labels at each channel's zero line
        if (!hidden) {
            for (int i = 0; i < CHANNEL_COUNT; i++) {
                ChannelSlot slot = channels[i];
                if (slot == null) continue;
                paint.setColor(CHANNEL_COLORS[i]);
                String label = slot.meter.getLabel() + " " + TextUtil.formatSi(rangeOf(slot), 3, slot.unit) + "/div";
                canvas.drawText(label, getTextGap(), divisionToPixel(channelPositions[i]) - toPixels(4), paint);
            }
        }
        // time cursors
        paint.setColor(Color.WHITE);
        for (double cursor : cursorPositions) {
            float x = (float) ((cursor - startTime) / xUnitsPerPixel);
            if (x >= 0 && x <= width) canvas.drawLine(x, 0, x, height, paint);
        }
    }

    private static double rangeOf(ChannelSlot slot) {
        ScopeElement scope = slot.meter.getScopeElement();
        return scope != null && scope.rangeValue != null && scope.rangeValue.numericValue > 0.0
                ? scope.rangeValue.numericValue : 1.0;
    }

    private static double offsetOf(ChannelSlot slot) {
        ScopeElement scope = slot.meter.getScopeElement();
        return scope != null && scope.offsetValue != null && !Double.isNaN(scope.offsetValue.numericValue)
                ? scope.offsetValue.numericValue : 0.0;
    }
}
