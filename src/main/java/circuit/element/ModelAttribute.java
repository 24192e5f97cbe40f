package circuit.element;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the model attribute editor: a SPICE model parameter with its LEVEL group, units,
 * description, default and current value. It travels to and from the editor in an intent.
 */
public class ModelAttribute implements Parcelable {
    public String name;
    /**
     * The model LEVEL the parameter belongs to, e.g. "1" or "3".
     */
    public String group;
    public String type;
    public String description;
    public String defaultValue;
    /**
     * Empty text means the parameter is not set on the model.
     */
    public String value;

    /**
     * The default is the definition's text, or its number in display form with the units, so a
     * flag that defaults to off reads "0 flag".
     */
    public ModelAttribute(String name, SpiceSimulation.ParameterDefinition definition, String value) {
        this.name = name;
        group = definition.name;
        type = definition.units;
        description = definition.description;
        defaultValue = definition.hasText ? definition.textValue
                : new Quantity(definition.defaultValue, definition.units).displayText;
        this.value = value;
    }

    public ModelAttribute(Parcel in) {
        name = in.readString();
        group = in.readString();
        type = in.readString();
        description = in.readString();
        defaultValue = in.readString();
        value = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(group);
        out.writeString(type);
        out.writeString(description);
        out.writeString(defaultValue);
        out.writeString(value);
    }

    public static final Parcelable.Creator<ModelAttribute> CREATOR = new Parcelable.Creator<ModelAttribute>() {
        @Override
        public ModelAttribute createFromParcel(Parcel in) {
            return new ModelAttribute(in);
        }

        @Override
        public ModelAttribute[] newArray(int size) {
            return new ModelAttribute[size];
        }
    };
}
