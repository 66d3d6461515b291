package unnamed;

/** Receives the answer of an asynchronous request: whether it got through, and the response text. */
public interface ResponseCallback {
    /**
     * The response may be null, as clearToken passes on success.
     */
    void onResponse(boolean success, String response);
}
