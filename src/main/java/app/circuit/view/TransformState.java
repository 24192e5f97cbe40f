package app.circuit.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defaults are no translation, scale 1 and enabled.
 */
public class TransformState implements Parcelable {

    public float translationX = 0;
    public float translationY = 0;
    public float scale = 1;
    public String label;
    public float rotation;
    public boolean enabled = true;

    public TransformState() {
    }

    /**
     * The read order must match writeToParcel exactly: three floats, a string, a float, then an
     * int.
     */
    public TransformState(Parcel in) {
        translationX = in.readFloat();
        translationY = in.readFloat();
        scale = in.readFloat();
        label = in.readString();
        rotation = in.readFloat();
        // Stored as 1 or 0; any nonzero value reads as true.
        enabled = in.readInt() != 0;
    }

    public static final Creator<TransformState> CREATOR = new Creator<TransformState>() {
        @Override
        public TransformState createFromParcel(Parcel in) {
            return new TransformState(in);
        }

        @Override
        public TransformState[] newArray(int size) {
            return new TransformState[size];
        }
    };

    /**
     * Describes the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * Zero.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(translationX);
        dest.writeFloat(translationY);
        dest.writeFloat(scale);
        // label may be null; Parcel's string methods carry null.
        dest.writeString(label);
        dest.writeFloat(rotation);
        dest.writeInt(enabled ? 1 : 0);
    }
}
