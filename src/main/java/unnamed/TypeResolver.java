package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARType;

/**
 * Conversions, copies and look-ups shared by the analyses.
 */
public final class TypeResolver {

  private TypeResolver() {
  }

  /** A new mutable list of the items; null gives an empty list. */
  public static <T> ArrayList<T> toArrayList(Iterable<? extends T> items) {
    ArrayList<T> list = new ArrayList<>();
    if (items != null) {
      items.forEach(list::add);
    }
    return list;
  }

  /** A new list holding the first collection, then the second. */
  public static <T> Collection<T> concat(Collection<? extends T> first, Collection<? extends T> second) {
    // Neither argument may be null; duplicates are kept.
    List<T> list = new ArrayList<>(first);
    list.addAll(second);
    return list;
  }

  /** A new mutable list of the non-null items. */
  public static <T> Collection<T> toCollection(T[] items) {
    // A null array throws; null elements are dropped and order is kept.
    return Arrays.stream(items).filter(Objects::nonNull).collect(Collectors.toCollection(ArrayList::new));
  }

  /** The canonical path of a file, or its absolute path when that cannot be had. */
  public static String filePath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      // If canonical resolution fails on I/O, the absolute path is used without resolving links.
      return file.getAbsolutePath();
    }
  }

  /** A new serializable list of the dependencies. */
  public static List<DependencyInfo> toDependencies(Collection<DependencyInfo> dependencies) {
    return new ArrayList<>(dependencies);
  }

  /** Parses a Java source file (UTF-8) at the latest language level, without bindings. */
  public static CompilationUnit parseCompilationUnit(File file) {
    String source = FileDeleter.readFile(file);
    // Without bindings the tree holds syntax only; names are not resolved to declarations.
    ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
    parser.setKind(ASTParser.K_COMPILATION_UNIT);
    Map<String, String> options = JavaCore.getOptions();
    // These options set the source level as well, so the newest syntax parses instead of raising
    // problems.
    JavaCore.setComplianceOptions(JavaCore.latestSupportedJavaVersion(), options);
    parser.setCompilerOptions(options);
    parser.setResolveBindings(false);
    parser.setSource(source.toCharArray());
    // With a null monitor, parsing cannot be cancelled or tracked.
    return (CompilationUnit) parser.createAST(null);
  }

  /** The first of the two commands found as an executable on PATH, else the preferred one. */
  public static String resolveCommand(String preferred, String fallback) {
    for (String command : new String[] {preferred, fallback}) {
      if (onPath(command)) {
        return command;
      }
    }
    // Neither was found, so the preferred name is returned anyway and the caller still gets a
    // command.
    return preferred;
  }

  private static boolean onPath(String command) {
    String path = System.getenv("PATH");
    // On Windows only the .exe name is tried.
    boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
    String name = windows ? command + ".exe" : command;
    // An unset PATH finds nothing.
    for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
      File candidate = new File(dir, name);
      // Must be a regular executable file; a directory with that name does not count.
      if (candidate.isFile() && candidate.canExecute()) {
        return true;
      }
    }
    return false;
  }

  /** The innermost type, from {@code from} outward, that has the name in its scope or declares it; null if none. */
  public static ARType findDeclaringType(ARType from, String name) {
    // Walks the parent chain; a null from gives null at once.
    for (ARType type = from; type != null; type = type.getParent()) {
      if (type.getScope().contains(name)
          || type.getDeclarations().stream().anyMatch(d -> name.equals(d.getName()))) {
        return type;
      }
    }
    return null;
  }

  /** The innermost type, from {@code from} outward, that has the name in its scope; null if none. */
  public static ARType findInScope(ARType from, String name) {
    for (ARType type = from; type != null; type = type.getParent()) {
      if (type.getScope().contains(name)) {
        return type;
      }
    }
    return null;
  }

  /** Returns the argument; throws {@link NullPointerException} with the message when it is null. */
  public static <T> T checkNotNull(T value, Object message) {
    if (value == null) {
      // String.valueOf turns a null message into the text "null".
      throw new NullPointerException(String.valueOf(message));
    }
    return value;
  }

  /** An unmodifiable copy that keeps the order. */
  public static <T> Set<T> copyOf(Collection<? extends T> items) {
    // Each duplicate keeps its first position, and the copy is detached from items.
    return Collections.unmodifiableSet(new LinkedHashSet<>(items));
  }

  /** A new mutable list holding the one element. */
  public static <T> List<T> toList(T element) {
    // Unlike List.of, this accepts null and allows later changes.
    List<T> list = new ArrayList<>();
    list.add(element);
    return list;
  }
}
