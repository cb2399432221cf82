package com.dralato.sdk.json;

/**
 * Unchecked, so callers catch it only where bad text is expected.
 */
public class JSONException extends RuntimeException {
    public JSONException(Throwable cause) {
        // The cause's message is kept, so a parse error reads the same as from org.json.
        super(cause.getMessage(), cause);
    }
}
