package unnamed;

/**
 * Context of rendering a node as source; holds nothing yet.
 */
public class CodeContext {
}
