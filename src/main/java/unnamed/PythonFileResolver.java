package unnamed;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.BoundedMethod;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

public final class PythonFileResolver extends BaseAnalysis {

    /**
     * Constructs a python file resolver.
     *
     * @param importsJsonPath the imports.json file, mapping each file's imports to files
     * @param callChecker the call checker
     * @param fileLoader  the file loader
     */
    public PythonFileResolver(String importsJsonPath,CallChecker callChecker, FileLoader fileLoader) {
        super(callChecker);
        this.importsJsonPath = importsJsonPath;
        this.fileLoader = fileLoader;
    }

    @Override
    protected final Set<ARFile> getRootFiles() {
        // Every root file is reloaded through resolveFile on each call; the result is collected
        // into a set.
        return AnalysisContext.rootState.files.stream()
                .map(file -> this.loadFileUnchecked(file.getAbsolutePath()))
                .collect(Collectors.toSet());
    }

    /** This function also calls load file without the checked exception, for situations
     * where we know the exception will never be thrown
     * @param filename the filename to load
     * @return AR representing the entry
     */
    private ARFile loadFileUnchecked(String filename){
        try {
            return resolveFile(filename);
        } catch (ClassLoadException e) {
            // Converted to an unchecked exception so this can run inside a stream lambda.
            throw new RuntimeException("Shouldn't be reachable", e);
        }
    }

    @Override
    public final ARFile resolveFile(String filename) throws ClassLoadException {
        // Files resolve relative to a sibling "python" directory of the working directory.
        return fileLoader.load(filename, importsJsonPath, new File(".." + File.separator +  "python" + File.separator));
    }

    @Override
    public final List<TypeBinding> bindArguments(ARMethod target, MethodInvocation invocation, List<Set<ARType>> values) {
        // The first root file that exposes "WSCollection" supplies the owner for varargs and
        // kwargs collections; if none does, null is passed on.
        Optional<ARType> wsCollection = this.getRootFiles().stream()
            .map(file -> file.getAccessibleType("WSCollection"))
                .filter(Objects::nonNull)
                .findFirst();

        return new ArgumentBinder(wsCollection.orElse(null))
                .bindArguments(target, invocation, values);
    }

    @Override
    public final Set<ARType> resolveMembers(ARType type) {
        // If the type is a class, we must also consider resolving __call__ and __new__
        if (type instanceof ARClass) {
            return CollectionUtils.union(type.getAccessibleTypes("__call__"), type.getAccessibleTypes("__new__"))
                    .stream().map(m -> new BoundedMethod((ARMethod) m, type)).collect(Collectors.toSet());
        } else {
            return super.resolveMembers(type);
        }
    }

    private final String importsJsonPath;
    private FileLoader fileLoader;

}
