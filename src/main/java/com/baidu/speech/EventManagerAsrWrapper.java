/*
 * Presents callers with one EventManager that builds a fresh EventManagerAsr on each asr.start and
 * forwards every event to the current one through EventManagerMessagePool. Listeners are kept in
 * this object's own list and attached to each new EventManagerAsr through ClosableEventListener
 * wrappers. Closing a wrapper silences it, so a replaced or cancelled EventManagerAsr can no
 * longer reach the listener, and unregistering takes effect at once. send, registerListener and
 * unregisterListener must run on the main thread.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 便于每次asr.start都能生成新的EventManagerAsr,而不是通过callee.close()等方式去杀掉。
 */
public class EventManagerAsrWrapper implements EventManager {

    /**
     * The current EventManagerAsr. It is null before the first asr.start and after asr.cancel, and
     * while it is null, events other than asr.start are dropped.
     */
    private EventManager proxy;
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    /**
     * Maps each listener to its wrapper on the current proxy, so that unregisterListener can close
     * it.
     */
    private final HashMap<EventListener, ClosableEventListener> proxyListeners = new
            HashMap<EventListener, ClosableEventListener>();
    private Context context;

    public EventManagerAsrWrapper(Context context) {
        this.context = context;
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new AndroidRuntimeException("bad thread, need main thread, " + name + ", " + params);
        }
        // Each asr.start builds a fresh EventManagerAsr. The old proxy is dropped and its wrapped
        // listeners are closed, so only the new proxy's events reach the listeners.
        if ("asr.start".equals(name)) {
            for (ClosableEventListener listener : proxyListeners.values()) {
                listener.close();
            }
            proxy = new EventManagerAsr(context);

            // wrap every listener so it can be detached from this proxy later
            for (EventListener listener : listeners) {
                // Re-wrapping replaces the map entry for the listener; the older wrappers are
                // closed above.
                ClosableEventListener c = new ClosableEventListener(listener);
                proxyListeners.put(listener, c);
                proxy.registerListener(c);
            }
        }

        if (proxy != null) {
            EventManagerMessagePool.offer(proxy, name, params, data, offset, length);
        }

        // asr.cancel has already been forwarded above; afterwards every wrapper is closed and
        // unregistered, and the proxy is dropped.
        if ("asr.cancel".equals(name)) {
            if (proxy != null) {
                for (ClosableEventListener listener : proxyListeners.values()) {
                    listener.close();
                    proxy.unregisterListener(listener);
                }
            }
            proxy = null;
        }
    }

    @Override
    public void registerListener(EventListener listener) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new AndroidRuntimeException("bad thread, need main thread");
        }
        listeners.add(listener);
        if (proxy != null) {
            ClosableEventListener c = new ClosableEventListener(listener);
            proxyListeners.put(listener, c);
            proxy.registerListener(c);
        }
    }

    @Override
    public void unregisterListener(EventListener listener) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new AndroidRuntimeException("bad thread, need main thread");
        }
        listeners.remove(listener);
        ClosableEventListener c = proxyListeners.remove(listener);
        if (c != null) {
            c.close();
        }
    }

    /**
     * 便于proxy找到eventmanager后，之后的unregisterListener，不影响proxy回调。
     */
    class ClosableEventListener implements EventListener {

        private final EventListener listener;

        public ClosableEventListener(EventListener listener) {
            this.listener = listener;
        }

        private volatile boolean closed;

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (!closed) {
                listener.onEvent(name, params, data, offset, length);
            }
        }

        public void close() {
            closed = true;
        }

        /**
         * The hash matches the wrapped listener's hash. equals is not overridden, so wrappers are
         * still compared by identity.
         */
        @Override
        public int hashCode() {
            return listener.hashCode();
        }

    }

}
