package cn.rongcloud.rtc.sniffer;

/**
 * A media server host that answered a probe, with the time the probe took.
 */
public class HostInfo {
    private final String host;
    /**
     * costTime has no getter; it only appears in toString.
     */
    private final long costTime;

    public HostInfo(String host, long costTime) {
        this.host = host;
        this.costTime = costTime;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return "HostInfo{host='" + host + "', costTime=" + costTime + '}';
    }
}
