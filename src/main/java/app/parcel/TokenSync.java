/*
 * Reader of the parcel field format that app.util.SessionStore writes: a header int whose low 16
 * bits are the field id, then the byte length of the data, then the data. Malformed input throws
 * BadParcelableException.
 */
package app.parcel;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

public final class TokenSync {

    private TokenSync() {
    }

    /**
     * Reads the object header (id 20293) and returns the position where the object ends.
     */
    public static int validateObjectHeader(Parcel parcel) {
        int header = parcel.readInt();
        int size = parcel.readInt();
        if ((char) header != 20293)
            throw new BadParcelableException("Expected object header, got 0x" + Integer.toHexString(header));
        int start = parcel.dataPosition();
        int end = start + size;
        if (size < 0 || end > parcel.dataSize())
            throw new BadParcelableException("Object size " + size + " is past the parcel's end");
        return end;
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = parcel.readInt();
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static <T> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = parcel.readInt();
        int start = parcel.dataPosition();
        T value = creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        if (parcel.dataPosition() != end)
            throw new BadParcelableException("Overread object: position " + parcel.dataPosition() + ", end " + end);
    }

}
