package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.ImportAllReceiver;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.TypeWithId;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * A visitor that returns the transitions performed by each node
 *
 */
final class DataFlowVisitor extends ARVisitor {

    /**
     * Constructs an Intra-file analysis visitor, with a set of files for resolving unknown names.
     *
     * @param files            the files used to resolve unknown names
     * @param callChecker      checks whether lazy files are reached by a call
     * @param targetName       the name of the call whose result is the enclosing class's superclasses
     */
    public DataFlowVisitor(Set<ARFile> files, CallChecker callChecker, String targetName) {
        this.files = files;
        this.checker = callChecker;
        this.targetName = targetName;
    }

    @Override
    public final Object visit(AbstractRepresentationNode node, Object param) {
        // Node kinds without a dedicated visit contribute no state change.
        return noOp;
    }

    @Override
    public final Object visit(UnpackArgument node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            // get the types in the wscollection
            final Set<ARType> itemValues = new HashSet<>();
            // Only incoming TypeWithId values named "WSCollection" contribute their items; other
            // incoming types are ignored.
            for(InDataPort inDataPort : node.getInDataPorts()){
                for(ARType type : inDataPort.getConnection().getData()){
                    if(type instanceof TypeWithId){
                        TypeWithId wsCollection = (TypeWithId) type;
                        if(wsCollection.getName().equals("WSCollection"))
                            itemValues.addAll(state.getMapping(wsCollection, "items"));
                    }
                }
            }
            // the result of unpacking a collection is a set of the type's items
            node.setOutDataPortsValues(itemValues);
        };
    }

    @Override
    public final Object visit(ImportAllReceiver node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            assert node.getInDataPorts().size() == 1;
            final Set<ARType> importedFiles = node.getInDataPorts().get(0).getConnection().getData();
            assert importedFiles.size() <= 1;

            // An import whose source resolved to nothing adds no names.
            if(importedFiles.size() == 0) return;

            final ARType type = importedFiles.iterator().next();
            assert type instanceof ARFile;
            final ARFile importedFile = (ARFile) type;

            final ARFile currentFile = node.getARFile();
            currentFile.expandAccessibleTypes(importedFile);

            // Every name the imported file maps is copied into the current file's mappings.
            state.getMappings(type)
                    .forEach(entry -> state.addMapping(currentFile, entry.name, entry.types));
        };
    }

    @Override
    public final Object visit(ReturnFile node, Object parameter) {
        return (Consumer<TypeAnalysisState>) state -> {
            final ARFile parent = (ARFile) node.getParent();
            // Each output name of the file maps to the file itself.
            parent.getOutData().forEach(vn ->
                    state.addMapping(parent, vn.getName(), Collections.singleton(parent)));
        };
    }

    @Override
    public final Object visit(MemberExpression node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            final Set<ARType> objects = node.getInDataPorts().stream()
                    .map(inDataPort -> inDataPort.getConnection().getData())
                    .reduce(CollectionUtils.emptySet(), CollectionUtils::union);

            final String member = node.getMember();

            final Set<ARType> mappings = new HashSet<>();
            for (ARType possibleObject : objects) {

                // If the object is a LazyARFile that hasn't been loaded yet, the name can't be
                // resolved from it, so the file itself is kept as a value
                if (possibleObject instanceof LazyARFile && !((LazyARFile) possibleObject).ready()) {
                    mappings.add(possibleObject);
                    continue;
                }

                Set<ARType> foundMappings = state.resolveMapping(possibleObject, member);

                // When the state holds no mapping for the member, the object's statically
                // accessible types are used.
                if (foundMappings.isEmpty()) {
                    foundMappings.addAll(possibleObject.getAccessibleTypes(member));
                }
                mappings.addAll(foundMappings);
            }
            // sets all the outDataPorts to the values of the connected ports
            node.getOutDataPorts().forEach(
                    (port) -> port.getConnections().stream().forEach(value -> value.setData(mappings))
            );
        };
    }

    @Override
    public final Object visit(Return node, Object parameter) {
        return (Consumer<TypeAnalysisState>) state -> {
            final ArrayList<InDataPort> inPorts = node.getInDataPorts();
            final List<VariableName> outNames = node.getParent().getOutData();

            // if in-ports exist, there should be as many as output values
            assert inPorts.size() == 0 || inPorts.size() == outNames.size();

            // Output names are filled by position; with no in-ports nothing is mapped.
            for(int i = 0; i < inPorts.size(); i++){
                state.addMapping(node.getParent(), outNames.get(i).getName(), inPorts.get(i).getConnection().getData());
            }
        };
    }

    @Override
    public final Object visit(Literal node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {};
    }

    @Override
    public final Object visit(Identifier node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {

            // the out-ports may be null or empty
            if (node.getOutDataPorts() != null && !node.getOutDataPorts().isEmpty()) {

                AbstractRepresentationNode scope = node;
                Set<ARType> mappings = state.resolveMapping(node.getParent(), node.getName());

                // if there aren't any mappings, we should consider the possibility that the
                // requested node might be accesible from a scope on the outside
                if(mappings.isEmpty()) {
                    Set<ARType> accessibleTypes = null;
                    // Climbs enclosing scopes until one exposes the name or the root is reached.
                    while((accessibleTypes == null || accessibleTypes.isEmpty())&&  scope.getParent() != null){
                        scope = scope.getParent();
                        accessibleTypes = ((ARType) scope).getAccessibleTypes(node.getName());
                    }

                    if(!accessibleTypes.isEmpty())
                        mappings.addAll(accessibleTypes);

                }


                // If this name is present in any of the other files, add it to the mappings
                for (ARFile root : this.files) {
                	Set<ARType> foundMemberTypes = root.getAccessibleTypes(node.getName());
                	if (!foundMemberTypes.isEmpty()) {
                		mappings.addAll(foundMemberTypes);
                	}
                }
                node.setOutDataPortsValues(mappings);
            }
        };
    }

    @Override
    public final Object visit(MethodInvocation node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {

            // The ports are copied into a new list before streaming.
            Set<LazyARFile> lazyFiles = new ArrayList<>(node.getInDataPorts()).stream()
                    .map(inDataPort -> inDataPort.getConnection().getData())
                    .flatMap(Set::stream)
                    .filter(type -> type instanceof LazyARFile)
                    .map(type -> (LazyARFile) type)
                    .collect(Collectors.toSet());
            boolean hasIndirectCall = lazyFiles.stream()
                    .anyMatch(file -> this.checker.isIndirectCall(state, new File(file.getFilepath()), node));

            // Lazy files are materialised only when at least one of them is reached indirectly by
            // this call.
            if (hasIndirectCall) {
                lazyFiles.forEach(LazyARFile::createArFile);
            }

            // Inside a class, a call to the target name yields a copy of the class's processed
            // superclasses, so later changes to the result do not alter the class.
            if(enclosingClass(node) != null && node.getTarget() instanceof Identifier){
                Identifier target = (Identifier) node.getTarget();
                if(targetName.equals(target.getName())){
                    // copy the superclasses of the enclosing class
                    Set<ARType> copy =  CollectionUtils.copyToHashSet(enclosingClass(node).getProcessedSuperclasses());
                    node.getOutDataPorts().forEach( port -> port.getConnections().forEach(connection -> connection.setData(copy)));
                }
            }
        };
    }

    @Override
    public final Object visit(DefaultAssignment node, Object param) {

        return (Consumer<TypeAnalysisState>) state -> {
            final ARType parent = node.getParent();

            if (!(node.getLhs() instanceof Identifier)) {
                throw new RuntimeException("Default assignments with LHS that are not Identifier are not supported");
            }
            // We don't set the value if there is already a mapping
            final String name = ((Identifier) node.getLhs()).getName();

            // A default applies only when the name has no mapping yet in the state.
            if(state.getMapping(parent, name).isEmpty()) {
                ((Consumer<TypeAnalysisState>)state1 -> {
                    final List<InDataPort> inPorts = node.getInDataPorts();

                    Set<ARType> dataPorts = inPorts.get(0).getConnection().getData();

                    // with two in-ports, the second one carries the assigned value
                    if (inPorts.size() == 2) {
                        dataPorts = inPorts.get(1).getConnection().getData();
                    }

                    // node might have 2 in-data-ports if it is MemberExpression
                    // LHS is the name of the variable, usually an Identifier
                    final Set<ARType> values = expandMethodsOrKeepValue(dataPorts == null ?  new HashSet<>() : dataPorts, node);

                    if (node.getLhs() instanceof Identifier) {
                        state1.addMapping(declareInScope(node, name), name, values);
                    } else if (node.getLhs() instanceof MemberExpression) {
                        final Set<ARType> objects = node.getInDataPorts().get(0).getConnection().getData();

                        assert (node.getInDataPorts().size() == 2);

                        final MemberExpression memberExpression = (MemberExpression) node.getLhs();
                        if(!objects.isEmpty()){
                            objects.forEach(n -> {
                                if(!(n instanceof LazyARFile) || ((LazyARFile) n).ready()){
                                    n.addNameToScope(memberExpression.getMember());
                                    state1.addMapping(n, memberExpression.getMember(), values);
                                }
                            });
                        }
                    } else {
                        // unsupported left-hand side
                        throw new RuntimeException("Assignment lhs is of unsupported type ["+ node.getLhs().getClass()+"]");
                    }
                }).accept(state);
            }
        };
    }

    @Override
    public final Object visit(Assignment node, Object param) {

        return (Consumer<TypeAnalysisState>) state -> {

            final List<InDataPort> inPorts = node.getInDataPorts();

            // The first in-port holds the value unless a second one exists, as with a member
            // target whose object uses the first port.
            Set<ARType> dataPorts = inPorts.get(0).getConnection().getData();

            // with two in-ports, the second one carries the assigned value
            if (inPorts.size() == 2) {
                dataPorts = inPorts.get(1).getConnection().getData();
            }

            // node might have 2 in-data-ports if it is MemberExpression
            // LHS is the name of the variable, usually an Identifier
            final Set<ARType> values = expandMethodsOrKeepValue(dataPorts == null ?  new HashSet<>() : dataPorts, node);

            if (node.getLhs() instanceof Identifier) {
                //declare in scope if it is not declared
                final String name = ((Identifier) node.getLhs()).getName();
                // The name is mapped in the scope that already declares it, or declared in the
                // parent scope.
                state.addMapping(declareInScope(node, name), name, values);
            } else if (node.getLhs() instanceof MemberExpression) {
                final Set<ARType> objects = node.getInDataPorts().get(0).getConnection().getData();

                assert (node.getInDataPorts().size() == 2);

                final MemberExpression memberExpression = (MemberExpression) node.getLhs();
                if(!objects.isEmpty()){
                    objects.forEach(n -> {
                        // Members are not written onto lazy files that are not loaded yet.
                        if(!(n instanceof LazyARFile) || ((LazyARFile) n).ready()){
                            n.addNameToScope(memberExpression.getMember());
                            state.addMapping(n, memberExpression.getMember(), values);
                        }
                    });
                }

            } else {
                // unsupported left-hand side
                throw new RuntimeException("Assignment lhs is of unsupported type ["+ node.getLhs().getClass()+"]");
            }
        };
    }

  @Override
    public final Object visit(ARClass node, Object param) {
        return (Consumer<TypeAnalysisState>) state -> {
            for(InDataPort port : node.getInDataPorts()){
                // Only classes among the incoming values are added as superclasses; each in-port
                // is merged separately.
                node.expandSuperclasses(port.getConnection().getData()
                        .stream()
                        .filter(n -> n instanceof ARClass)
                        .map(n -> (ARClass) n)
                        .collect(Collectors.toSet())
                );
            }
        };
    }

    /**
     * Returns the scope in which the name is declared, declaring it in the
     * assignment's parent scope if it is not found.
     */
    private static ARType declareInScope(Assignment node, String name) {
        final ARType parent = node.getParent();
        // Reuses an existing declaration found from the parent scope so assignments update that
        // scope.
        ARType scope = TypeResolver.findInScope(parent, name);
        if(scope == null) {
            scope = parent;
            scope.addNameToScope(name);
        }
        return scope;
    }

    /**
     * Returns the nearest class ancestor, or null when the node is not inside a class.
     */
    private static ARClass enclosingClass(AbstractRepresentationNode node){
        while(node.getParent() != null){
            if(node.getParent() instanceof ARClass)
                return (ARClass) node.getParent();
            node = node.getParent();
        }
        return null;
    }

    /**
     * Binds instance methods in the values to their owner, unless the right-hand side
     * is a member of a name accessible from the assignment's scope.
     */
    private Set<ARType> expandMethodsOrKeepValue(Set<ARType> values, Assignment node) {
        // Instance methods read off a member expression become bound methods unless the object is
        // a name accessible from the assignment's parent.
        if (node.getRhs() instanceof MemberExpression) {
            final MemberExpression rhs = (MemberExpression) node.getRhs();
            final AbstractRepresentationNode object = rhs.getObject();
            if (!(rhs.getObject() instanceof Identifier) || !(object instanceof Identifier)
                    || node.getParent().getAccessibleType(((Identifier) object).getName()) == null) {
                final Set<ARType> expanded = new HashSet<>();
                values.forEach(value -> bindIfInstanceMethod(expanded, value));
                return expanded;
            }
        }
        return values;
    }

    private void bindIfInstanceMethod(Set<ARType> target, ARType type) {
        if (type instanceof ARMethod && ((ARMethod) type).isInstanceMethod()) {
            // The method is bound to its parent as owner.
            target.add(new BoundedMethod((ARMethod) type, type.getParent()));
            return;
        }
        target.add(type);
    }

    /**
     * Files whose accessible types are used to resolve unknown names.
     */
    private final Set<ARFile> files;
    private CallChecker checker;

    /**
     * The name of the call whose result is the enclosing class's superclasses
     */
    private final String targetName;

    /**
     * Default transformer that does nothing.
     */
    private final Consumer<TypeAnalysisState> noOp = state -> {};
}
