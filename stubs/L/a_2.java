/*
 * Stand-in for Play services' safe-parcelable base class (R8 name L.a_2): a Parcelable with no
 * special contents.
 */
package L;

import android.os.Parcelable;

public abstract class a_2 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

}
