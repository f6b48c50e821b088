/*
 * A JSON-bound answer that lists the issues on offer together with the subscriber id linked to
 * this phone.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The issues on offer and the subscriber linked to this phone (null when none).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionMetadata extends WSBase {
    /**
     * Null when no subscriber is linked to this phone.
     */
    private String subscriberId;
    /**
     * Null when the JSON has no documents.
     */
    private List<DocumentDetails> documents;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public List<DocumentDetails> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentDetails> documents) {
        this.documents = documents;
    }
}
