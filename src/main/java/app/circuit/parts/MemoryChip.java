/*
 * Draws a ROM or RAM block and supplies its node numbering. Size and pin layout depend on the
 * address and data line counts, the RAM and tri-state flags, the common-address flag and
 * usesCommonLines(). computeWidth() and computeHeight() size the body, draw() places the pin
 * groups and control pins against that size, and getPinNodes() returns numbers that match the pin
 * numbers draw() assigns. Data pins come first, then address pins, then ~RD, ~CS and ~WR, then the
 * RAM's data-in and write-address groups.
 */
package app.circuit.parts;

import android.graphics.Paint;
import android.graphics.RectF;

import app.automaton.cell.MemoryDevice;
import app.drawing.layout.GraphicsSink;
import app.drawing.layout.VerticalAlign;
import app.util.PaintUtil;

/**
 * Memory module: ROM or RAM.
 */
public class MemoryChip extends AbstractGate
  {

  /**
   * Creates a new memory module.
   */
  public MemoryChip()
    {
    super(new circuit.element.MemoryChip());
    setModel(new MemoryDevice());
    }

  @Override
  public void draw(GraphicsSink canvas)
    {
    canvas.setDrawPinNames(true);
    int address = ((circuit.element.MemoryChip)elementData).addressLines;
    int data = ((circuit.element.MemoryChip)elementData).dataLines;
    boolean ram = ((circuit.element.MemoryChip)elementData).isRam.enabled;
    boolean commonAddress = ((circuit.element.MemoryChip)elementData).commonAddressLines.enabled;
    boolean commonData = ((circuit.element.MemoryChip)elementData).usesCommonLines();
    boolean oe = ((circuit.element.MemoryChip)elementData).isTriState.enabled;
    // vertical offsets of the address (d0span) and data (d1span) pin groups
    float d0span, d1span;
    if (ram)
      {
      if (commonAddress && commonData)
        {
        d0span = 30;
        d1span = 30;
        }
      else
        {
        d1span = 20 + computeHeight()/4;
        // With separate address lines and common data, the read-address group takes the
        // height-based offset and the data group takes 30.
        if (commonAddress)
          d0span = 30;
        else if (!commonData)
          {
          d0span = d1span;
          d1span = 20 + computeHeight()/4;
          }
        else
          {
          d0span = d1span;
          d1span = 30;
          }
        }
      }
    else if (oe)
      {
      d0span = 20;
      d1span = 20;
      }
    else
      {
      d0span = 0;
      d1span = 0;
      }
    // The pins are renamed only when a second WA or DIN group is drawn, under the same conditions
    // as the loops below.
    String addressPinName = ram && !commonAddress ? "RA" : "A";
    String dataPinName = (ram && (!commonAddress || !commonData)) ? "DOUT" : "D";

    PinKind outlet = PinKind.NONE;
    PinKind inlet = PinKind.INVERTED;
    PinSide left = PinSide.LEFT;
    PinSide right = PinSide.RIGHT;

    for (int i = 0; i < address; i++)
      {
      // Pins are spaced 20 apart and centred: 4 lines give y = -30, -10, 10 and 30 before the span
      // is added.
      float y = (-address/2f + i)*20 + 10;
      canvas.movePenTo(-computeWidth()/2, y + d0span);
      canvas.drawLabel(data + i + 1, PaintUtil.indexedLabel(addressPinName, i), 30, left, outlet);
      }

    for (int i = 0; i < data; i++)
      {
      float y = (-data/2f + i)*20 + 10;
      canvas.movePenTo(computeWidth()/2, y + d1span);
      canvas.drawLabel(i + 1, PaintUtil.indexedLabel(dataPinName, i), 30, right, outlet);
      }

    if (ram)
      {
      // The second groups sit at 60 minus the first group's span; in the example, 60 - 80 = -20,
      // placing WA at y = -50 to 10 and RA at 50 to 110.
      float d2span = 60 - d0span;
      float d3span = 60 - d1span;
      canvas.movePenTo(-computeWidth()/2, -computeHeight()/2 + 30);
      // Control pin numbers follow the address pins: ~RD is data + address + 1, ~CS is +2 and ~WR
      // is +3. ~RD is drawn only with tri-state output.
      canvas.drawLabel(data + address + 3, "~WR", 30, left, inlet);
      canvas.movePenTo(-computeWidth()/2, -computeHeight()/2 + 10);
      canvas.drawLabel(data + address + 2, "~CS", 30, left, inlet);
      if (oe)
        {
        canvas.movePenTo(computeWidth()/2, -computeHeight()/2 + 10);
        canvas.drawLabel(data + address + 1, "~RD", 30, right, inlet);
        }
      if (!commonAddress)
        {
        for (int i = 0; i < address; i++)
          {
          float y = (-address/2f + i)*20 + 10;
          canvas.movePenTo(-computeWidth()/2, y + d2span);
          // Write-address pins come after the data-in group, at address + 2·data + 3 + i + 1.
          canvas.drawLabel(address + data + 3 + data + i + 1, PaintUtil.indexedLabel("WA", i), 30, left, outlet);
          }
        }
      if (!commonAddress || !commonData)
        {
        for (int i = 0; i < data; i++)
          {
          float y = (-data/2f + i)*20 + 10;
          canvas.movePenTo(computeWidth()/2, y + d3span);
          // Data-in pins follow ~WR, at address + data + 4 + i.
          canvas.drawLabel(address + data + 3 + i + 1, PaintUtil.indexedLabel("DIN", i), 30, right, outlet);
          }
        }
      }
    else if (oe)
      {
      canvas.movePenTo(-computeWidth()/2, -computeHeight()/2 + 10);
      canvas.drawLabel(data + address + 2, "~CS", 30, left, inlet);
      canvas.movePenTo(computeWidth()/2, -computeHeight()/2 + 10);
      canvas.drawLabel(data + address + 1, "~RD", 30, right, inlet);
      }

    // The body is 30 narrower than computeWidth() on each side, the pin length, so the pin ends
    // land at ±width/2.
    canvas.drawRect(30 - computeWidth()/2, computeHeight()/2, computeWidth()/2 - 30, -computeHeight()/2);
    canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.BOTTOM);
    canvas.drawText(getLabel(), 0, computeHeight()/2 + 14/3f);
    canvas.setTextAlign(Paint.Align.CENTER, VerticalAlign.TOP);
    canvas.drawPropertyValue(getOutputPin(), elementData, 0, -computeHeight()/2 - 14/3f);
    }

  @Override
  public String getWikiUrl()
    {
    return ((circuit.element.MemoryChip)elementData).isRam.enabled
      ? "https://en.wikipedia.org/wiki/Random-access_memory"
      : "https://en.wikipedia.org/wiki/Read-only_memory";
    }

  @Override
  public String getComponentName()
    {
    return "Memory";
    }

  @Override
  public String getDisplayName()
    {
    return elementData.getSuffix();
    }

  @Override
  public int[] getPinNodes()
    {
    boolean ram = ((circuit.element.MemoryChip)elementData).isRam.enabled;
    boolean merge1 = ((circuit.element.MemoryChip)elementData).commonAddressLines.enabled;
    boolean oe = ((circuit.element.MemoryChip)elementData).isTriState.enabled;
    // A RAM has one or two address groups, one or two data groups and 2 or 3 control pins. A ROM
    // has address plus data lines, plus ~CS and ~RD with tri-state. Example: RAM with 4 address
    // and 4 data lines, both common, no tri-state, gives 4 + 4 + 2 = 10.
    int
        lineCount = ram
          ? (merge1 ? 1 : 2)*((circuit.element.MemoryChip)elementData).addressLines +
              ((merge1 && ((circuit.element.MemoryChip)elementData).usesCommonLines()) ? 1 : 2)*((circuit.element.MemoryChip)elementData).dataLines + (oe ? 3 : 2)
          : ((circuit.element.MemoryChip)elementData).addressLines + ((circuit.element.MemoryChip)elementData).dataLines + (oe ? 2 : 0);
    int[]
        nodes = new int[lineCount];
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = i + 1;
    // A RAM without tri-state has no ~RD, so every node from index data + address onward is raised
    // by one. In the example this gives 1 to 8, then 10 and 11 for ~CS and ~WR.
    if (!((circuit.element.MemoryChip)elementData).isTriState.enabled && ((circuit.element.MemoryChip)elementData).isRam.enabled)
      for (int i = (((circuit.element.MemoryChip)elementData).dataLines + ((circuit.element.MemoryChip)elementData).addressLines + 1) - 1; i < nodes.length; i++)
        nodes[i]++;
    return nodes;
    }

  public float computeWidth()
    {
    // The wider body is used only when a RAM draws both second groups.
    if (((circuit.element.MemoryChip)elementData).isRam.enabled
      && !((circuit.element.MemoryChip)elementData).commonAddressLines.enabled && !((circuit.element.MemoryChip)elementData).usesCommonLines())
      return 180;
    return 140;
    }

  public final float computeHeight()
    {
    // The height is counted in 20-unit rows. (n + 4)/2*2 rounds down to even in integer
    // arithmetic; for example, 5 address lines give 8.
    int height;
    if (((circuit.element.MemoryChip)elementData).isRam.enabled)
      if (((circuit.element.MemoryChip)elementData).commonAddressLines.enabled && ((circuit.element.MemoryChip)elementData).usesCommonLines())
        height = Math.max(
            ((circuit.element.MemoryChip)elementData).addressLines + 3,
            ((circuit.element.MemoryChip)elementData).dataLines + 3);
      else if (((circuit.element.MemoryChip)elementData).commonAddressLines.enabled)
        height = Math.max(
            (((circuit.element.MemoryChip)elementData).addressLines + 4)/2*2,
            ((circuit.element.MemoryChip)elementData).dataLines*2 + 4);
      else if (((circuit.element.MemoryChip)elementData).usesCommonLines())
        height = Math.max(2*((circuit.element.MemoryChip)elementData).addressLines + 4,
            (((circuit.element.MemoryChip)elementData).dataLines + 4)/2*2);
      else
        height = Math.max(2*((circuit.element.MemoryChip)elementData).addressLines + 4, 2*((circuit.element.MemoryChip)elementData).dataLines + 4);
    else
      height = Math.max(((circuit.element.MemoryChip)elementData).addressLines, ((circuit.element.MemoryChip)elementData).dataLines) +
        (((circuit.element.MemoryChip)elementData).isTriState.enabled ? 2 : 0);
    return 20*height;
    }

  @Override
  public android.graphics.RectF getBoundingBox()
    {
    // Stops 10 short of the pin ends at ±width/2 and matches the body height.
    return new RectF(0 - computeWidth()/2 + 10, 0 - computeHeight()/2, 0 + computeWidth()/2 - 10, 0 + computeHeight()/2);
    }
  }
