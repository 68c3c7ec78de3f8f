/*
 * Holds one argument binding: the owning type, a variable name and the types that name may resolve
 * to.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class TypeBinding {
	public final ARType type;
	public final String name;
	public final Set<ARType> targets;
	
	public TypeBinding(ARType type, String name, Set<ARType> targets) {
		this.type = type;
		this.name = name;
		this.targets = targets;
	}
}
