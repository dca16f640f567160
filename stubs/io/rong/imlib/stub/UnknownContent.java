// Stand-in for the IM client library: the body of a received message whose object name has no
// registered content class; it keeps the object name and the raw bytes.
package io.rong.imlib.stub;

import android.os.Parcel;

import io.rong.imlib.model.MessageContent;

public class UnknownContent extends MessageContent {

    private final String objectName;
    private final byte[] data;

    public UnknownContent(String objectName, byte[] data) {
        this.objectName = objectName;
        this.data = data == null ? new byte[0] : data;
    }

    public String getObjectName() {
        return objectName;
    }

    @Override
    public byte[] encode() {
        return data.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(objectName);
        dest.writeByteArray(data);
    }
}
