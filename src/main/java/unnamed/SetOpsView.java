package unnamed;

import java.util.AbstractSet;

/** An unmodifiable live view over other sets. */
public abstract class SetOpsView<E> extends AbstractSet<E> {
}
