/*
 * Holds one media server address split into protocol, default port and bare host, together with
 * the candidate addresses for that host and a queue of the addresses that answered a probe. The
 * constructor parses the address, setAllHosts and addOrderedHost are filled while probing, and
 * getOrderedHosts reads the results back as protocol-prefixed strings.
 */
package cn.rongcloud.rtc.sniffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SnifferInfo {
    private static final String TAG = "SnifferInfo";

    private List<String> allHosts;
    /**
     * A thread-safe FIFO, since several probe threads may add to it at once; entries keep the
     * order in which they were offered.
     */
    private BlockingQueue<HostInfo> orderedHosts = new LinkedBlockingQueue<>(); // 有序的

    private String mediaServer; // 资源路径
    private String serverHost;
    private String protocol;    // 协议
    private int port;

    private static final String HTTPS = "https";
    private static final String HTTP = "http";

    private static final String format = "%s://%s";


    public int getPort() {
        return port;
    }


    public List<String> getAllHosts() {
        return allHosts;
    }

    public void setAllHosts(List<String> allHosts) {
        this.allHosts = allHosts;
    }

    /**
     * Builds a new list on each call, so changing the returned list never touches the queue.
     */
    public List<String> getOrderedHosts() {
        List<String> list = new ArrayList<>();
        for (HostInfo info : orderedHosts) {
            list.add(info.getHost());
        }
        return list;
    }

    public BlockingQueue<HostInfo> getOrderedHostInfos() {
        return orderedHosts;
    }

    public void addOrderedHost(String host, long costTime) {
        // The stored text is the protocol, then "://", then the host, paired with the measured
        // connect time.
        orderedHosts.offer(new HostInfo(String.format(format, protocol, host), costTime));
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getMediaServer() {
        return mediaServer;
    }

    /**
     * A value that starts with neither prefix leaves protocol and serverHost null and port 0.
     */
    public SnifferInfo(String mediaServer) {
        this.mediaServer = mediaServer;

        // This must be checked before the http branch, because every value starting with "https"
        // also starts with "http".
        if (mediaServer.startsWith(HTTPS)) {
            protocol = HTTPS;
            port = 443;
            serverHost = mediaServer.substring(8);
        } else if (mediaServer.startsWith(HTTP)) {
            protocol = HTTP;
            port = 80;
            serverHost = mediaServer.substring(7);
        }
    }

    @Override
    public String toString() {
        return "SnifferInfo{" +
                "serverHost='" + serverHost + '\'' +
                ", protocol='" + protocol + '\'' +
                '}';
    }
}
