/*
 * Maps each invocation to the set of types it may call, adding each type once per invocation;
 * getTargets unions all those sets, and getCallsites collects the invocations whose sets contain a
 * given type.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import unnamed.CollectionUtils;

public class CallSites {
    private Map<ARInvocation, Set<ARType>> callsites = new HashMap<>();

    public void add(ARInvocation invocation, ARType type) {
        // Creates the set only on the first add for an invocation, so later adds accumulate in it.
        this.callsites.putIfAbsent(invocation, new HashSet<>());
        this.callsites.get(invocation).add(type);
    }

    public Set<ARType> getTargets() {
        return this.callsites.values().stream()
                .reduce(new HashSet<>(), CollectionUtils::union);
    }

    public Set<ARInvocation> getCallsites(ARType type) {
        Set<ARInvocation> invocations = new HashSet<>();
        this.callsites.forEach((invocation, targets) -> {
            if (targets.contains(type))
                invocations.add(invocation);
        });
        return invocations;
    }
}
