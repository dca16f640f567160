/*
 * Stand-in for the media engine (WebRTC-style, native in the product): one legacy stats report.
 * Real: a value holder whose toString() renders every value as "[name: value]" (the project's
 * status parser matches substrings of it).
 */
package cn.rongcloud.rtc.core;

public class StatsReport {

    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "[" + name + ": " + value + "]";
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final Value[] values;

    public StatsReport(String id, String type, double timestamp, Value[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id: ").append(id)
                .append(", type: ").append(type)
                .append(", timestamp: ").append(timestamp)
                .append(", values: ");
        for (Value value : values) {
            builder.append(value.toString()).append(", ");
        }
        return builder.toString();
    }
}
