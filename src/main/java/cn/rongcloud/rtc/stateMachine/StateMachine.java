package cn.rongcloud.rtc.stateMachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 层级状态机
 * <p>
 * All states run on one looper thread, named by the constructor. A message goes to the current
 * (leaf) state first and then up through its parents until one of them returns HANDLED; when none
 * does, the unhandled listener is told. transitionTo only records the destination: the move, with
 * exit() from the current state up to the common ancestor and enter() from there down to the
 * destination, happens after the current message has been processed. Deferred messages are copies
 * that are put back at the front of the queue, in the order they were deferred, after the next
 * transition.
 * @hide
 */
public class StateMachine {
    private static final String TAG = "StateMachine";

    /**
     * Internal commands; they carry {@link #mSmHandlerObj} so an app message with the same code is
     * never mistaken for one.
     */
    private static final int SM_INIT_CMD = -1;
    private static final int SM_TRANSITION_CMD = -2;

    private final String mName;
    private final HandlerThread mThread;
    private final SmHandler mHandler;
    /**
     * Internal commands are recognised by this object's identity.
     */
    private final Object mSmHandlerObj = new Object();

    /**
     * Keyed by the State object. State does not override equals, so two instances of one class are
     * two states.
     */
    private final Map<State, StateInfo> mStateInfo = new HashMap<>();
    private StateInfo mInitialState;
    /**
     * The leaf state. Set by setInitialState, so it is non-null before start() is processed.
     */
    private volatile State mCurrentState;
    /**
     * transitionTo may be called from any thread. Only the last destination set before the
     * transition runs is used.
     */
    private volatile State mDestState;
    /**
     * Guarded by its own lock, since deferMessage may be called from any thread.
     */
    private final List<Message> mDeferredMessages = new ArrayList<>();
    private volatile IUnhandledMessageListener mUnhandledMessageListener;
    /**
     * Only read and written on the looper thread.
     */
    private boolean mStarted;
    /**
     * True while handleMessage runs, so transitionTo knows the loop will pick the destination up
     * itself.
     */
    private boolean mProcessing;

    public StateMachine(String name) {
        mName = name;
        mThread = new HandlerThread(name);
        mThread.start();
        mHandler = new SmHandler(mThread.getLooper());
    }

    public void setUnhandledMessageListener(IUnhandledMessageListener listener) {
        mUnhandledMessageListener = listener;
    }

    public void addState(State state) {
        addState(state, null);
    }

    /**
     * A parent that was not added yet is added as a top-level state. Adding a state again only
     * changes its parent.
     */
    public void addState(State state, State parent) {
        // The map is not synchronized, so states are added before start().
        StateInfo parentInfo = null;
        if (parent != null) {
            parentInfo = mStateInfo.get(parent);
            if (parentInfo == null) {
                parentInfo = addStateInfo(parent, null);
            }
        }
        addStateInfo(state, parentInfo);
    }

    private StateInfo addStateInfo(State state, StateInfo parentInfo) {
        StateInfo info = mStateInfo.get(state);
        if (info == null) {
            info = new StateInfo(state);
            mStateInfo.put(state, info);
        }
        // Re-adding replaces the parent, even with null when addState(state) is used.
        info.parent = parentInfo;
        return info;
    }

    public void setInitialState(State initialState) {
        StateInfo info = mStateInfo.get(initialState);
        if (info == null) {
            info = addStateInfo(initialState, null);
        }
        mInitialState = info;
        // Set here so getCurrentState has a value before start() is processed.
        mCurrentState = initialState;
    }

