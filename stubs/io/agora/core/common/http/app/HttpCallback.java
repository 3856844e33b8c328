/*
 * Stand-in for the common library's HTTP result callback (io.agora.core.common, not served here),
 * called by BaseRequestManager.exc. Declared in Java on purpose: the project overrides
 * onSuccess both as onSuccess(result: T) and as onSuccess(result: X?), which only Java's platform
 * types accept.
 */
package io.agora.core.common.http.app;

public abstract class HttpCallback<T> {
    /** The reply envelope arrived with code 0. */
    public abstract void onSuccess(T result);

    /**
     * The request failed: httpCode is the HTTP status (-1 without a reply), code the envelope's
     * code (-1 when there is none) and message its text or the failure's.
     */
    public abstract void onError(int httpCode, int code, String message);

    /** Called after onSuccess or onError. */
    public void onComplete() {
    }
}
