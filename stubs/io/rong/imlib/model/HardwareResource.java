// Stand-in for the IM client library: io.rong.imlib.model.HardwareResource (the resource kinds a
// host asks its modules about).
package io.rong.imlib.model;

public class HardwareResource {

    private HardwareResource() {
    }

    public enum ResourceType {
        AUDIO, VIDEO
    }
}
