/*
 * Static helpers shared by several parts: the courier's session key kept in the "kurye_state"
 * preferences, the default get, minusKey and plus of context elements, and the writer of the
 * parcel field format that app.parcel.TokenSync reads (a header int holding the field id in its
 * low 16 bits, the byte length, then the data).
 */
package app.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.coroutines.context.ContextOperators;
import app.coroutines.context.CoroutineContext;
import app.coroutines.context.Element;
import app.coroutines.context.EmptyContext;
import app.coroutines.context.Key;

public final class SessionStore {

    private SessionStore() {
    }

    /**
     * The token that MainActivity.storeAuthToken kept; "" when none was stored.
     */
    public static String getSessionKey(Context context) {
        return context.getSharedPreferences("kurye_state", Context.MODE_PRIVATE).getString("auth_token", "");
    }

    public static Element elementGet(Element element, Key key) {
        return element.getKey().equals(key) ? element : null;
    }

    public static CoroutineContext elementMinusKey(Element element, Key key) {
        return element.getKey().equals(key) ? EmptyContext.instance : element;
    }

    /**
     * Adding the empty context changes nothing; otherwise each element of the other context is
     * merged in, so a same-key element replaces the old one and an interceptor stays first.
     */
    public static CoroutineContext elementPlus(CoroutineContext context, CoroutineContext other) {
        return other == EmptyContext.instance ? context : (CoroutineContext) other.fold(context, ContextOperators.mergeContexts);
    }

    /**
     * Writes the header of field id with a length to be filled in; returns where its data starts.
     */
    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * A null value writes no field at all.
     */
    public static void writeParcelable(Parcel parcel, int field, Parcelable value, int flags) {
        if (value == null)
            return;
        int start = beginObjectHeader(parcel, field);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, start);
    }

    /**
     * Goes back to the length int in front of start and writes the size of the data since then.
     */
    public static void finishObjectHeader(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

}
