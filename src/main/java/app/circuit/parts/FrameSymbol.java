/*
 * Draws a sheet title block sized by the SheetSettings element data. Six optional text blocks are
 * wrapped to the block width and stacked upward above a bottom row holding date, revision and
 * sheet number, with a rule above each block. draw computes the stacked height and stores it in
 * frameHeight before reading getBoundingBox, so the box always reflects the latest draw. The text
 * paint is swapped for a scaled copy while drawing and restored at the end.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.tasks.TextUtil;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import circuit.element.SheetSettings;
import app.automaton.FrameElement;
import app.util.PaintUtil;

import com.taldavan.circuitsafari.SimulatorService;

public class FrameSymbol extends CircuitElement {
	/**
	 * Frame height from the last draw; it is zero until draw runs, so the bounding box has no
	 * height before then.
	 */
	public float frameHeight;

	public FrameSymbol() {
		super(new SheetSettings());
		setModel(new FrameElement());
	}

	@Override
	public void fillCenter(PointF position) {
		// The origin is the frame's bottom-right corner, since the box spans from minus the scaled
		// width to zero in x.
		position.set(0, 0);
	}

	@Override
	public void draw(GraphicsSink g) {
		Paint paint = g.getTextPaint();

		// The copy is changed instead of the caller's paint, so the original can be put back at
		// the end.
		Paint textPaint = new Paint(paint);
		int textSize = ((SheetSettings) elementData).textSize;
		textPaint.setTextSize(textSize * 4f);
		g.setTextPaint(textPaint);

		// Worked: textSize 7 gives 4.67, used as lineSpacing, the gap above each block and the
		// text margin.
		float width = 4.6666665f * textSize / 7;
		float smallLineSpacing = 0.5f;
		float lineSpacing = width;

		// Wrap width is 2 * (titleBlockWidth * 10 - 2 * lineSpacing); titleBlockWidth 30 with
		// textSize 7 gives 2 * (300 - 9.33) ≈ 581.
		String[] lines = TextUtil.wrapToWidth(textPaint, ((SheetSettings) elementData).companyName.displayText,
				4f * smallLineSpacing * (((SheetSettings) elementData).titleBlockWidth * 10 - 2 * lineSpacing));
		// An empty field yields no lines, so its block takes no height and gets no rule.
		if (((SheetSettings) elementData).companyName.displayText.isEmpty())
			lines = new String[0];

		String[] lines2 = TextUtil.wrapToWidth(textPaint, PaintUtil.concat("File Name: ", SimulatorService.instance.circuit.fileName),
				4f * smallLineSpacing * (((SheetSettings) elementData).titleBlockWidth * 10 - 2 * lineSpacing));
		if (SimulatorService.instance.circuit.fileName.isEmpty())
			lines2 = new String[0];

		String[] lines3 = TextUtil.wrapToWidth(textPaint, PaintUtil.newBuilder("Title: ").append(((SheetSettings) elementData).title.displayText).toString(),
				4f * smallLineSpacing * (((SheetSettings) elementData).titleBlockWidth * 10 - 2 * lineSpacing));
		if (((SheetSettings) elementData).title.displayText.isEmpty())
			lines3 = new String[0];

		String[] lines4 = TextUtil.wrapToWidth(textPaint, PaintUtil.newBuilder("Drawn By: ").append(((SheetSettings) elementData).drawnBy.displayText).toString(),
				4f * smallLineSpacing * (((SheetSettings) elementData).titleBlockWidth * 10 - 2 * lineSpacing));
		if (((SheetSettings) elementData).drawnBy.displayText.isEmpty())
			lines4 = new String[0];

		String[] lines5 = TextUtil.wrapToWidth(textPaint, PaintUtil.newBuilder("Document Number: ").append(((SheetSettings) elementData).documentNumber.displayText).toString(),
				4 * smallLineSpacing * (((SheetSettings) elementData).titleBlockWidth * 10 - 2 * lineSpacing));
		if (((SheetSettings) elementData).documentNumber.displayText.isEmpty())
			lines5 = new String[0];

		String[] lines6 = TextUtil.wrapToWidth(textPaint, PaintUtil.newBuilder("License: ").append(((SheetSettings) elementData).license.displayText).toString(),
				4 * smallLineSpacing * (((SheetSettings) elementData).titleBlockWidth * 10 - 2 * lineSpacing));
		if (((SheetSettings) elementData).license.displayText.isEmpty())
			lines6 = new String[0];

		float maxYPos = ((SheetSettings) elementData).titleBlockHeight * 10;

		// top y of each text block, stacked upwards from the bottom row
		float licenseY = (lines6.length + 1) * textSize / smallLineSpacing + lineSpacing;
		// Each block adds lineHeight (textSize / 0.5) per wrapped line plus one gap, and an empty
		// block gives the gap back; the license block also reserves a row for the bottom text.
		// Worked with textSize 7 and one license line: 2 * 14 + 4.67 = 32.67.
		if (lines6.length == 0)
			licenseY -= lineSpacing;

		float documentNumberY = lines5.length * textSize / smallLineSpacing + licenseY + lineSpacing;
		if (lines5.length == 0)
			documentNumberY -= lineSpacing;

		float drawnByY = lines4.length * textSize / smallLineSpacing + documentNumberY + lineSpacing;
		if (lines4.length == 0)
			drawnByY -= lineSpacing;

		float titleY = lines3.length * textSize / smallLineSpacing + drawnByY + lineSpacing;
		if (lines3.length == 0)
			titleY -= lineSpacing;

		float fileNameY = lines2.length * textSize / smallLineSpacing + titleY + lineSpacing;
		if (lines2.length == 0)
			fileNameY -= lineSpacing;

		float companyNameY = lines.length * textSize / smallLineSpacing + fileNameY + lineSpacing;
		if (lines.length == 0)
			companyNameY -= lineSpacing;

		// The frame grows past titleBlockHeight * 10 when the text needs more room, but never
		// shrinks below it.
		float lineNeeded = companyNameY + lineSpacing;
		if (maxYPos < lineNeeded)
			maxYPos = lineNeeded;

		frameHeight = maxYPos;

		g.drawRect(getBoundingBox().left, frameHeight, getBoundingBox().right, 0);

		// Height of the bottom row: one text line plus one gap, the row licenseY reserves.
		float lineHeight = textSize / smallLineSpacing;
		float headerHeight = lineHeight + lineSpacing;

		g.movePenTo(-getScaledWidth(), headerHeight);
		g.lineBy(getScaledWidth(), 0);

		// Each non-empty block gets a rule one gap above its top line; lineNeeded caps the whole
		// stack.
		if (lines.length != 0) {
			g.movePenTo(-getScaledWidth(), lineNeeded);
			g.lineBy(getScaledWidth(), 0);
		}

		if (lines2.length != 0) {
			g.movePenTo(-getScaledWidth(), fileNameY + lineSpacing);
			g.lineBy(getScaledWidth(), 0);
		}

		if (lines3.length != 0) {
			g.movePenTo(-getScaledWidth(), titleY + lineSpacing);
			g.lineBy(getScaledWidth(), 0);
		}

		if (lines4.length != 0) {
			g.movePenTo(-getScaledWidth(), drawnByY + lineSpacing);
			g.lineBy(getScaledWidth(), 0);
		}

		if (lines5.length != 0) {
			g.movePenTo(-getScaledWidth(), documentNumberY + lineSpacing);
			g.lineBy(getScaledWidth(), 0);
		}

		if (lines6.length != 0) {
			g.movePenTo(-getScaledWidth(), licenseY + lineSpacing);
			g.lineBy(getScaledWidth(), 0);
		}

		// Worked with textSize 7: the revision column starts 180 right of the left edge and the
		// sheet column sits at x = -100, both only as tall as the bottom row.
		float revisionX = 180f * textSize / 7;
		g.movePenTo(-getScaledWidth() + revisionX, 0);
		g.lineBy(0, headerHeight);

		float sheetX = textSize * -100f / 7;
		g.movePenTo(sheetX, 0);
		g.lineBy(0, headerHeight);

		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.TOP);
		// Each block's lines start at its top y and step down one lineHeight, filling exactly the
		// height reserved above.
		for (String line : lines) {
			g.drawBaselineText(line, -getScaledWidth() + lineSpacing, companyNameY);
			companyNameY -= lineHeight;
		}
		for (String line : lines2) {
			g.drawBaselineText(line, -getScaledWidth() + lineSpacing, fileNameY);
			fileNameY -= lineHeight;
		}
		for (String line : lines3) {
			g.drawBaselineText(line, -getScaledWidth() + lineSpacing, titleY);
			titleY -= lineHeight;
		}
		for (String line : lines4) {
			g.drawBaselineText(line, -getScaledWidth() + lineSpacing, drawnByY);
			drawnByY -= lineHeight;
		}
		for (String line : lines5) {
			g.drawBaselineText(line, -getScaledWidth() + lineSpacing, documentNumberY);
			documentNumberY -= lineHeight;
		}
		for (String line : lines6) {
			g.drawBaselineText(line, -getScaledWidth() + lineSpacing, licenseY);
			licenseY -= lineHeight;
		}
		g.setTextAlign(Paint.Align.LEFT, VerticalAlign.BOTTOM);

		// draw bottom text
		g.drawBaselineText(((SheetSettings) elementData).date.displayText, -getScaledWidth() + lineSpacing, lineSpacing);
		g.drawBaselineText("Rev " + ((SheetSettings) elementData).revision.displayText, -getScaledWidth() + revisionX + lineSpacing, lineSpacing);
		// currentIndex counts from zero and is shown counting from one.
		g.drawBaselineText("Sheet " + (SimulatorService.instance.circuit.currentIndex + 1)
				+ " of " + SimulatorService.instance.circuit.getLayerCount(), sheetX + lineSpacing, lineSpacing);

		g.setTextPaint(paint);
	}

	public final float getScaledWidth() {
		// Same factor of ten applied to titleBlockHeight in draw.
		return ((SheetSettings) elementData).titleBlockWidth * 10;
	}

	@Override
	public RectF getBoundingBox() {
		return new RectF(0f - getScaledWidth(), 0f, 0f, 0 + frameHeight);
	}

	@Override
	public String getComponentName() {
		return "Frame";
	}
}
