package unnamed;

/** The instructions of a call-graph node that realise its call sites. */
public interface NodeIr {

  /** The instructions realising the call site; the first one is the call. */
  CallInstruction[] getCalls(CgEdge site);

  /** A call instruction, identified by its index within the node. */
  record CallInstruction(int instructionIndex) {
  }
}
