package lorlerix.analysis.server;

/**
 * Common base of the providers that deliver one kind of data to the analysis: from the server, or
 * built locally.
 *
 * @param <T> the kind of data provided
 */
public abstract class ServerSender<T> {

	/**
	 * Protected, so providers come into being only through subclasses; the base holds no state.
	 */
	protected ServerSender() {
	}
}
