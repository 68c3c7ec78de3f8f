package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;

/**
 * Handles the binding of arguments from a {@link MethodInvocation}
 * to a {@link ARMethod}'s parameters.
 *
 * The {@link #bindArguments(ARMethod, MethodInvocation, List)} routine
 * is the main entry point.
 *
 */
public final class ArgumentBinder {

    private final ARType owner;

    /**
     * The owner's scope always holds "items" after construction, so the bindings made by
     * itemsBinding name a member the owner declares.
     */
    ArgumentBinder(ARType owner) {
        this.owner = owner;
        if (!this.owner.getScope().contains("items"))
            this.owner.addNameToScope("items");
    }

    /**
     * Returns a list of {@link TypeBinding}s that represent the data flows generated
     * from the {@link ARMethod} and {@link MethodInvocation} combination.
     *
     * @param method     the {@link ARMethod}
     * @param invocation the {@link MethodInvocation}
     * @param values     the values assigned to each argument of the method call
     * @return a list of bindings
     */
    public final List<TypeBinding> bindArguments(ARMethod method, MethodInvocation invocation, List<Set<ARType>> values) {
        // if there is an unpack argument in this method call, we unpack the
        // argument into all parameters of the method, and the vararg/kwargs, if
        // they exist as appropriate.
        if (hasUnpackArgument(invocation)) {
            // With an unpacked argument the positions of the values are unknown, so every
            // parameter receives the union of all argument values.
            final Set<ARType> combined = values
                    .stream()
                    .reduce(CollectionUtils.emptySet(), CollectionUtils::union);

            final List<TypeBinding> mappings = method
                    .getParameters()
                    .stream()
                    .map(s -> new TypeBinding(method, s, combined))
                    .collect(Collectors.toList());

            // The same combined values are handed to both varargs and kwargs, since any of them
            // may land there after unpacking.
            List<Set<ARType>> sets = TypeResolver.toList(combined);

            mappings.addAll(bindVarargs(sets, method, invocation));
            mappings.addAll(bindKwargs(sets, method, invocation));

            return mappings;
        }

        // the actual parameters which are bound to named and normal method parameters
        // i.e. the non vararg and kwargs
        final int nParamCount = Math.min(values.size() - invocation.getNamedParameters().size(), method.getParameters().size());

        final List<Set<ARType>> positionalArgs = values.subList(0, nParamCount);
        // Values past the declared parameters and before the named ones spill into varargs; this
        // range is empty when no extra positional values were passed.
        final List<Set<ARType>> varargsArgs = values.subList(nParamCount, values.size() - invocation.getNamedParameters().size());
        // Named-parameter values are expected last in values, in the same order as
        // getNamedParameters.
        final List<Set<ARType>> kwargsArgs = values.subList(values.size() - invocation.getNamedParameters().size(), values.size());

        final List<TypeBinding> mappings = new ArrayList<>();
        for (int i = 0; i < positionalArgs.size(); i++) {
            final Set<ARType> arg = positionalArgs.get(i);
        	final TypeBinding param = new TypeBinding(method, method.getParameters().get(i), arg);
            mappings.add(param);

        }

        mappings.addAll(bindVarargs(varargsArgs, method, invocation));
        mappings.addAll(bindKwargs(kwargsArgs, method, invocation));
        return mappings;
    }

    private static boolean hasUnpackArgument(MethodInvocation invocation) {
        return invocation.getArguments().stream().anyMatch(node -> node instanceof UnpackArgument);
    }

    /**
     * Returns the list of {@link TypeBinding}s that represent the data flow
     * generated between the args in {@code vararg} and the method's varargs.
     *
     * @param varargs    the values assigned to the method call's varargs
     * @param method     the method being called
     * @param invocation the method call node
     * @return a list of bindings
     */
    private List<TypeBinding> bindVarargs(
            List<Set<ARType>> varargs, ARMethod method, MethodInvocation invocation) {
        final List<TypeBinding> varargMappings = new LinkedList<>();

        // first we have to check for whether the method has varargs defined
        if (NullChecks.isNull(method.getVarargs()) || varargs.isEmpty()) {
            return varargMappings;
        }

        // The id depends only on the invocation position, so repeated evaluation of the same call
        // reuses the same varargs collection type.
        TypeWithId id = new TypeWithId(owner, Objects.hash(invocation.getPosition().hashCode(),"varargs"));
        //connect each vararg to the varargs type

        final TypeBinding vararg = new TypeBinding(method, method.getVarargs(), Collections.singleton(id));
        varargMappings.add(vararg);

        for (Set<ARType> arg : varargs) {
            // bind the type of this vararg to the varargs's items
            final TypeBinding itemsMapping = itemsBinding(id, arg);
            varargMappings.add(itemsMapping);
        }

        // return mappings as list
        return varargMappings;
    }

    /**
     * Returns the list of {@link TypeBinding}s that represent the data flow
     * generated between the args in {@code kwargs} and the method's kwargs.
     *
     * @param kwargs     the values assigned to the method call's kwargs
     * @param method     the method being called
     * @param invocation the method call node
     * @return a list of bindings
     */
    private List<TypeBinding> bindKwargs(List<Set<ARType>> kwargs, ARMethod method, MethodInvocation invocation) {
        final List<TypeBinding> kwargsMapping = new LinkedList<>();
        final List<String> namedParameters = invocation.getNamedParameters();

        // the id for the kwargs type is generated from the invocation position
        TypeWithId id = new TypeWithId(owner, Objects.hash(invocation.getPosition().hashCode(),"kwargs"));


        // to determine if the values of the vararg expand into the kwargs,
        // or do we only add named parameters to the kwargs?
        if (needsKwargs(method, invocation)) {
            TypeBinding mapping = new TypeBinding(method, method.getKwargs(), Collections.singleton(id));
            kwargsMapping.add(mapping);

            if (hasUnpackArgument(invocation)) {
                kwargs.forEach(value -> kwargsMapping.add(itemsBinding(id, value)));
            }
        }

        for (int i = 0; i < namedParameters.size() && i < kwargs.size(); i++) {
            final String paramName = namedParameters.get(i);
            // kwargs is indexed in step with namedParameters; after an unpacked argument it holds
            // only the one combined entry, which all parameters already received.
            final Set<ARType> value = kwargs.get(i);

            if (hasParameter(method, paramName)) {
                // normal named parameter
                final TypeBinding binding = new TypeBinding(method, paramName, value);
                kwargsMapping.add(binding);
            } else if (hasKwargs(method)) {
                // named parameter is in kwargs
                final TypeBinding binding = itemsBinding(id, value);
                kwargsMapping.add(binding);
            }
        }
        return kwargsMapping;
    }

    private static TypeBinding itemsBinding(ARType type, Set<ARType> targets) {
        return new TypeBinding(type, "items", targets);
    }

    private static boolean hasParameter(ARMethod method, String name) {
        return method.getParameters().contains(name);
    }

    private static boolean needsKwargs(ARMethod method, MethodInvocation invocation){
        // True only when the method declares kwargs and either a named argument is unmatched or an
        // argument is unpacked.
        return (hasKwargs(method) && (!method.getParameters().containsAll(invocation.getNamedParameters()) || hasUnpackArgument(invocation)));
    }

    private static  boolean hasKwargs(ARMethod method) {
        return !NullChecks.isNull(method.getKwargs());
    }
}
