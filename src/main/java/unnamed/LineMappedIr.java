package unnamed;

/** Instructions that know the source line they come from. */
public interface LineMappedIr extends NodeIr {

  /** The 1-based line of the instruction in the original file, -1 when unknown. */
  int getLineNumber(int instructionIndex);
}
