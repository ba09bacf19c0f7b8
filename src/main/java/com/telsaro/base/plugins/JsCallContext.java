/*
 * Holds one JavaScript call's method name, call id and whether the page wants a callback. It also
 * keeps a creation time, from which getLifeTime gives the elapsed milliseconds, and a resolved
 * flag that starts false and is set only by resolve.
 */
package com.telsaro.base.plugins;

public class JsCallContext {
    private final String method;
    private final Boolean withCallback;
    private final long callId;
    private final long createTime;
    private Boolean resolved;

    public JsCallContext(String method, Boolean withCallback, long callId) {
        this.method = method;
        this.withCallback = withCallback;
        this.callId = callId;
        this.createTime = System.currentTimeMillis();
        this.resolved = false;
    }

    public String getMethod() {
        return method;
    }

    public long getCallId() {
        return callId;
    }

    public long getLifeTime() {
        return System.currentTimeMillis() - createTime;
    }

    public Boolean needsCallback() {
        return withCallback;
    }

    public Boolean isResolved() { return resolved; }

    public void resolve() { resolved = true; }
}
