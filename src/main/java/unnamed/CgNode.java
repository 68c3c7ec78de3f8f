package unnamed;

import java.util.Iterator;

/**
 * A function-level node of a {@link CallGraph}: a module top level, a function or method, or the
 * synthetic root. Its name ({@code toString()}) identifies it in traces and DOT files.
 */
public interface CgNode {

  /** The call sites of this node, in source order. */
  Iterator<CgEdge> callSites();

  /** The function this node stands for. */
  CgMethod getMethod();

  /** Maps the call sites to instructions and lines. */
  NodeIr getIr();
}
