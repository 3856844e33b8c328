/*
 * Stand-in for the common library's result callback (io.agora.core.common, not served here).
 * Declared in Java on purpose: the project overrides these methods both with nullable and with
 * non-null parameters (e.g. onFailure(error: AgoraRteError?) next to onFailure(error:
 * AgoraRteError)), which only Java's platform types accept.
 */
package io.agora.core.common.obs;

import io.agora.core.common.error.AgoraRteError;

public interface AgoraCallback<T> {
    void onSuccess(T res);

    void onFailure(AgoraRteError error);
}
