// Stand-in for the IM client library: io.rong.imlib.model.MessageContent, the base of every message
// body. A received body is rebuilt through the subclass's (byte[]) constructor; encode() gives the
// bytes that are sent.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    public MessageContent() {
    }

    /** Subclasses decode {@code data} themselves; the base keeps nothing. */
    public MessageContent(byte[] data) {
    }

    public abstract byte[] encode();
}
