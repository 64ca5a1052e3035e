package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

/**
 * The request being answered on the current thread.
 */
public class RequestAccessor {

    /**
     * Each thread sees only the value it set itself; other threads get null until they set one.
     */
    private final ThreadLocal<Request> threadRequest = new ThreadLocal<>();

    public Request getThreadRequest() {
        return threadRequest.get();
    }

    public void setThreadRequest(Request request) {
        threadRequest.set(request);
    }
}
