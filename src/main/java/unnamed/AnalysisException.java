/*
 * Declares a final checked exception that carries only a message, with no cause.
 */
package unnamed;

public final class AnalysisException extends Exception {

    public AnalysisException(String message) {
        super(message);
    }
}
