// Stand-in for the IM client library: io.rong.common.ParcelUtils, Parcel read helpers that match
// plain Parcel.writeString / writeInt.
package io.rong.common;

import android.os.Parcel;

public class ParcelUtils {

    private ParcelUtils() {
    }

    public static String readFromParcel(Parcel in) {
        return in.readString();
    }

    public static int readIntFromParcel(Parcel in) {
        return in.readInt();
    }
}
