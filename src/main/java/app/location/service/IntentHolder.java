/*
 * Parcelable wrapper around one Intent, written as field 1 inside an object header. An
 * IntentCreator of kind 0 reads it back, skips any other field and returns the holder.
 */
package app.location.service;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.SessionStore;

public final class IntentHolder extends L.a_2 {

    public static final Parcelable.Creator<IntentHolder> CREATOR = new IntentCreator(0);

    public final Intent intent;

    public IntentHolder(Intent intent) {
        this.intent = intent;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerStart = SessionStore.beginObjectHeader(parcel, 20293);
        SessionStore.writeParcelable(parcel, 1, this.intent, flags);
        SessionStore.finishObjectHeader(parcel, headerStart);
    }

}
