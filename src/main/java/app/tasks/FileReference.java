/*
 * Carries a file reference across Android parcels and opens it as a stream. The parcel holds the
 * URI first and the name second, and the reading constructor takes them back in that order.
 */
package app.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.taldavan.circuitsafari.SimulatorService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** A file given either by a content URI or, when the URI is null, by a name the service resolves. */
public class FileReference implements Parcelable {
    /**
     * Lets Android rebuild references, and arrays of them, from parcels.
     */
    public static final Parcelable.Creator<FileReference> CREATOR = new Parcelable.Creator<FileReference>() {

        @Override // android.os.Parcelable.Creator
        public FileReference createFromParcel(Parcel parcel) {
            return new FileReference(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public FileReference[] newArray(int i) {
            return new FileReference[i];
        }
    };

    public Uri uri;
    public String name;

    public FileReference(Parcel parcel) {
        // Must read the URI and then the name, mirroring writeToParcel; swapping the order would
        // misread the parcel.
        this.uri = (Uri) parcel.readParcelable(ClassLoader.getSystemClassLoader());
        this.name = parcel.readString();
    }

    public FileReference(Uri uri, String str) {
        this.uri = uri;
        this.name = str;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.uri, i);
        parcel.writeString(this.name);
    }

    public InputStream openStream(Context context) throws IOException {
        // A present URI always wins; the name is then only carried along.
        if (this.uri != null) {
            try {
                return context.getContentResolver().openInputStream(this.uri);
            } catch (SecurityException e) {
                // Callers that handle only IOException also see permission failures, though just
                // the text "SecurityException" is kept.
                throw new IOException("SecurityException");
            }
        } else {
            // Needs SimulatorService.instance to be set whenever the URI is null.
            SimulatorService.FileSource fileSource = SimulatorService.instance.findFile(this.name);
            if (fileSource != null) {
                return fileSource.stream;
            }
            // A name that the service cannot find ends up as FileNotFoundException.
            throw new FileNotFoundException();
        }
    }
}
