/*
 * Bound service that runs network operations, sharing one static HTTP client and limiting how many
 * run at once. Plain ServiceOperation requests and JsonServiceOperation operations each have a
 * running list, a FIFO waiting queue and a lock. execute starts an operation when fewer than
 * maxRequests of its kind are running and queues it otherwise, while executeFirst puts it at the
 * queue head. A slot is freed through cancelRequest or cancelOperation, which drop the operation
 * from the running list and start the next waiter; JsonServiceOperation.run calls cancelOperation
 * on itself when it ends. Each operation is tagged with its requester so callers can cancel in
 * bulk.
 */
package com.lorsavia.android.EasyEats.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.android.EasyEats.service.tasks.ReplicaDownloader;
import com.lorsavia.android.EasyEats.service.operations.ServiceOperation;

import java.util.LinkedList;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class LorsaviaService extends Service {

    private static final String tag = "LorsaviaService";
    private static final int maxConnections = 2;
    /**
     * Cap applied separately to the request list and the operation list, so up to two plain
     * requests and two JSON operations can run at once.
     */
    private static final int maxRequests = 2;

    // Thread safe http client
    private static DefaultHttpClient httpClient = createHttpClient();

    /**
     * Guards runningRequests and queuedRequests; operationLock does the same for the two JSON
     * lists, so the two kinds never block each other.
     */
    private final Object requestLock = new Object();
    private final Object operationLock = new Object();
    private final IBinder binder = new LocalBinder();

    /**
     * Created in onCreate, so every execute and cancel call must come after the service is
     * created.
     */
    private LinkedList<ServiceOperation> runningRequests;
    private LinkedList<ServiceOperation> queuedRequests;

    private LinkedList<JsonServiceOperation> runningOperations;
    private LinkedList<JsonServiceOperation> queuedOperations;

    /**
     * Instantiates a new httpclient
     * @return a DefaultHttpClient
     */
    public static DefaultHttpClient createHttpClient() {
        // The thread-safe connection manager lets this single client be shared by operations
        // running on their own threads.
        BasicHttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A read may wait 60 seconds for data, but a connection attempt gives up after 3 seconds.
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpConnectionParams.setConnectionTimeout(params, 3000);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
        
        // Device specific socket buffer size
        if (Build.MODEL.equalsIgnoreCase("ARD6400L") && Build.PRODUCT.equalsIgnoreCase("htc_mecha")) {
            // Only when both model and product match is the buffer set to 8192 bytes; every other
            // device keeps the library default.
            HttpConnectionParams.setSocketBufferSize(params, 8192);
        }

        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new DefaultHttpClient(cm, params);
    }

    /**
     * Reset the static httpclient instance.
     */
    public static void resetHttpClient() {
        // Operations started after this get the new client; running ones keep the client handed to
        // them in startRequest or startOperation.
        httpClient = createHttpClient();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningRequests = new LinkedList<ServiceOperation>();
        runningOperations = new LinkedList<JsonServiceOperation>();
        queuedRequests = new LinkedList<ServiceOperation>();
        queuedOperations = new LinkedList<JsonServiceOperation>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, which returns this service instance.
        return this.binder;
    }

    /* (non-Javadoc)
      * @see android.app.Service#onStart(android.content.Intent, int)
      */
    @Override
    public void onStart(Intent aIntent, int startId) {
        super.onStart(aIntent, startId);
    }

    /**
     * Execute an operation on the service
     * @param operation  a service operation
     */
    public void execute(ServiceOperation operation, Object requester) {
        // With assertions off, a null requester fails at requester.toString() instead.
        assert(requester != null) : "Service requester should not be null";

        // JSON operations go to their own overload, so they use operationLock and count against
        // the operation list rather than the request list.
        if (operation instanceof JsonServiceOperation) {
            execute((JsonServiceOperation)operation, requester);
            return;
        }

        // Only the string form is kept; cancelByRequester later matches operations by equals on
        // this string.
        operation.setRequester(requester.toString());

        synchronized (this.requestLock) {
            // With maxRequests at 2, the first two calls start at once and a third waits in
            // queuedRequests until cancelRequest frees a slot.
            if (runningRequests.size() < maxRequests) {
                startRequest(operation);
            } else {
                queuedRequests.add(operation);
            }
        }
    }
    
    /**
     * Inserts an operation at the head of the operation queue.
     * 
     * @param operation the operation to execute
     * @param requester the object requesting execution of this operation
     */
    public void executeFirst(ServiceOperation operation, Object requester) {
        assert(requester != null) : "Service requester should not be null";

        if (operation instanceof JsonServiceOperation) {
            executeFirst((JsonServiceOperation)operation, requester);
            return;
        }

        operation.setRequester(requester.toString());

        synchronized (this.requestLock) {
            if (runningRequests.size() < maxRequests) {
                startRequest(operation);
            } else {
                // Both branches leave an empty queue holding just this operation, so either way it
                // is the next to start.
                if (queuedRequests.size() > 0) {
                    queuedRequests.add(0, operation);
                } else {
                    queuedRequests.add(operation);
                }
            }
        }
    }

    /**
     * Execute an operation on the service
     * @param operation  a service operation
     */
    public void execute(JsonServiceOperation operation, Object requester) {
        assert(requester != null) : "Service requester should not be null";
        operation.setRequester(requester.toString());

        synchronized (this.operationLock) {
            if (runningOperations.size() < maxRequests) {
                startOperation(operation);
            } else {
                queuedOperations.add(operation);
            }
        }
    }
    
    /**
     * Inserts an operation at the head of the operation queue.
     * 
     * @param operation the operation to execute
     * @param requester the object requesting execution of this operation
     */
    public void executeFirst(JsonServiceOperation operation, Object requester) {
        assert(requester != null) : "Service requester should not be null";
        operation.setRequester(requester.toString());

        synchronized (this.operationLock) {
            // Same rule as executeFirst for requests, applied to the JSON lists under
            // operationLock.
            if (runningOperations.size() < maxRequests) {
                startOperation(operation);
            } else {
                if (queuedOperations.size() > 0) {
                    queuedOperations.add(0, operation);
                } else {
                    queuedOperations.add(operation);
                }
            }
        }
    }

    /**
     * Every caller already holds requestLock; the entry is added before start so cancelRequest can
     * find and remove it when the operation finishes.
     */
    private void startRequest(ServiceOperation op) {
        runningRequests.add(op);
        op.setHttpClient(httpClient);
        op.start();
    }

    private void startOperation(JsonServiceOperation op) {
        // Its callers already hold operationLock, and taking it again is allowed because Java
        // monitors are reentrant.
        synchronized (operationLock) {
            runningOperations.add(op);
            op.setHttpClient(httpClient);
            op.start();
        }
    }

    /**
     * Removal is by equals; if the operation is not running, for example still queued, the lists
     * are unchanged apart from the next queued operation being started when a slot is free.
     */
    public void cancelRequest(ServiceOperation operation) {
        if (operation instanceof JsonServiceOperation) {
            cancelOperation((JsonServiceOperation)operation);
            return;
        }

        synchronized (requestLock) {
            runningRequests.remove(operation);
            startNextRequest();
        }
    }

    public void cancelOperation(JsonServiceOperation operation) {
        synchronized (operationLock) {
            runningOperations.remove(operation);
            startNextOperation();
        }
    }

    private void startNextRequest() {
        // Starts at most one waiter per call, in FIFO order, so each freed slot pulls in one
        // queued operation when there is one.
        if (queuedRequests.size() > 0 && runningRequests.size() < maxRequests) {
            ServiceOperation d = queuedRequests.removeFirst();
            startRequest(d);
        }
    }
    
    private void startNextOperation() {
        if (queuedOperations.size() > 0 && runningOperations.size() < maxRequests) {
            JsonServiceOperation o = queuedOperations.removeFirst();
            startOperation(o);
        }
    }

    /**
     * Matches operations whose stored requester string equals requester.toString(); ones with no
     * requester are skipped.
     */
    public void cancelByRequester(Object requester) {
        String sRequester = requester.toString();
       
        synchronized (requestLock) {
            try {
                LinkedList<ServiceOperation> ops = new LinkedList<ServiceOperation>();
                
                for (ServiceOperation op : queuedRequests) {
                    Object r = op.getRequester();
                    if (r == null) {
                        continue;
                    }

                    if (r.equals(sRequester)) {
                        // A queued match leaves the queue only when cancel() reports true; the
                        // removals are collected and applied after the loop, since removing inside
                        // a for-each would throw ConcurrentModificationException.
                        boolean removed = op.cancel();
                        if (removed) {
                            ops.add(op);
                        }
                    }
                }
                
                queuedRequests.removeAll(ops);
                ops = new LinkedList<ServiceOperation>();
                
                for (ServiceOperation op : runningRequests) {
                    Object r = op.getRequester();
                    if (r == null) {
                        continue;
                    }

                    if (r.equals(sRequester)) {
                        // Running matches are only told to cancel and stay in runningRequests
                        // until they are removed through cancelRequest.
                        op.cancel();
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // Runs even if the request pass threw, because that pass swallows its exceptions; the JSON
        // lists get the same two-step treatment.
        synchronized (operationLock) {
            try {
                LinkedList<JsonServiceOperation> ops = new LinkedList<JsonServiceOperation>();
                
                for (JsonServiceOperation op : queuedOperations) {
                    Object r = op.getRequester();
                    if (r == null) {
                        continue;
                    }

                    if (r.equals(sRequester)) {
                        boolean removed = op.cancel();
                        if (removed) {
                            ops.add(op);
                        }
                    }
                }
                
                queuedOperations.removeAll(ops);
                ops = new LinkedList<JsonServiceOperation>();
                
                for (JsonServiceOperation op : runningOperations) {
                    Object r = op.getRequester();
                    if (r == null) {
                        continue;
                    }

                    if (r.equals(sRequester)) {
                        op.cancel();
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Cancels only ReplicaDownloader requests whose url matches and that report isCancelable; JSON
     * operations are not searched.
     */
    public void cancelByUrl(String url) {

        synchronized (requestLock) {
            try {
                LinkedList<ServiceOperation> ops = new LinkedList<ServiceOperation>();
                
                for (ServiceOperation op : queuedRequests) {
                    if (op instanceof ReplicaDownloader) {
                        if (op.getUrl().equals(url) && ((ReplicaDownloader)op).isCancelable()) {
                            boolean removed = op.cancel();
                            if (removed) {
                                ops.add(op);
                            }
                        }
                    }
                }
                
                queuedRequests.removeAll(ops);
                ops = new LinkedList<ServiceOperation>();
                
                for (ServiceOperation op : runningRequests) {
                    if (op instanceof ReplicaDownloader) {
                        if (op.getUrl().equals(url) && ((ReplicaDownloader)op).isCancelable()) {
                            op.cancel();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getService hands back the enclosing service, which BindingConnection reads after casting the
     * binder it receives.
     */
    public class LocalBinder extends Binder {
        public LorsaviaService getService() {
            return LorsaviaService.this;
        }
    }
}
