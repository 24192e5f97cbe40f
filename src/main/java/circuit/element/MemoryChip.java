/*
 * Memory-chip component whose static property objects read and write fields of each chip. Its
 * createProperties builds a fresh registry that leaves out options the current settings do not
 * use. The displayed suffix comes from the address and data line counts and the RAM flag. The
 * value choice offers only the data file's name without its extension. Both line counts are held
 * to 1..16 by their setters and by the min and max set on their parameters.
 */
package circuit.element;

import app.tasks.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class MemoryChip extends PowerGroundComponent {
  /**
   * Reassigned on every createProperties call, so these hold the parameters of the registry built
   * most recently.
   */
  public static IntegerParam dataLinesParam, addressLinesParam;
  /**
   * The option list always has exactly one entry, which TextUtil.stripExtension derives from the
   * display text of the file name.
   */
  public static ChoiceParam valueParam = new ChoiceParam("Value", "", "value") {
    @Override
    public List<String> getOptions(Part part) {
      MemoryChip mem = (MemoryChip) part;
      List<String> options = new ArrayList<>();
      options.add(TextUtil.stripExtension(mem.fileName.displayText));
      return options;
    }

    @Override
    public StringAttributeValue getValueObject(Part part) {
      return ((MemoryChip) part).valueAttribute;
    }

    @Override
    public void setValueObject(Part part,
        StringAttributeValue value) {
      ((MemoryChip) part).valueAttribute = value;
    }
  };
  public static ChoiceParam fileNameParam = new TextProperty("FileName",
      "data file name",
      "Select file containing initial data in Intel HEX format") {
    @Override
    public StringAttributeValue getValueObject(Part part) {
      return ((MemoryChip) part).fileName;
    }

    @Override
    public void setValueObject(Part part,
        StringAttributeValue value) {
      ((MemoryChip) part).fileName = value;
    }
  };
  public static BooleanProperty isBigEndianParam = new BooleanProperty(
      "IsBigEndian", false, "false", "true", "is big endian") {
    @Override
    public BooleanValue getFlag(Part part) {
      return ((MemoryChip) part).isBigEndian;
    }

    @Override
    public void setFlag(Part part, BooleanValue value) {
      ((MemoryChip) part).isBigEndian = value;
    }
  };
  public static BooleanProperty isRamParam = new BooleanProperty("IsRam",
      true, "false", "true", "is RAM") {
    @Override
    public BooleanValue getFlag(Part part) {
      return ((MemoryChip) part).isRam;
    }

    @Override
    public void setFlag(Part part, BooleanValue value) {
      ((MemoryChip) part).isRam = value;
    }
  };
  public static BooleanProperty isEdgeTriggeredParam = new BooleanProperty(
      "IsEdgeTriggered", false, "false", "true", "is edge triggered") {
    @Override
    public BooleanValue getFlag(Part part) {
      return ((MemoryChip) part).isEdgeTriggered;
    }

    @Override
    public void setFlag(Part part, BooleanValue value) {
      ((MemoryChip) part).isEdgeTriggered = value;
    }
  };
  public static BooleanProperty triStateParam = new BooleanProperty("IsTriState",
      true, "false", "true", "is tri-state") {
    @Override
    public BooleanValue getFlag(Part part) {
      return ((MemoryChip) part).isTriState;
    }

    @Override
    public void setFlag(Part part, BooleanValue value) {
      ((MemoryChip) part).isTriState = value;
    }
  };
  public static BooleanProperty commonAddressLinesParam = new BooleanProperty(
      "CommonAddressLines", true, "false", "true", "common address lines") {
    @Override
    public BooleanValue getFlag(Part part) {
      return ((MemoryChip) part).commonAddressLines;
    }

    @Override
    public void setFlag(Part part, BooleanValue value) {
      ((MemoryChip) part).commonAddressLines = value;
    }
  };
  public static BooleanProperty commonDataLinesParam = new BooleanProperty(
      "CommonDataLines", true, "false", "true", "common data lines") {
    @Override
    public BooleanValue getFlag(Part part) {
      return ((MemoryChip) part).commonDataLines;
    }

    @Override
    public void setFlag(Part part, BooleanValue value) {
      ((MemoryChip) part).commonDataLines = value;
    }
  };

  public int dataLines;
  public int addressLines;
  public BooleanValue isRam;
  public StringAttributeValue fileName;
  public StringAttributeValue valueAttribute;
  public BooleanValue isBigEndian;
  public BooleanValue isTriState;
  public BooleanValue commonAddressLines;
  public BooleanValue commonDataLines;
  public BooleanValue isEdgeTriggered;

  static {
    new PropertyRegistry() {
      {
        addPowerGroundNets(this);
        register(fileNameParam);
      }
    };
  }

  /**
   * The size is the word count 2^addressLines, scaled by powers of 1024. For example, 8 lines give
   * "256" and 12 lines give "4 KiB", so 12 address lines, 8 data lines and RAM on yield "4 KiB x 8
   * RAM". isRam must be non-null here.
   */
  @Override
  public String getSuffix() {
    String sizeString;
    if (addressLines < 10)
      sizeString = (int) Math.pow(2, addressLines) + "";
    else if (addressLines < 20)
      sizeString = (int) Math.pow(2, addressLines - 10) + " KiB";
    else if (addressLines < 30)
      sizeString = (int) Math.pow(2, addressLines - 20) + " MiB";
    else
      sizeString = (long) Math.pow(2, addressLines - 30) + " GiB";
    String typeString = sizeString + " x " + dataLines + " " + (isRam.enabled
        ? "RAM"
        : "ROM");
    return typeString;
  }

  @Override
  public String getValueText() {
    return valueAttribute.displayText;
  }

  @Override
  public ElementProperty valueProperty() {
    return valueParam;
  }

  /**
   * True only when common address lines, tri-state and common data lines are all enabled; all
   * three flags must be non-null.
   */
  public boolean usesCommonLines() {
    return commonAddressLines.enabled && isTriState.enabled &&
        commonDataLines.enabled;
  }

  @Override
  public PropertyRegistry createProperties() {
    // The registrations below read this chip's current fields, and a null flag counts as shown, so
    // a chip whose flags are not yet set gets every option.
    return new PropertyRegistry(){{
      addPowerGroundNets(this);
      dataLinesParam = new IntegerParam("DataLines", 8,
          "number of data lines") {
        @Override
        public int getValue(Part part) {
          return ((MemoryChip)part).dataLines;
        }

        @Override
        public void setValue(Part part, int value) {
          // Values outside 1..16 are rejected with NumberFormatException before the field changes;
          // this is the same range as the minValue and maxValue set below.
          if (value < 1 || value > 16)
            throw new NumberFormatException();
          ((MemoryChip)part).dataLines = value;
        }
      };
      dataLinesParam.minValue = 1;
      dataLinesParam.maxValue = 16;
      properties.put(dataLinesParam.key, dataLinesParam);
      addressLinesParam = new IntegerParam("AddressLines",
          8, "number of address lines") {
        @Override
        public int getValue(Part part) {
          return ((MemoryChip)part).addressLines;
        }

        @Override
        public void setValue(Part part, int value) {
          if (value < 1 || value > 16)
            throw new NumberFormatException();
          ((MemoryChip)part).addressLines = value;
        }
      };
      addressLinesParam.minValue = 1;
      addressLinesParam.maxValue = 16;
      properties.put(addressLinesParam.key, addressLinesParam);
      register(triStateParam);
      register(isRamParam);
      register(fileNameParam);
      register(valueParam);
      // Byte order shows for a ROM with more than 8 data lines, or when isRam is unset; e.g. a
      // 16-line ROM shows it, while an 8-line ROM or any RAM does not.
      if ((isRam == null || !isRam.enabled) &&
          (isRam == null || dataLines > 8))
        register(isBigEndianParam);
      // Edge triggering and common-line options apply to RAM only.
      if (isRam == null || isRam.enabled) {
        register(isEdgeTriggeredParam);
        register(commonAddressLinesParam);
        // Common data lines need both tri-state and common address lines on; when isTriState is
        // set, commonAddressLines must be set too.
        if (isTriState == null || (isTriState.enabled &&
            commonAddressLines.enabled))
          register(commonDataLinesParam);
      }
    }};
  }
}
