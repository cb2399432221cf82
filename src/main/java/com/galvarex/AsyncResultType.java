/*
 * Generic callback that receives a single result of type T.
 */
package com.galvarex;

public interface AsyncResultType<T>
{
    void OnResult(T result);
}
