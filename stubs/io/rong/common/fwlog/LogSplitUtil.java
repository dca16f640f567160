// Stand-in for the IM client library: io.rong.common.fwlog.LogSplitUtil, the report writer. Each
// report becomes one log line "module detail [context...]"; level 1 is an error, others are debug.
package io.rong.common.fwlog;

import io.rong.common.RLog;

import java.util.Arrays;

public class LogSplitUtil {

    private LogSplitUtil() {
    }

    public static void write(int level, String module, String detail, Object... context) {
        String line = module + " " + detail + " " + Arrays.deepToString(context);
        if (level == 1) {
            RLog.e("Report", line);
        } else {
            RLog.d("Report", line);
        }
    }
}
