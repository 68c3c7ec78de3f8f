package unnamed;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.CompositeExpression;
import org.lorlerix.analysis.ar.nodes.DefaultAssignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.ImportAll;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.UnpackArgument;
import org.lorlerix.analysis.ar.nodes.VariableName;

/**
 * The Python AR loader. It runs the AR exporter script on a file, reads the printed JSON (the
 * {@code node_type} key names the node class), links every node to its enclosing type, fills the
 * import paths from imports.json, builds each type's chain start and caches the file by canonical
 * path, so one file is one ARFile. The first call fixes the script folder; when it holds no
 * exporter, the scripts are copied there from the class path into a temporary folder. The builtins
 * file that declares {@code WSCollection} becomes a root file of {@link AnalysisContext}.
 */
public class FileLoader extends LanguageRegistry {
  /**
   * Both paths are relative to the script folder, and copyScripts keeps that layout in the
   * temporary folder.
   */
  static final String EXPORTER = "sources/imprecise_analysis/ARExporter.py";
  static final String BUILTINS = "sources/imprecise_analysis/Builtins.py";
  private static final String NODE_TYPE = "node_type";

  private final Map<String, ARFile> files = new ConcurrentHashMap<>();
  private final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new NodeAdapterFactory()).create();
  private Path scriptDir;

  @Override
  public ARFile loadFile(String path, String importsJson, File scriptDir) throws ClassLoadException {
    return load(path, importsJson, scriptDir);
  }

  /**
   * Loads a Python file's AR; the same canonical path always gives the same instance.
   *
   * @param pyFile          the {@code .py} file
   * @param importsJsonPath imports.json, mapping each file's imports to files; may be absent
   * @param scriptDir       folder holding {@value #EXPORTER}; only the first call's is used
   * @return the file's AR
   * @throws ClassLoadException when the file is missing or cannot be exported or read
   */
  public ARFile load(String pyFile, String importsJsonPath, File scriptDir) throws ClassLoadException {
    // The file is checked before it is canonicalized, so a missing file never reaches the
    // exporter.
    if (pyFile == null || !new File(pyFile).isFile()) {
      throw new ClassLoadException("no Python file " + pyFile);
    }
    String path = TypeResolver.filePath(new File(pyFile));
    // Lock-free fast path: only fully prepared files are put in the concurrent map.
    ARFile file = files.get(path);
    if (file != null) {
      return file;
    }
    // All exports run under this lock, so each path is exported once and scriptDir is set once.
    // The second lookup sees a file another thread put meanwhile.
    synchronized (this) {
      file = files.get(path);
      if (file == null) {
        Path scripts = scripts(scriptDir);
        file = parse(export(scripts, path, importsJsonPath), path);
        file.setFilepath(path);
        // Without an imports file, every Import gets a null path.
        prepare(file, null, importsOf(importsJsonPath, pyFile, path));
        // The file is put only after prepare, so the fast path never returns a file without
        // parents or chain starts.
        files.put(path, file);
      }
      return file;
    }
  }

  private Path scripts(File dir) throws ClassLoadException {
    // Only the first call chooses the folder; later scriptDir arguments are ignored.
    if (scriptDir == null) {
      Path found = dir != null && new File(dir, EXPORTER).isFile() ? dir.toPath() : copyScripts();
      // The builtins are registered as a root file once, before the first export.
      AnalysisContext.rootState.files.add(found.resolve(BUILTINS).toFile());
      scriptDir = found;
    }
    return scriptDir;
  }

  private static Path copyScripts() throws ClassLoadException {
    try {
      Path dir = Files.createTempDirectory("ar-scripts");
      for (String name : new String[] {EXPORTER, BUILTINS}) {
        Path target = dir.resolve(name);
        Files.createDirectories(target.getParent());
        // The leading slash looks the name up from the class path root, not from this class's
        // package.
        try (InputStream in = FileLoader.class.getResourceAsStream("/" + name)) {
          if (in == null) {
            throw new ClassLoadException("missing resource " + name);
          }
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Only the copied files are marked for removal at exit.
        target.toFile().deleteOnExit();
      }
      return dir;
    } catch (IOException e) {
      throw new ClassLoadException("cannot copy the AR scripts", e);
    }
  }

  private static String export(Path scripts, String path, String importsJson) throws ClassLoadException {
    List<String> command = new ArrayList<>();
    command.add(TypeResolver.resolveCommand("python3", "python"));
    command.add(scripts.resolve(EXPORTER).toString());
    command.add(path);
    // The imports file is passed only when it exists; otherwise the exporter gets just the Python
    // file.
    if (importsJson != null && new File(importsJson).isFile()) {
      command.add(importsJson);
    }
    try {
      Process process = new ProcessBuilder(command).start();
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      // Stderr is drained on its own thread while stdout is read here; a full pipe would block the
      // exporter, and waitFor would never return.
      Thread errReader = new Thread(() -> {
        try {
          process.getErrorStream().transferTo(err);
        } catch (IOException ignored) {
          // the message is only for the exception below
        }
      });
      errReader.start();
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      int code = process.waitFor();
      // Joined before err is read, so the message is complete.
      errReader.join();
      if (code != 0) {
        throw new ClassLoadException("AR export of " + path + " failed: " + err.toString(StandardCharsets.UTF_8));
      }
      return out;
    } catch (IOException e) {
      throw new ClassLoadException("cannot run the AR exporter on " + path, e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller.
      Thread.currentThread().interrupt();
      throw new ClassLoadException("interrupted while exporting " + path, e);
    }
  }

  private ARFile parse(String json, String path) throws ClassLoadException {
    try {
      // NodeAdapterFactory picks the concrete class of each node from its node_type.
      AbstractRepresentationNode node = gson.fromJson(json, AbstractRepresentationNode.class);
      if (!(node instanceof ARFile)) {
        throw new ClassLoadException("the AR of " + path + " is no file");
      }
      return (ARFile) node;
    } catch (JsonParseException e) {
      throw new ClassLoadException("unreadable AR of " + path, e);
    }
  }

  /** The imports of the file: imported name as written to module file, or null. */
  private static Map<String, String> importsOf(String importsJson, String given, String canonical)
      throws ClassLoadException {
    if (importsJson == null || !new File(importsJson).isFile()) {
      return Collections.emptyMap();
    }
    try (Reader reader = Files.newBufferedReader(Path.of(importsJson), StandardCharsets.UTF_8)) {
      JsonObject all = JsonParser.parseReader(reader).getAsJsonObject();
      // Keys are tried in order (as given, absolute, canonical), and the first object found wins,
      // e.g. "a.py", then "/w/a.py".
      for (String key : new String[] {given, new File(given).getAbsolutePath(), canonical}) {
        if (all.has(key) && all.get(key).isJsonObject()) {
          return all.getAsJsonObject(key).entrySet().stream()
              .filter(e -> !e.getValue().isJsonNull())
              .collect(Collectors.toMap(Map.Entry::getKey,
                  e -> TypeResolver.filePath(new File(e.getValue().getAsString()))));
        }
      }
      return Collections.emptyMap();
    } catch (IOException | RuntimeException e) {
      // Malformed JSON, a root that is not an object and non-string values all arrive here as
      // RuntimeException.
      throw new ClassLoadException("unreadable imports file " + importsJson, e);
    }
  }

  /**
   * Sets each node's parent to its enclosing type and the import paths; every declaration keeps
   * its result variable in its scope and gets its chain start.
   */
  private static void prepare(AbstractRepresentationNode node, ARType parent, Map<String, String> imports) {
    // The parent is the nearest enclosing ARFile, ARClass or ARMethod; the file itself gets null.
    node.setParent(parent);
    if (node instanceof Import) {
      ((Import) node).setImportedFilepath(imports.get(((Import) node).getModule()));
    }
    boolean declaration = node instanceof ARFile || node instanceof ARClass || node instanceof ARMethod;
    // A declaration becomes the parent of its children; other nodes hand their own parent down.
    ARType inner = declaration ? (ARType) node : parent;
    for (AbstractRepresentationNode child : node.getChildren()) {
      prepare(child, inner, imports);
    }
    // This runs after the children, so initCfg sees a subtree whose parents and imports are all
    // set.
    if (declaration) {
      // Result variables enter the scope before initCfg builds the chain start.
      for (VariableName result : inner.getOutData()) {
        inner.addNameToScope(result.getName());
      }
      inner.initCfg();
    }
  }

  /**
   * Reads and writes AR nodes as JSON objects whose {@code node_type} is the node's class name.
   */
  private static final class NodeAdapterFactory implements TypeAdapterFactory {
    /**
     * Keyed by simple name; a node_type naming a class not listed here cannot be read.
     */
    private static final Map<String, Class<?>> KINDS = Stream.of(ARFile.class, ARClass.class,
        ARMethod.class, Assignment.class, DefaultAssignment.class, CompositeExpression.class,
        MethodInvocation.class, Return.class, Identifier.class, MemberExpression.class, Literal.class,
        UnpackArgument.class, Import.class, ImportAll.class)
        .collect(Collectors.toMap(Class::getSimpleName, Function.identity()));

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
      // Returning null leaves non-node types to Gson's other adapters.
      if (!AbstractRepresentationNode.class.isAssignableFrom(type.getRawType())) {
        return null;
      }
      // getDelegateAdapter skips this factory, which avoids endless recursion; nested nodes still
      // come back here through their field adapters.
      TypeAdapterFactory self = this;
      TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
      return new TypeAdapter<T>() {
        @Override
        public void write(JsonWriter out, T value) throws IOException {
          if (value == null) {
            out.nullValue();
            return;
          }
          @SuppressWarnings("unchecked")
          TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(self, TypeToken.get(value.getClass()));
          JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
          // Added after the fields, so a field of the same name would be overwritten.
          object.addProperty(NODE_TYPE, value.getClass().getSimpleName());
          elements.write(out, object);
        }

        @Override
        public T read(JsonReader in) throws IOException {
          // The object is read as a tree first because node_type may follow the other keys.
          JsonElement element = elements.read(in);
          if (element == null || element.isJsonNull()) {
            return null;
          }
          JsonObject object = element.getAsJsonObject();
          Class<?> kind = object.has(NODE_TYPE) ? KINDS.get(object.get(NODE_TYPE).getAsString()) : null;
          // A missing or unknown node_type, or a kind that does not fit the declared type, throws;
          // parse turns this into a ClassLoadException.
          if (kind == null || !type.getRawType().isAssignableFrom(kind)) {
            throw new JsonParseException("unexpected node " + object.get(NODE_TYPE) + " for " + type);
          }
          // A missing named_parameters is read as an empty array instead of being left unset.
          if (kind == MethodInvocation.class && !object.has("named_parameters")) {
            object.add("named_parameters", new JsonArray());
          }
          @SuppressWarnings("unchecked")
          TypeAdapter<T> delegate = (TypeAdapter<T>) gson.getDelegateAdapter(self, TypeToken.get(kind));
          return delegate.fromJsonTree(object);
        }
      };
    }
  }
}
