package unnamed;

/** A value attached to a call-graph node, such as its source position. */
public interface CgNodeValue {
}
