package unnamed;

import java.util.Collection;

/** A call-graph node that knows which nodes each of its call sites may invoke. */
public interface TargetResolvingNode extends CgNode {

  /** The nodes the call site may call; empty when it is unresolved. */
  Collection<CgNode> getPossibleTargets(CgEdge site);
}
