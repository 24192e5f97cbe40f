/*
 * Holds the title-block and frame settings of a drawing sheet, exposed through one registry that
 * is built when the class initializes and shared by every instance. Text fields are choice
 * parameters. Where a suggested option is given, it is read from the running SimulatorService when
 * options are requested, such as the company name, the circuit file name or today's date. Integer
 * fields are range-checked twice: each setter throws NumberFormatException outside its bounds, and
 * the same bounds are copied into the parameter's minValue and maxValue before it is registered.
 * The static handles are filled in as a side effect of building that registry.
 */
package circuit.element;

import app.tasks.TextUtil;

import com.taldavan.circuitsafari.SimulatorService;

import java.util.Collections;
import java.util.List;

public class SheetSettings extends Part {

    /**
     * Registration order sets iteration order: the standard properties come first, then the sheet
     * fields in the order below.
     */
    public static PropertyRegistry properties = new PropertyRegistry() {
        {
            addStandardProperties(this);
            // Its single suggestion comes from SimulatorService.instance, which must be set by the
            // time options are requested.
            register(companyNameProperty = new ChoiceParam("CompanyName", "", "company name") {

                @Override
                public List<String> getOptions(Part p) {
                    // Read on each call, so a later change to the service's company name shows up
                    // without rebuilding the registry.
                    return Collections.singletonList(SimulatorService.instance.companyName);
                }

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).companyName;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).companyName = newValue;
                }

            });

            register(titleProperty = new ChoiceParam("Title", "", "title") {

                @Override
                public List<String> getOptions(Part p) {
                    // Suggests the current circuit's file name with its extension removed by
                    // stripExtension.
                    return Collections.singletonList(TextUtil.stripExtension(SimulatorService.instance.circuit.fileName));
                }

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).title;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).title = newValue;
                }

            });

            register(drawnByProperty = new ChoiceParam("DrawnBy", "", "drawn by") {

                @Override
                public List<String> getOptions(Part p) {
                    // Suggests the author name that the service holds at call time.
                    return Collections.singletonList(SimulatorService.instance.authorName);
                }

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).drawnBy;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).drawnBy = newValue;
                }

            });
            // There is no getOptions override here, so the choices for document number, license
            // and revision come from ChoiceParam itself.
            register(documentNumberProperty = new ChoiceParam("DocumentNumber", "", "document number") {

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).documentNumber;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).documentNumber = newValue;
                }

            });

            register(licenseProperty = new ChoiceParam("License", "", "license") {

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).license;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).license = newValue;
                }

            });

            register(dateProperty = new ChoiceParam("Date", "", "date") {

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).date;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).date = newValue;
                }

                @Override
                public List<String> getOptions(Part p) {
                    // Suggests the date from TextUtil at the moment options are requested, not
                    // when the sheet was created.
                    return Collections.singletonList(TextUtil.currentDate());
                }

            });

            register(revisionProperty = new ChoiceParam("Revision", "", "revision") {

                @Override
                public StringAttributeValue getValueObject(Part p) {
                    return ((SheetSettings) p).revision;
                }

                @Override
                public void setValueObject(Part p, StringAttributeValue newValue) {
                    ((SheetSettings) p).revision = newValue;
                }

            });

            // The default of 35 lies inside the accepted range of 20 to 400.
            IntegerParam titleWidth = new IntegerParam("TitleWidth", 35, "title block width") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).titleBlockWidth;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    // The bounds are inclusive: 20 and 400 are accepted, while 19 or 401 throw
                    // NumberFormatException and leave the stored width unchanged.
                    if (newValue < 20 || newValue > 400) throw new NumberFormatException();
                    ((SheetSettings) p).titleBlockWidth = newValue;
                }

            };
            // The minValue and maxValue set next mirror the setter's bounds. Changing one without
            // the other makes the declared range and the enforced range disagree.
            titleBlockWidthProperty = titleWidth;
            titleWidth.minValue = 20;
            titleWidth.maxValue = 400;
            register(titleWidth);

            IntegerParam titleHeight = new IntegerParam("TitleHeight", 4, "title block height") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).titleBlockHeight;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    // Height accepts 2 through 400, and the default of 4 sits near the lower
                    // bound.
                    if (newValue < 2 || newValue > 400) throw new NumberFormatException();
                    ((SheetSettings) p).titleBlockHeight = newValue;
                }

            };
            titleBlockHeightProperty = titleHeight;
            titleHeight.minValue = 2;
            titleHeight.maxValue = 400;
            register(titleHeight);

            // Frame width and height share the range 10 to 420, and the defaults of 200 and 140
            // both fall inside it.
            IntegerParam frameWidthParam = new IntegerParam("FrameWidth", 200, "frame width") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).frameWidth;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    if (newValue < 10 || newValue > 420) throw new NumberFormatException();
                    ((SheetSettings) p).frameWidth = newValue;
                }

            };
            frameWidthProperty = frameWidthParam;
            frameWidthParam.minValue = 10;
            frameWidthParam.maxValue = 420;
            register(frameWidthParam);

            // Uses the same bounds as frame width. The setter check and the minValue and maxValue
            // lines below must change together.
            IntegerParam frameHeightParam = new IntegerParam("FrameHeight", 140, "frame height") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).frameHeight;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    if (newValue < 10 || newValue > 420) throw new NumberFormatException();
                    ((SheetSettings) p).frameHeight = newValue;
                }

            };
            frameHeightProperty = frameHeightParam;
            frameHeightParam.minValue = 10;
            frameHeightParam.maxValue = 420;
            register(frameHeightParam);

            IntegerParam textSizeParam = new IntegerParam("TextSize", 7, "text size") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).textSize;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    // Text size accepts 1 through 100. Zero or negative values are rejected by the
                    // exception, not clamped.
                    if (newValue < 1 || newValue > 100) throw new NumberFormatException();
                    ((SheetSettings) p).textSize = newValue;
                }

            };
            textSizeProperty = textSizeParam;
            textSizeParam.minValue = 1;
            textSizeParam.maxValue = 100;
            register(textSizeParam);

            IntegerParam rowsParam = new IntegerParam("Rows", 4, "number of rows") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).rows;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    // Rows and columns are each limited to 1 through 20, so at the bounds the
                    // counts run from 1 × 1 up to 20 × 20 = 400 pairs.
                    if (newValue < 1 || newValue > 20) throw new NumberFormatException();
                    ((SheetSettings) p).rows = newValue;
                }

            };
            rowsProperty = rowsParam;
            rowsParam.minValue = 1;
            rowsParam.maxValue = 20;
            register(rowsParam);

            // Columns mirror rows, with the same bounds of 1 to 20 and a default of 5 instead of
            // 4.
            IntegerParam columnsParam = new IntegerParam("Columns", 5, "number of columns") {

                @Override
                public int getValue(Part p) {
                    return ((SheetSettings) p).columns;
                }

                @Override
                public void setValue(Part p, int newValue) {
                    if (newValue < 1 || newValue > 20) throw new NumberFormatException();
                    ((SheetSettings) p).columns = newValue;
                }

            };
            columnsProperty = columnsParam;
            columnsParam.minValue = 1;
            columnsParam.maxValue = 20;
            register(columnsParam);
        }
    };
    /**
     * Declared after properties without initializers, so class initialization does not overwrite
     * the values assigned while that registry was built.
     */
    public static ChoiceParam companyNameProperty;
    public static ChoiceParam titleProperty;
    public static ChoiceParam drawnByProperty;
    public static ChoiceParam documentNumberProperty;
    public static ChoiceParam licenseProperty;
    public static ChoiceParam dateProperty;
    public static ChoiceParam revisionProperty;
    public static IntegerParam titleBlockWidthProperty;
    public static IntegerParam titleBlockHeightProperty;
    public static IntegerParam frameWidthProperty;
    public static IntegerParam frameHeightProperty;
    public static IntegerParam textSizeProperty;
    public int textSize;
    public static IntegerParam rowsProperty;
    public int rows;
    public static IntegerParam columnsProperty;
    public int columns;
    public StringAttributeValue companyName;
    public StringAttributeValue title;
    public StringAttributeValue drawnBy;
    public StringAttributeValue documentNumber;
    public StringAttributeValue license;
    public StringAttributeValue date;
    public StringAttributeValue revision;
    public int titleBlockWidth;
    public int titleBlockHeight;
    public int frameWidth;
    public int frameHeight;

    @Override
    public PropertyRegistry createProperties() {
        // Returns the shared class-level registry itself, not a new one.
        return properties;
    }

}
