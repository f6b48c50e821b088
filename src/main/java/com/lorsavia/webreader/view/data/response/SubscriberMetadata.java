/*
 * Two strings bound by Jackson from a subscriber answer, with unknown fields ignored; nothing here
 * ties emailAddress to subscriberId, so either may be null on its own.
 */
package com.lorsavia.webreader.view.data.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The subscriber linked to this phone; subscriberId is null when the phone is not linked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriberMetadata extends WSBase {
    private String subscriberId;
    private String emailAddress;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
