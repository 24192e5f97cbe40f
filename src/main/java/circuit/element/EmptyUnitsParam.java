/*
 * Choice parameter with empty units that always reads as an empty string and ignores every write.
 */
package circuit.element;

public class EmptyUnitsParam extends ChoiceParam {
    public EmptyUnitsParam(String tag) {
        super(tag, "", "");
    }

    public StringAttributeValue getValueObject(Part part) {
        return new StringAttributeValue("");
    }

    public void setValueObject(Part part, StringAttributeValue value) {
    }
}
