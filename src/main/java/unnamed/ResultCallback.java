package unnamed;

/** Receives the result of an asynchronous lookup. */
public interface ResultCallback<T> {
    /**
     * Typed counterpart of ResponseCallback, carrying a T instead of text.
     */
    void onResult(boolean success, T result);
}
