/*
 * Treats the signed-in state of the application as the only access rule.
 */
package com.lorsavia.android.EasyEats.auth;

import com.lorsavia.android.EasyEats.LorsaviaApplication;
import com.lorsavia.webreader.view.data.DocumentDetails;

/**
 * Decides whether protected content may be shown.
 */
public class AuthHelper {

    /**
     * True when a subscriber is signed in; every document is open to a subscriber, so the document
     * itself is not looked at.
     */
    public static boolean isAuthorized(DocumentDetails details) {
        String subscriberId = LorsaviaApplication.getInstance().getSubscriberId();
        // A null or empty id both mean no subscriber is signed in.
        return subscriberId != null && subscriberId.length() != 0;
    }
}
