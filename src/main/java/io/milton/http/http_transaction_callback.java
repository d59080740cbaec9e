/*
 * Receives one call per request milton has answered, with its method, encoded path, status and
 * content length.
 */
package io.milton.http;

// told of every request that milton has answered; the service hangs it on HttpManager's ResponseEvent
public interface http_transaction_callback {
    void on_http_transaction_completed(String method, String http_encoded_path, String status, long content_len);
}
