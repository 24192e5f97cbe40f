/*
 * Abstract part holding one text value, which UpperCaseStringSetting reads and writes through a
 * cast to this type.
 */
package circuit.element;

public abstract class TextSettingElement extends Part {
    public static NodeNameParam textSetting;
    public StringAttributeValue text;
}
