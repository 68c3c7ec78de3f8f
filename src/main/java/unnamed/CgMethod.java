package unnamed;

/** The function behind a call-graph node: its identity and its position in the source. */
public interface CgMethod {

  /** The key that call sites naming this function carry as their target. */
  CgTargetKey getReference();

  /** The source file of the function; null for the synthetic root. The index is not used. */
  CgNodeValue getSourceModule(int index);

  /** The source file and line range of the function; null for the synthetic root. */
  ModuleSource getSourcePosition();
}
