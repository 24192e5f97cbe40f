/*
 * Defines a solar cell element whose six tunable parameters are exposed as property descriptors.
 * createProperties first registers the base class descriptors, then builds one anonymous
 * ComponentProperty per parameter; its getter and setter cast the part to SolarCellModel and read
 * or write the matching Quantity field. Each descriptor is also stored in a static field of this
 * class. Until createProperties has run, those static fields hold null, so valueProperty returns
 * null.
 */
package circuit.element;

/**
 * 太阳能电池模型。
 *
 * 可调节的参数：开路电压、短路电流、并联电阻、串联电阻、参数测量温度和工作温度。
 */
public class SolarCellModel extends ActiveElementBase {
    // 核心参数
    public static ComponentProperty openCircuitVoltage; // Voc：开路电压
    public static ComponentProperty shortCircuitCurrent; // Isc：短路电流
    public static ComponentProperty shuntResistance; // Rsh
    public static ComponentProperty seriesResistance; // Rs

    // 环境条件
    public static ComponentProperty temp;             // 工作温度
    public static ComponentProperty nominalTemperature; // 参数测量时的温度
    /**
     * These per-instance fields hold each element's own values; the static descriptors above are
     * shared by every instance and reach these fields only through the casts in their accessors.
     */
    public Quantity openCircuitVoltageValue; 
    public Quantity shortCircuitCurrentValue;
    public Quantity shuntResistanceValue;
    public Quantity seriesResistanceValue;
    public Quantity tempValue;
    public Quantity nominalTemperatureValue;

    /**
     * Makes open-circuit voltage the element's primary value; this depends on createProperties
     * having already assigned the static descriptor.
     */
    @Override
    public ElementProperty valueProperty() {
        return openCircuitVoltage;
    }

    @Override
    public PropertyRegistry createProperties() {
        // Double-brace initialization: an anonymous PropertyRegistry subclass whose instance
        // initializer fills properties, capturing this model as SolarCellModel.this.
        return new PropertyRegistry() {{
            // 先登记基类的参数
            SolarCellModel.this.addDescriptors(this);

            // 加入 开路电压
            ComponentProperty ocv = new ComponentProperty("OpenCircuitVoltage", "V",0.6) {
                @Override
                public Quantity getValue(Part component) {
                    // The cast throws ClassCastException if a part of another type is passed in,
                    // so these descriptors must only be applied to solar cell elements.
                    return ((SolarCellModel) component).openCircuitVoltageValue;
                }

                @Override
                public void setValue(Part component, Quantity value) {
                    ((SolarCellModel) component).openCircuitVoltageValue = value;
                }
            };
            // The static field is assigned from an instance method, so every new registry
            // overwrites it, and the most recently built descriptor is the one that valueProperty
            // and other static readers see.
            SolarCellModel.openCircuitVoltage = ocv;
            properties.put(ocv.key, ocv);
            
            // 加入 短路电流
            ComponentProperty sci = new ComponentProperty("ShortCircuitCurrent", "A","1") {
                @Override
                public Quantity getValue(Part component) {
                    return ((SolarCellModel) component).shortCircuitCurrentValue;
                }

                @Override
                public void setValue(Part component, Quantity value) {
                    ((SolarCellModel) component).shortCircuitCurrentValue = value;
                }
            };
            SolarCellModel.shortCircuitCurrent = sci;
            properties.put(sci.key, sci);
            
            // 加入 Rsh
            ComponentProperty rsh = new ComponentProperty("ShuntResistance", "Ω",1000.) {
                @Override
                public Quantity getValue(Part component) {
                    return ((SolarCellModel) component).shuntResistanceValue;
                }

                @Override
                public void setValue(Part component, Quantity value) {
                    ((SolarCellModel) component).shuntResistanceValue = value;
                }
            };
            // Rsh defaults to 1000 Ω and Rs to 0.1 Ω, so the shunt resistance is four orders of
            // magnitude larger than the series resistance.
            SolarCellModel.shuntResistance = rsh;
            properties.put(rsh.key, rsh);

            // 加入 Rs
            ComponentProperty rs = new ComponentProperty("SeriesResistance", "Ω",0.1) {
                @Override
                public Quantity getValue(Part component) {
                    return ((SolarCellModel) component).seriesResistanceValue;
                }

                @Override
                public void setValue(Part component, Quantity value) {
                    ((SolarCellModel) component).seriesResistanceValue = value;
                }
            };
            SolarCellModel.seriesResistance = rs;
            properties.put(rs.key, rs);

            // 加入 测试理论参数温度
            ComponentProperty ntemp = new ComponentProperty("Tnom", "℃",27.0,
                    "temperature at which parameters were measured") {
                @Override
                public Quantity getValue(Part component) {
                    return ((SolarCellModel) component).nominalTemperatureValue;
                }

                @Override
                public void setValue(Part component, Quantity value) {
                    ((SolarCellModel) component).nominalTemperatureValue = value;
                }
            };
            // Tnom takes an extra description argument, which the other five descriptors do not
            // pass.
            SolarCellModel.nominalTemperature = ntemp;
            properties.put(ntemp.key, ntemp);

            // 工作时温度
            ComponentProperty t = new ComponentProperty("Temp", "℃","") {
                @Override
                public Quantity getValue(Part component) {
                    return ((SolarCellModel) component).tempValue;
                }

                @Override
                public void setValue(Part component, Quantity value) {
                    ((SolarCellModel) component).tempValue = value;
                }
            };
            // Temp shares the ℃ unit with Tnom, so the two temperatures are entered on the same
            // scale.
            SolarCellModel.temp = t;
            properties.put(t.key, t);
        }};
    }
}
