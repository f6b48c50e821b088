/*
 * Jackson binds the answer's messages array into a list of strings, skipping unknown fields; the
 * list stays null when the answer has no messages key.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Messages for this app type and phone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageMetadata extends WSBase {
    private List<String> messages;

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
