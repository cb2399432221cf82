/*
 * Outcome of one HTTP post: body, status code, or the raised exception.
 */
package com.dralato.sdk.internal;

class LowLevelResult {
    public String resultString;
    public Exception resultException;
    public int resultResponseCode;
}
