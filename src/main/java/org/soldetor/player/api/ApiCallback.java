/*
 * Asynchronous request outcome: a typed result, or an error message.
 */
package org.soldetor.player.api;

public interface ApiCallback<T> {
    void onSuccess(T result);

    void onError(String message);
}
