/*
 * Stand-in for the media engine (WebRTC-style, native in the product): EGL context owner.
 * There is no EGL here: create() returns an object with an opaque Context; detachCurrent and
 * release only change its state.
 */
package cn.rongcloud.rtc.core;

public interface EglBase {

    /** Opaque handle of a shared EGL context. */
    interface Context {
    }

    static EglBase create() {
        return new StandInEglBase();
    }

    Context getEglBaseContext();

    void detachCurrent();

    void release();
}

final class StandInEglBase implements EglBase {

    private final EglBase.Context context = new EglBase.Context() {
        @Override
        public String toString() {
            return "EglBase.Context(stand-in)";
        }
    };
    private volatile boolean released;

    @Override
    public EglBase.Context getEglBaseContext() {
        return context;
    }

    @Override
    public void detachCurrent() {
    }

    @Override
    public void release() {
        released = true;
    }
}
