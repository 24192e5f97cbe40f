/*
 * Tests the S-expression reader on a KiCad footprint: parsing, a round trip through format,
 * reading only the first items, and refusing blank input.
 */
package app.tasks;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class SExpressionTest {
    /**
     * Has six top-level items: module, R_0805, the layer list, the descr list whose string holds
     * escaped quotes, and two pad lists.
     */
    static final String FOOTPRINT = "(module R_0805 (layer F.Cu)\n"
            + "  (descr \"Resistor, \\\"0805\\\"\")\n"
            + "  (pad 1 smd rect (at -0.95 0) (size 1.0 1.3) (layers F.Cu F.Paste F.Mask))\n"
            + "  (pad 2 smd rect (at 0.95 0) (size 1.0 1.3) (layers F.Cu F.Paste F.Mask)))";

    @Test
    public void readsAndPrintsAKicadFootprint() throws Exception {
        SExpression footprint = new SExpression.SExprParser().parse(FOOTPRINT, 0);
        String compact = footprint.toCompactString();
        // Formatted output, parsed again, must give the same compact string as the first parse.
        assertEquals(compact, new SExpression.SExprParser().parse(footprint.format(), 0).toCompactString());
        SExpression[] items = ((SExpression.ListExpression) footprint).getItems();
        assertEquals(6, items.length);
        assertEquals("module", items[0].toString());
        assertEquals("R_0805", items[1].toString());
    }

    @Test
    public void readsOnlyTheFirstItemsWhenAsked() throws Exception {
        // A limit of 2 stops reading after the first two items; 0 above reads them all.
        SExpression head = new SExpression.SExprParser().parse(FOOTPRINT, 2);
        assertEquals(2, ((SExpression.ListExpression) head).getItems().length);
    }

    @Test
    public void refusesEmptyInput() {
        assertThrows(SExpression.SExprParseException.class,
                () -> new SExpression.SExprParser().parse("   ", 0));
    }
}