    /**
     * The initial state and its parents are entered on the looper thread, ahead of any message
     * already queued.
     */
    public void start() {
        if (mInitialState == null) {
            throw new IllegalStateException(mName + ": setInitialState must be called before start");
        }
        // Messages that arrive before this command are deferred in handleMessage and replayed by
        // performStart.
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(SM_INIT_CMD, mSmHandlerObj));
    }

    public IState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Takes effect once the message being processed has been handled. Outside message processing
     * (another thread, or a Runnable posted to the handler) it is applied before the next queued
     * message.
     */
    public void transitionTo(State destState) {
        if (destState == null) {
            return;
        }
        mDestState = destState;
        // On the looper during processing, handleMessage runs performTransitions after processMsg;
        // otherwise a command is queued to do it.
        if (Looper.myLooper() != mHandler.getLooper() || !mProcessing) {
            mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(SM_TRANSITION_CMD, mSmHandlerObj));
        }
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    /**
     * The object becomes msg.obj as it is.
     */
    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    /**
     * The array itself becomes msg.obj, also when it is empty.
     */
    public void sendMessage(int what, Object... obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    /**
     * parameters holds "|"-separated keys that are paired in order with obj; msg.obj is the
     * resulting map (a key without a value maps to null, extra values are dropped).
     */
    public void sendMessage(int what, String parameters, Object... obj) {
        // With only a String argument, sendMessage(int, Object) is chosen instead, and the string
        // becomes msg.obj.
        Map<String, Object> map = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(parameters)) {
            String[] keys = parameters.split("\\|");
            for (int i = 0; i < keys.length; i++) {
                // Example: "a|b" with obj {1} gives {a=1, b=null}. Key order is kept, and split
                // drops trailing empty keys, so "a|b|" has two keys.
                map.put(keys[i], obj != null && i < obj.length ? obj[i] : null);
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(what, map));
    }

    /**
     * Keeps a copy, since msg itself is recycled once processing returns.
     */
    public void deferMessage(Message msg) {
        // The copy targets mHandler, so it can be sent again later.
        Message copy = obtainMessage();
        copy.copyFrom(msg);
        synchronized (mDeferredMessages) {
            mDeferredMessages.add(copy);
        }
    }

    public void clearDeferredMessage() {
        synchronized (mDeferredMessages) {
            mDeferredMessages.clear();
        }
    }

    public Message obtainMessage() {
        return Message.obtain(mHandler);
    }

    public Handler getHandler() {
        return mHandler;
    }

    private void moveDeferredMessagesToFront() {
        synchronized (mDeferredMessages) {
            // Walking backwards keeps the original order at the front of the queue.
            for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
            }
            // Each copy is sent once; the list starts empty for the next transition.
            mDeferredMessages.clear();
        }
    }

    private void performStart() {
        List<StateInfo> path = new ArrayList<>();
        // Built root first, so for C with parent B with parent A the order is A, B, C.
        for (StateInfo info = mInitialState; info != null; info = info.parent) {
            path.add(0, info);
        }
        mCurrentState = mInitialState.state;
        for (StateInfo info : path) {
            info.active = true;
            info.state.enter();
        }
        // Set before the replay, so replayed messages are processed and not deferred again.
        mStarted = true;
        // Messages that arrived before start() are handled now, in their order.
        moveDeferredMessagesToFront();
    }

    private void processMsg(Message msg) {
        StateInfo info = mStateInfo.get(mCurrentState);
        while (info != null) {
            if (info.state.processMessage(msg)) {
                return;
            }
            info = info.parent;
        }
        IUnhandledMessageListener listener = mUnhandledMessageListener;
        if (listener != null) {
            // Runs on the looper thread, before msg is recycled.
            listener.unhandledMessage(msg);
        } else {
            FinLog.w(TAG, mName + " unhandled message: " + msg.what);
        }
    }

    private void performTransitions() {
        State dest;
        // enter and exit may call transitionTo again. mProcessing is still true, so no command is
        // sent and the loop picks up the new destination.
        while ((dest = mDestState) != null) {
            mDestState = null;
            StateInfo destInfo = mStateInfo.get(dest);
            if (destInfo == null) {
                FinLog.e(TAG, mName + " transitionTo a state that was never added: " + dest.getName());
                // An unknown destination is dropped, and the current state stays as it was.
                continue;
            }
            StateInfo currentInfo = mStateInfo.get(mCurrentState);

            // The destination and its parents, destination first.
            List<StateInfo> destPath = new ArrayList<>();
            for (StateInfo info = destInfo; info != null; info = info.parent) {
                destPath.add(info);
            }
            // The deepest active state on the destination's path stays entered. A transition to
            // the current state itself exits and enters it again.
            StateInfo common = null;
            if (dest == mCurrentState) {
                // Using the parent makes the state exit and enter again.
                common = destInfo.parent;
            } else {
                // The first active state on the destination's path is the common ancestor. It is
                // null when none is active; then the whole current chain exits and the whole
                // destination path enters.
                for (StateInfo info : destPath) {
                    if (info.active) {
                        common = info;
                        break;
                    }
                }
            }
            // Exits run leaf first and stop below the common ancestor. Example: current A>B>C and
            // destination A>D exits C, then B, and enters D.
            for (StateInfo info = currentInfo; info != null && info != common; info = info.parent) {
                info.state.exit();
                info.active = false;
            }
            // Set before the enters, so enter() already sees the destination as current.
            mCurrentState = dest;
            // With no common ancestor, every state on the destination's path enters, root first.
            int commonIndex = common == null ? destPath.size() : destPath.indexOf(common);
            for (int i = commonIndex - 1; i >= 0; i--) {
                StateInfo info = destPath.get(i);
                info.active = true;
                info.state.enter();
            }
            moveDeferredMessagesToFront();
        }
    }

    private final class SmHandler extends Handler {

        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            boolean internal = msg.obj == mSmHandlerObj;
            // A transition asked for before start leaves mDestState set, so the performTransitions
            // after performStart applies it.
            if (!mStarted && !(internal && msg.what == SM_INIT_CMD)) {
                // Held until start(); internal transition commands have nothing to do yet.
                if (!internal) {
                    deferMessage(msg);
                }
                return;
            }
            mProcessing = true;
            try {
                if (internal) {
                    // A second start() is ignored.
                    if (msg.what == SM_INIT_CMD && !mStarted) {
                        performStart();
                    }
                } else {
                    processMsg(msg);
                }
            } catch (RuntimeException e) {
                // One faulty handler must not stop the machine's thread; a transition it asked
                // for before failing still happens below.
                FinLog.e(TAG, mName + " error while processing " + msg.what + ": "
                        + Log.getStackTraceString(e));
            }
            // Runs after every message, internal or not.
            try {
                performTransitions();
            } catch (RuntimeException e) {
                FinLog.e(TAG, mName + " error during a transition: " + Log.getStackTraceString(e));
            } finally {
                mProcessing = false;
            }
        }
    }

    private static final class StateInfo {
        final State state;
        StateInfo parent;
        /**
         * True from enter() until exit(); transitions use it to find the common ancestor.
         */
        boolean active;

        StateInfo(State state) {
            this.state = state;
        }
    }
}
