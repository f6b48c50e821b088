/*
 * Base thread for service work: subclasses read url and use httpClient in run, while the requester
 * tag and the cancelled flag let other threads label and stop an operation. The flag is volatile,
 * so a running thread sees a cancel made from another thread without locking.
 */
package com.lorsavia.android.EasyEats.service.operations;

import com.lorsavia.android.EasyEats.service.LorsaviaService;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A unit of work that LorsaviaService runs on its own thread. The service hands it the shared
 * http client before starting it, and it frees its slot in the service when it ends.
 */
public abstract class ServiceOperation extends Thread {

    protected String url;
    protected LorsaviaService service;
    protected DefaultHttpClient httpClient;
    private String requester;
    private volatile boolean cancelled = false;

    protected ServiceOperation(LorsaviaService aService) {
        service = aService;
    }

    public String getUrl() {
        return url;
    }

    public void setRequester(String aRequester) {
        requester = aRequester;
    }

    public Object getRequester() {
        return requester;
    }

    public void setHttpClient(DefaultHttpClient aClient) {
        httpClient = aClient;
    }

    /**
     * Marks the operation cancelled. Returns true when it had not started yet, so it never will;
     * a running one only sees the flag.
     */
    public boolean cancel() {
        cancelled = true;
        // Thread.State.NEW means start has not been called. For example, cancel before start
        // returns true, while cancel during run returns false and the running code has to poll
        // isCancelled.
        return getState() == State.NEW;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
