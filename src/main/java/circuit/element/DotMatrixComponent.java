/*
 * Optical element for a dot-matrix display with a row count, a column count and an anode-row flag,
 * each editable as a property. createProperties builds a new registry on every call. It registers
 * the shared anode flag and reassigns the static rows and columns descriptors, so those statics
 * always hold the ones made by the latest call. getSuffix reports the size, e.g. "7 x 5 dot matrix
 * display".
 */
package circuit.element;

import com.taldavan.circuitsafari.SimulatorService;

public class DotMatrixComponent
    extends OpticalElement {

  /* properties */

  public static IntegerParam rowsProperty;
  /**
   * Both the rows and columns descriptors stay null until createProperties has run once.
   */
  public static IntegerParam columnsProperty;
  public static BooleanProperty isAnodeRow =
      new BooleanProperty("IsAnodeRow", false, "false", "true", "row is anode") {
        @Override
        public BooleanValue getFlag(Part part) {
          return ((DotMatrixComponent) part).anodeRowValue;
        }

        @Override
        public void setFlag(Part part, BooleanValue value) {
          ((DotMatrixComponent) part).anodeRowValue = value;

          // Changing the polarity while the simulator is playing asks for a recompile; with no
          // service, or while it is stopped, the value is only stored.
          if (SimulatorService.instance != null && SimulatorService.instance.isPlaying()) {
            SimulatorService.instance.setRecompileNeeded(true);
          }
        }
      };

  // fields: states
  public int rows;
  public int columns;
  public BooleanValue anodeRowValue;

  @Override
  public PropertyRegistry createProperties() {
    return new PropertyRegistry() {{
      addDescriptors(this);

      register(isAnodeRow);

      rowsProperty = new IntegerParam("Rows", 7, "number of rows") {
        @Override
        public int getValue(Part part) {
          return ((DotMatrixComponent) part).rows;
        }

        @Override
        public void setValue(Part part, int value) {
          // Values outside 1 to 128 throw NumberFormatException and leave the field unchanged,
          // e.g. 0 or 129; the same range is published below as minValue and maxValue.
          if (value < 1 || value > 128) {
            throw new NumberFormatException();
          }

          ((DotMatrixComponent) part).rows = value;
        }
      };
      rowsProperty.minValue = 1;
      rowsProperty.maxValue = 128;
      // The descriptor goes straight into the properties map under its key instead of through
      // register.
      properties.put(rowsProperty.key, rowsProperty);

      columnsProperty = new IntegerParam("Columns", 5, "number of columns") {
        @Override
        public int getValue(Part part) {
          return ((DotMatrixComponent) part).columns;
        }

        @Override
        public void setValue(Part part, int value) {
          // Same 1 to 128 rule as rows.
          if (value < 1 || value > 128) {
            throw new NumberFormatException();
          }

          ((DotMatrixComponent) part).columns = value;
        }
      };
      columnsProperty.minValue = 1;
      columnsProperty.maxValue = 128;
      properties.put(columnsProperty.key, columnsProperty);
    }};
  }

  @Override
  public String getSuffix() {
    // Reads the fields as stored, so a part whose counts were never set reports "0 x 0".
    return rows + " x " + columns + " dot matrix display";
  }
}
