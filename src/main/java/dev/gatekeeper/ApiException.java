/*
 * An unchecked exception that carries an HTTP status code, a short code token and a message. The
 * status and code are fixed at construction. A retry delay in seconds and an allow string can be
 * attached afterwards through chainable setters. Static factories build the common 400, 404 and
 * 409 cases.
 */
package dev.gatekeeper;

/**
 * An HTTP-mapped failure. {@code code} is a machine-readable token; the message
 * is human-readable.
 */
public final class ApiException extends RuntimeException {
    public final int status;
    public final String code;
    /**
     * Stays 0 unless withRetry sets it; allow below likewise stays null unless withAllow sets it.
     */
    public long retryAfter;
    public String allow;

    public ApiException(int status, String code, String message) {
        // The null cause, disabled suppression and non-writable stack trace mean no stack trace is
        // captured for these exceptions.
        super(message, null, false, false);
        this.status = status;
        this.code = code;
    }

    /**
     * Both setters mutate this instance and return it, so a call can be chained onto a factory,
     * for example badRequest(...).withRetry(30).
     */
    public ApiException withRetry(long seconds) { this.retryAfter = seconds; return this; }
    public ApiException withAllow(String allow) { this.allow = allow; return this; }

    public static ApiException badRequest(String code, String msg) { return new ApiException(400, code, msg); }
    public static ApiException notFound(String msg) { return new ApiException(404, "not_found", msg); }
    public static ApiException conflict(String code, String msg) { return new ApiException(409, code, msg); }
}
