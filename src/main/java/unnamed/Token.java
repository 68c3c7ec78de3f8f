package unnamed;

/**
 * Marker of token values.
 */
interface Token {
}
