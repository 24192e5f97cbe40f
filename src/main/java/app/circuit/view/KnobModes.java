package app.circuit.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceManager;

import app.circuit.element.MeterElement;
import app.tasks.TextUtil;

import circuit.element.ScopeElement;

import com.taldavan.circuitsafari.FullscreenActivity;
import com.taldavan.circuitsafari.SettingsActivity;
import com.taldavan.circuitsafari.SimulatorService;
import com.taldavan.circuitsafari.fft.DoubleFft;

import java.util.List;
import java.util.Locale;

/**
 * The oscilloscope view and its channel registry. Up to ten meters are shown as traces, each with
 * its own scale (the meter's range per division), offset and position (in divisions from the
 * centre line). The time axis is set by the units per pixel and an offset in units from the
 * latest sample (or from time zero when {@link #reversed}); two time cursors can be placed.
 * Vertical zoom and pan act on the whole plot. The visible grid has {@link #DIVISIONS} vertical
 * divisions over 95% of the height.
 * <p>
 * The oscilloscope settings choose how the traces are drawn: against time (roll mode), channel 2
 * against channel 1 (XY mode), or each channel's imaginary against its real part (Nyquist plot);
 * with {@link #fft} set, the spectra of the channels over the FFT range of the settings are shown
 * instead. The settings also choose the fine grid (dots or lines) and the colour scheme.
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
    /** The spectra of the channels are shown instead of their traces. */
    public boolean fft;
    /** The spectra last computed: frequencies as the time history, one magnitude history per channel. */
    public SimulationRun spectrum;
    public DoubleFft transform;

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
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String mode = preferences.getString("oscilloscope_mode", "roll_mode");
        boolean day = SettingsActivity.parseTheme(preferences.getString("oscilloscope_color_scheme", "night"))
                == CircuitView.ColorScheme.DAY;
        boolean dots = "dots".equals(preferences.getString("fine_pitch_grid", "dots"));
        int width = getWidth(), height = getHeight();
        canvas.drawColor(day ? Color.WHITE : Color.BLACK);
        // grid: whole divisions, the centre line brighter; the fine pitch as dots or lines
        for (double division : getyGrid()) {
            float y = divisionToPixel(division);
            gridPaint.setAlpha(division == 0.0 ? 255 : 110);
            canvas.drawLine(0, y, width, y, gridPaint);
        }
        float pixelsPerDivision = getPixelsPerDivision();
        gridPaint.setAlpha(110);
        for (float x = width; x >= 0; x -= pixelsPerDivision) canvas.drawLine(x, 0, x, height, gridPaint);
        float finePitch = (float) (getSubMinorGridIncrement() * pixelsPerDivision);
        gridPaint.setAlpha(60);
        for (float y = divisionToPixel(Math.ceil(getStartY())); y > 0; y -= finePitch) {
            if (dots) {
                for (float x = width; x >= 0; x -= finePitch) canvas.drawPoint(x, y, gridPaint);
            } else {
                canvas.drawLine(0, y, width, y, gridPaint);
            }
        }

        double startTime = getStartTime();
        double endTime = startTime + xUnitsPerPixel * width;
        SimulationRun run = getOscilloscopeBuffer();
        if (run != null && fft) {
            drawSpectra(canvas, run, preferences);
        } else if (run != null) {
            RingBuffer times = run.getActiveHistory();
            List<SimulationRun.SampleRange> ranges = run.computeSampleRanges(startTime, endTime, false, xUnitsPerPixel, width);
            boolean xy = "xy_mode".equals(mode), nyquist = "nyquist_plot".equals(mode);
            for (int i = xy ? 1 : 0; i < (xy ? 2 : CHANNEL_COUNT); i++) {
                ChannelSlot slot = channels[i];
                ChannelSlot xSlot = xy ? channels[0] : slot;
                if (slot == null || xSlot == null || !isVisible(i)) continue;
                RingBuffer values = run.getHistoryFor(slot.meter);
                // XY: channel 1 across; Nyquist: the real part across, from magnitude and phase
                RingBuffer xValues = xy ? run.getHistoryFor(xSlot.meter) : nyquist ? run.historyFor(slot.meter) : times;
                tracePaint.setColor(CHANNEL_COLORS[i]);
                Path path = new Path();
                for (SimulationRun.SampleRange sampleRange : ranges) {
                    boolean first = true;
                    int step = Math.max(1, sampleRange.step);
                    for (int k = sampleRange.start; k < sampleRange.end && k < values.size() && k < xValues.size(); k += step) {
                        double value = values.get(k);
                        float x;
                        if (xy || nyquist) {
                            double across = xy ? xValues.get(k) : value * Math.cos(xValues.get(k));
                            if (nyquist) value *= Math.sin(xValues.get(k));
                            x = (float) (width / 2.0 + (across + offsetOf(xSlot)) / rangeOf(xSlot) * pixelsPerDivision);
                        } else {
                            x = (float) ((xValues.get(k) - startTime) / xUnitsPerPixel);
                        }
                        float y = divisionToPixel(channelPositions[i] + (value + offsetOf(slot)) / rangeOf(slot));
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
        paint.setColor(day ? Color.BLACK : Color.WHITE);
        for (double cursor : cursorPositions) {
            float x = (float) ((cursor - startTime) / xUnitsPerPixel);
            if (x >= 0 && x <= width) canvas.drawLine(x, 0, x, height, paint);
        }
    }

    private boolean isVisible(int channel) {
        return SimulatorService.instance.settings == null || SimulatorService.instance.settings.channelVisible[channel];
    }

    /**
     * Computes the spectra of the channels over the FFT range of the settings (the span between the
     * cursors, the whole buffer, or its last seconds) with the settings' FFT size and window, and
     * draws them from 0 Hz at the left to the highest frequency at the right.
     */
    private void drawSpectra(Canvas canvas, SimulationRun run, SharedPreferences preferences) {
        RingBuffer times = run.getActiveHistory();
        if (times.size() < 2) return;
        int size = (int) Math.round(TextUtil.evaluateExpression(preferences.getString("fft_size", "2**16")));
        DoubleFft.WindowType window = DoubleFft.WindowType.valueOf(
                preferences.getString("fft_window_function", "hann").toUpperCase(Locale.ENGLISH));
        if (transform == null || transform.size != size) transform = new DoubleFft(size, window);
        transform.setWindowType(window);
        double start = times.get(0), end = times.get(times.size() - 1);
        switch (preferences.getString("fft_range", "whole_buffer")) {
            case "cursor_span":
                start = cursorPositions[0];
                end = cursorPositions[1];
                break;
            case "end_of_buffer":
                start = Math.max(start, end - TextUtil.evaluateExpression(
                        preferences.getString("last_seconds_to_limit_fft_range_to", "0.05")));
                break;
        }
        if (start == end) return;
        spectrum = run.computeSpectrum(transform, start, end);
        RingBuffer frequencies = spectrum.getActiveHistory();
        if (frequencies.size() < 2) return;
        double highest = frequencies.get(frequencies.size() - 1);
        for (int i = 0; i < CHANNEL_COUNT; i++) {
            ChannelSlot slot = channels[i];
            if (slot == null || !isVisible(i)) continue;
            RingBuffer magnitudes = spectrum.getSecondaryNodeHistory(slot.meter);
            tracePaint.setColor(CHANNEL_COLORS[i]);
            Path path = new Path();
            for (int k = 0; k < magnitudes.size() && k < frequencies.size(); k++) {
                float x = (float) (frequencies.get(k) / highest * getWidth());
                float y = divisionToPixel(channelPositions[i] + magnitudes.get(k) / rangeOf(slot));
                if (k == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            canvas.drawPath(path, tracePaint);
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
