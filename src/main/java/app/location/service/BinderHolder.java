/*
 * Parcelable wrapper around one binder, written as a strong binder; IntentCreator of kind 1 reads
 * it back.
 */
package app.location.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class BinderHolder extends L.a_2 {

    public static final Parcelable.Creator<BinderHolder> CREATOR = new IntentCreator(1);

    public final IBinder binder;

    public BinderHolder(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeStrongBinder(binder);
    }

}
