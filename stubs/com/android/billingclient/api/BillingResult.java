// Stand-in for Google Play Billing (com.android.billingclient.api), not the real library.
package com.android.billingclient.api;

/** Stand-in for Google Play Billing's BillingResult: a response code and a debug message. */
public final class BillingResult {
    private final int m_responseCode;
    private final String m_debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        m_responseCode = responseCode;
        m_debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return m_responseCode;
    }

    public String getDebugMessage() {
        return m_debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + m_responseCode + ", Debug Message: " + m_debugMessage;
    }
}
