package lorlerix.analysis.call.graph.ast.reachability;

/**
 * What a source-element search looks for.
 */
public enum Type
{
	/** The functions that contain a line. */
	LINE,
	/** The functions with a name. */
	METHOD,
	/** The functions with a body text. */
	DATA
}
