package unnamed;

/**
 * A marker {@link Token}.
 *
 */
final class Sentinel implements Token {
    /**
     * Instances are made only through the tagged constructor.
     */
    private Sentinel() {}

    /**
     * The tag value is not used.
     */
    Sentinel(byte tag) {
        this();
    }
}
