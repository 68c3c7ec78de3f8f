package org.lorlerix.analysis.ar.nodes;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.lorlerix.analysis.AnalysisNode;

import unnamed.AnalysisHooks;
import unnamed.ClassLoadException;
import unnamed.TypeResolver;

public class LazyARFile extends ARFile {

    /**
     * First id seen for each path; every later instance for the same path takes this id, so all
     * instances for one path share one id.
     */
    static Map<Path, Integer> pathToId = new HashMap<>();
    /**
     * Loaded files by path, shared by all instances; only successful loads are stored.
     */
    static Map<Path, ARFile> pathTofile = new HashMap<>();
    ARFile arFile = null;
    Path lazyFilePath;
    private final AnalysisHooks compiler;
    private Consumer<ARType> consumer;
    Predicate<Void> testTarget;

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(!(o instanceof LazyARFile)) return false;
        LazyARFile that = (LazyARFile) o;
        return Objects.equals(lazyFilePath, that.lazyFilePath);
    }

    @Override
    public int hashCode() { return Objects.hash(lazyFilePath);}

    public LazyARFile(Path path, AnalysisHooks compiler, Consumer<ARType> consumer, Predicate<Void> testTarget,
                      ARInvocation invocation) {
        this.compiler = compiler;
        this.consumer = consumer;
        this.lazyFilePath = path;
        this.testTarget = testTarget;
        // If the path is already loaded and the test predicate, called with null, passes, the
        // cached file is taken and handed to the consumer at once.
        if (pathTofile.containsKey(lazyFilePath)) {
            if (testTarget.test(null)) {
                arFile = pathTofile.get(lazyFilePath);
                consumer.accept(getArFile());
            }
        }
        // The first instance for a path registers its own id; later instances copy it.
        if (!pathToId.containsKey(lazyFilePath)) {
            pathToId.putIfAbsent(lazyFilePath, getId());
        } else {
            this.id = pathToId.get(lazyFilePath);
        }
    }

    public Boolean ready() {
        return getArFile() != null;
    }

    /**
     * Rereads the shared cache on every call so a load made through another instance or the static
     * method becomes visible here.
     */
    private ARFile getArFile() {
        if (pathTofile.containsKey(lazyFilePath)) arFile = pathTofile.get(lazyFilePath);
        return arFile;
    }

    private synchronized void updateArFile() {
    }

    public synchronized ARFile createArFile() {
        // Uses the path, loader and consumer given to the constructor.
        return createArFile(lazyFilePath, compiler, consumer);
    }

    /**
     * Loads at most once per path under the class lock and hands a newly loaded file to the
     * consumer; on a failed load the error is printed and null returned, and a null result is not
     * cached so a later call retries.
     */
    public static synchronized ARFile createArFile(Path path, AnalysisHooks compiler,
                                                   Consumer<ARType> consumer) {
        ARFile arFile;
        // A cached file skips the load entirely, and the consumer is then not called again.
        if ((arFile = pathTofile.getOrDefault(path, null)) == null) {
            try {
                // The loader receives the canonical form of the path, while the cache is keyed by
                // the path as given.
                arFile = compiler.loadArFile(path.toFile().getCanonicalPath());

                if (arFile != null) {
                    pathTofile.putIfAbsent(path, arFile);
                    consumer.accept(arFile);
                }
            } catch (ClassLoadException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return arFile;
    }

    @Override
    public <T, R> T accept(ARVisitor<T, R> visitor, R context) {
        updateArFile();
        // Forwarding methods like this one need the file to be loaded; before that getArFile
        // returns null.
        return getArFile().accept(visitor, context);
    }

    @Override
    public void expandAccessibleTypes(ARFile arFile) {
        updateArFile();
        getArFile().expandAccessibleTypes(arFile);
    }

    @Override
    public Set<ARType> getDirectSubtypes() {
        updateArFile();
        return getArFile().getDirectSubtypes();
    }

    @Override
    public ARTypeEntry getEntry() {
        updateArFile();
        return getArFile().getEntry();
    }

    @Override
    public ARTypeExit getExit() {
        updateArFile();
        return getArFile().getExit();
    }

    @Override
    public void addCallSite(ARInvocation invocation, ARType type) {
        updateArFile();
        getArFile().addCallSite(invocation, type);
    }

    @Override
    public void initCfg() {
        updateArFile();
        getArFile().initCfg();
    }

    @Override
    public List<Location> getLocations() {
        updateArFile();
        return getArFile().getLocations();
    }

    @Override
    public List<ARType> getDeclarations() {
        updateArFile();
        return getArFile().getDeclarations();
    }

    @Override
    public Set<String> getNamesUsedInType() {
        updateArFile();
        return getArFile().getNamesUsedInType();
    }

    @Override
    public List<AbstractRepresentationNode> getCfg() {
        updateArFile();
        return getArFile().getCfg();
    }

    @Override
    public void addLocation(Location location) {
        updateArFile();
        getArFile().addLocation(location);
    }

    @Override
    public String getName() {
        updateArFile();
        return getArFile().getName();
    }

    @Override
    public ARType getAccessibleType(String name) {
        updateArFile();
        return getArFile().getAccessibleType(name);
    }

    @Override
    public Set<ARType> getAccessibleTypes(String name) {
        updateArFile();
        return getArFile().getAccessibleTypes(name);
    }

    @Override
    public AnalysisNode getAnalysisRoot() {
        updateArFile();
        return getArFile().getAnalysisRoot();
    }

    @Override
    public Set<String> getScope() {
        // Unlike the other forwarding methods, this one tolerates an unloaded file and returns a
        // new empty set.
        if (getArFile() == null) return new HashSet<>();
        return getArFile().getScope();
    }

    @Override
    public void addNameToScope(String name) {
        updateArFile();
        getArFile().addNameToScope(name);
    }

    @Override
    public String toString() {
        // Prints only the path, so it never needs the file to be loaded.
        return getClass().getSimpleName() + "{" +
                lazyFilePath +
                '}';
    }

    @Override
    public Set<ARInvocation> getCallsites(ARType invoked) {
        updateArFile();
        return getArFile().getCallsites(invoked);
    }

    @Override
    public Set<ARType> getTargets() {
        updateArFile();
        return getArFile().getTargets();
    }

    @Override
    public ArrayList<InDataPort> getInDataPorts() {updateArFile();return getArFile().getInDataPorts();}

    @Override
    public ArrayList<OutDataPort> getOutDataPorts() {updateArFile();return getArFile().getOutDataPorts();}



    @Override
    public List<VariableName> getInData() {
        updateArFile();
        return getArFile().getInData();
    }

    @Override
    public void setInData(List<VariableName> inData) {
        updateArFile();
        getArFile().setInData(inData);
    }

    @Override
    public List<VariableName> getOutData() {
        updateArFile();
        return getArFile().getOutData();
    }

    @Override
    public void setOutData(List<VariableName> outData) {
        updateArFile();
        getArFile().setOutData(outData);
    }

    @Override
    public ARTypeEntry getEnclosingFunctionEntry() {
        updateArFile();
        return getArFile().getEnclosingFunctionEntry();
    }

    @Override
    public ARType getParent() {
        updateArFile();
        return getArFile().getParent();
    }

    @Override
    public void setParent(ARType parent) {
        updateArFile();
        getArFile().setParent(parent);
    }

    @Override
    public Position getPosition() {
        updateArFile();
        return getArFile().getPosition();
    }

    @Override
    public ARFile getARFile() {
        updateArFile();
        // Returns the loaded file itself instead of climbing parent links.
        return getArFile();
    }

    @Override
    public String getFilepath(){
        // Derived from the path alone, so it is available before loading.
        return TypeResolver.filePath(lazyFilePath.toFile());
    }

    @Override
    public Collection<AbstractRepresentationNode> getChildren() {
        updateArFile();
        return getArFile().getChildren();
    }

    @Override
    public Collection<AbstractRepresentationNode> getDescendants() {
        updateArFile();
        return getArFile().getDescendants();
    }

    @Override
    public String toCode() {
        updateArFile();
        return getArFile().toCode();
    }

    @Override
    public void setOutDataPortsValues(Set<ARType> types) {
        updateArFile();
        getArFile().setOutDataPortsValues(types);
    }

}
