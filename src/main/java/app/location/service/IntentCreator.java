package app.location.service;

import app.parcel.TokenSync;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentCreator implements Parcelable.Creator {

    public final int kind;

    public IntentCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        switch (kind) {
            case 0:
                int end = TokenSync.validateObjectHeader(parcel);
                Intent intent = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    if ((char) header != '\u0001')
                        TokenSync.skipUnknownField(parcel, header);
                    else
                        intent = (Intent) TokenSync.createParcelable(parcel, header, Intent.CREATOR);
                }
                TokenSync.ensureAtEnd(parcel, end);
                return new IntentHolder(intent);
            default:
                return new BinderHolder(parcel.readStrongBinder());
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new IntentHolder[size];
            default:
                return new BinderHolder[size];
        }
    }

}
