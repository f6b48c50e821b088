/*
 * Base for tests that need a running service: before each test it binds one through a connector
 * from a fresh activity and waits for the connection callback, and after each test it lets pending
 * work settle. A test then calls run with an operation number and a factory that builds the
 * operation around a fresh Answer. run executes that operation, polls until the parser answers,
 * checks the reported number and hands back the parsed result.
 */
package com.lorsavia.android.EasyEats.service;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.android.EasyEats.TestSupport;
import com.lorsavia.android.EasyEats.service.json.JsonServiceOperation;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * LorsaviaService bound through ServiceConnector on this test's own new phone id, and a way to
 * run an operation and take its one answer.
 */
public abstract class BoundService {

    @After
    public void settle() throws Exception {
        TestSupport.settle();
    }

    /** Records the answer an operation's parser gives. */
    public static class Answer implements ServiceCallback {
        /**
         * Written on the callback's thread and polled by waitFor on the test thread, hence
         * volatile; stays null when the operation fails.
         */
        public volatile WSBase result;
        /**
         * -1 means nothing has answered yet; onConnected sets 0, and the parser sets the operation
         * number.
         */
        public volatile int id = -1;

        public void onConnected() {
            id = 0;
        }

        public void onDisconnected() {
        }

        public void onSuccess(WSBase aResult, int aId) {
            result = aResult;
            id = aId;
        }

        public void onFailure(WSBase aResult, int aId) {
            // Only the number is recorded, so result stays null and run returns null.
            id = aId;
        }
    }

    protected LorsaviaApplication app;
    protected Activity activity;
    protected LorsaviaService service;

    @Before
    public void bind() throws Exception {
        TestSupport.bindService();
        app = LorsaviaApplication.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Answer connected = new Answer();
        ServiceConnector connector = new ServiceConnector(activity, connected);
        connector.bind();
        // onConnected is the only place that sets 0 on this Answer, so getService is read only
        // after the connection has come.
        TestSupport.waitFor("the bound service", () -> connected.id == 0);
        service = connector.getService();
    }

    /** Runs the operation made for a new Answer: its result on success, null on failure. */
    @SuppressWarnings("unchecked")
    protected <T extends WSBase> T run(int id, Function<Answer, JsonServiceOperation> make) throws Exception {
        Answer answer = new Answer();
        // The test instance is the requester the service files this operation under.
        service.execute(make.apply(answer), this);
        // Success and failure both set id, so the wait ends either way; the assert then checks
        // that the expected parser answered, for example number 4 for pages.
        TestSupport.waitFor("operation " + id, () -> answer.id >= 0);
        assertEquals(id, answer.id);
        // The cast is unchecked, so a wrong expected type only fails as a ClassCastException where
        // the caller assigns the result.
        return (T) answer.result;
    }

    protected static DocumentDetails document(String url) {
        DocumentDetails details = new DocumentDetails();
        details.setUrl(url);
        return details;
    }
}
