/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.fstru;

/**
 * Raised when an ASN.1 value cannot be encoded or decoded.
 */
public class FStruException extends Exception {
    private static final long serialVersionUID = 4172650924309542387L;

    /**
     * @param message what went wrong
     */
    public FStruException(String message) {
        super(message);
    }

    /**
     * @param cause the underlying error
     */
    public FStruException(Throwable cause) {
        super(cause);
    }
}
