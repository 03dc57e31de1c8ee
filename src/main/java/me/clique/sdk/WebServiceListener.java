/*
 * Callback for a web request: one method gets the typed result, the other the exception.
 */
package me.clique.sdk;

public interface WebServiceListener<T> {
    void onResponse(T response);
    void onError(Exception e);
}
