// Stand-in for the IM client library: the failure of one call to the in-process server
// (ImServer), carrying the code that the client callbacks report.
package io.rong.imlib.stub;

import io.rong.imlib.IRongCoreEnum;

public class ImError extends Exception {

    public final IRongCoreEnum.CoreErrorCode code;

    public ImError(IRongCoreEnum.CoreErrorCode code) {
        super(code + " (" + code.getValue() + "): " + code.getMessage());
        this.code = code;
    }
}
