package com.lorsavia.webreader.view.data.response;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Common supertype of every answer of the content web service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WSBase {
}
