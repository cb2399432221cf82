/*
 * Callback that receives a single boolean result.
 */
package com.galvarex;

public interface AsyncResult
{
    void OnResult(boolean result);
}
