package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ibm.wala.shrike.shrikeCT.ClassConstants;
import com.ibm.wala.shrike.shrikeCT.ClassReader;
import com.ibm.wala.shrike.shrikeCT.ConstantPoolParser;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;

/**
 * Finds the entry candidates under a directory and indexes them. Java: every class file is
 * registered with the classes its constant pool names; its class root (the directory its package
 * starts in) is the entry point, and its dotted name the entry. Jars in the directory and on the
 * index's class path are registered as libraries, under their jar as entry point. A directory of
 * {@code .py} files without class files is a Python project ({@link #scanPython}).
 */
public class EntryScanner {

  /**
   * At least two dotted parts: "a.B" and "a$1.B" match, while "Main" and "a." do not.
   */
  private static final Pattern CLASS_NAME = Pattern.compile("[\\w$]+(\\.[\\w$]+)+");

  /** Scans {@code dir}, filling the index and the class-file paths (file to class name). */
  public static Map<EntryPoint, Set<String>> scan(String dir, ClassIndex classIndex,
      Map<Path, String> classFilePaths) {
    Map<EntryPoint, Set<String>> result = new HashMap<>();
    List<Path> files = listFiles(Paths.get(dir));
    // A tree counts as Python only when it holds a .py file and no .class file at any depth.
    if (files.stream().anyMatch(f -> f.toString().endsWith(".py"))
        && files.stream().noneMatch(f -> f.toString().endsWith(".class"))) {
      return scanPython(Paths.get(dir), files, classIndex, classFilePaths);
    }
    for (Path file : files) {
      if (file.toString().endsWith(".class")) {
        // An unreadable file gives null bytes, so indexClass returns null and the file is skipped.
        String name = indexClass(readAll(file), file, true, classIndex);
        if (name != null) {
          classFilePaths.put(file, name);
          // Classes that share a package root share one entry point.
          result.computeIfAbsent(new EntryPoint(classRoot(file, name)), k -> new LinkedHashSet<>())
              .add(name);
        }
      }
    }
    Set<String> jars = files.stream().map(Path::toString).filter(f -> f.endsWith(".jar"))
        .collect(Collectors.toCollection(LinkedHashSet::new));
    // Jars on the class path join those of the directory; the same path string is kept once.
    for (String entry : classIndex.classpath.split(File.pathSeparator)) {
      if (entry.endsWith(".jar") && new File(entry).isFile()) {
        jars.add(entry);
      }
    }
    for (String jar : jars) {
      Set<String> names = scanJar(Paths.get(jar), classIndex);
      // A jar with no valid class becomes no entry point.
      if (!names.isEmpty()) {
        result.put(new EntryPoint(Paths.get(jar)), names);
      }
    }
    return result;
  }

  /**
   * Python: registers the project's modules as entry candidates, named by their path from the
   * project folder's parent ({@code proj/pkg/main.py}), and the dependencies' modules (under a class
   * path entry) by their absolute path, each with the modules it imports as
   * {@code <outputDirectory>/../data/imports.json} (written by DotsExporter.py) maps them, and a
   * package's {@code __init__.py} with the package's modules. Without that file only the project's
   * {@code .py} files are registered. Returns the absolute canonical module paths per project folder
   * or dependency location.
   */
  static Map<EntryPoint, Set<String>> scanPython(Path dir, List<Path> files, ClassIndex classIndex,
      Map<Path, String> classFilePaths) {
    Path project = canonical(dir);
    List<Path> libraries = Stream.of(classIndex.classpath.split(File.pathSeparator))
        .filter(e -> !e.isEmpty()).map(e -> canonical(Paths.get(e))).collect(Collectors.toList());
    Map<String, Map<String, String>> imports = new HashMap<>();
    if (classIndex.outputDirectory != null) {
      // imports.json is resolved relative to the output directory, under ../data.
      Path json = Paths.get(classIndex.outputDirectory, "..", "data", "imports.json");
      try (Reader in = Files.newBufferedReader(json)) {
        // Any read or parse failure leaves the map empty; an empty file makes Gson return null,
        // which is replaced below.
        imports = new Gson().fromJson(in, new TypeToken<Map<String, Map<String, String>>>() { }.getType());
      } catch (IOException | RuntimeException e) {
        // no import map: the project's files alone
      }
    }
    if (imports == null) {
      imports = new HashMap<>();
    }
    Set<String> modules = new LinkedHashSet<>(imports.keySet());
    // Without import keys, the project's own .py files are the modules.
    if (modules.isEmpty()) {
      files.stream().filter(f -> f.toString().endsWith(".py")).forEach(f -> modules.add(canonical(f).toString()));
    }
    Map<String, Set<String>> references = new HashMap<>();
    for (String module : modules) {
      String name = pythonName(Paths.get(module), project, libraries);
      Set<String> refs = references.computeIfAbsent(name, k -> new LinkedHashSet<>());
      // Null import targets are skipped.
      imports.getOrDefault(module, Map.of()).values().stream().filter(Objects::nonNull)
          .forEach(r -> refs.add(pythonName(Paths.get(r), project, libraries)));
      // a package refers to its modules: "import pkg.mod" reaches mod through pkg/__init__.py
      Path dirOfPackage = module.endsWith("__init__.py") ? Paths.get(module).getParent().getParent()
          : Paths.get(module).getParent();
      Path init = dirOfPackage == null ? null : dirOfPackage.resolve("__init__.py");
      // The match is on strings, so import keys must use the same canonical form as these paths.
      if (init != null && modules.contains(init.toString())) {
        references.computeIfAbsent(pythonName(init, project, libraries), k -> new LinkedHashSet<>()).add(name);
      }
    }
    Map<EntryPoint, Set<String>> result = new HashMap<>();
    for (String module : modules) {
      Path file = Paths.get(module);
      Path library = libraries.stream().filter(file::startsWith).findFirst().orElse(null);
      String name = pythonName(file, project, libraries);
      // Only project files outside every library are entry candidates.
      classIndex.register(name, file, references.get(name), library == null && file.startsWith(project));
      classFilePaths.put(file, name);
      // The root is the library, else the project, else the file's own directory.
      Path root = library != null ? library : file.startsWith(project) ? project : file.getParent();
      result.computeIfAbsent(new EntryPoint(root), k -> new LinkedHashSet<>()).add(module);
    }
    return result;
  }

  /** A project module's path from the project folder's parent, else the absolute path. */
  private static String pythonName(Path file, Path project, List<Path> libraries) {
    boolean inProject = file.startsWith(project) && libraries.stream().noneMatch(file::startsWith);
    // For example, with project /w/proj, /w/proj/pkg/main.py is named proj/pkg/main.py.
    return inProject && project.getParent() != null ? project.getParent().relativize(file).toString()
        : file.toString();
  }

  private static Path canonical(Path path) {
    try {
      // The canonical form resolves links; if that fails, the path is only made absolute and
      // normalized.
      return path.toFile().getCanonicalFile().toPath();
    } catch (IOException e) {
      return path.toAbsolutePath().normalize();
    }
  }

  /** Registers the classes of a jar as library classes; returns their names. */
  static Set<String> scanJar(Path jar, ClassIndex classIndex) {
    Set<String> names = new LinkedHashSet<>();
    try (ZipFile zip = new ZipFile(jar.toFile())) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        // module-info.class describes a module rather than a class and is skipped.
        if (entry.getName().endsWith(".class") && !entry.getName().endsWith("module-info.class")) {
          try (InputStream in = zip.getInputStream(entry)) {
            // Jar classes are never candidates and have no file path.
            String name = indexClass(in.readAllBytes(), null, false, classIndex);
            if (name != null) {
              names.add(name);
            }
          }
        }
      }
    } catch (IOException e) {
      // an unreadable jar contributes no classes
    }
    // On a read failure partway, the classes read before it stay registered and are returned.
    return names;
  }

  /**
   * Registers one class file; returns its dotted name, or null when it is not a valid class.
   *
   * @param file the class file, null inside an archive
   */
  static String indexClass(byte[] bytes, Path file, boolean candidate, ClassIndex classIndex) {
    if (bytes == null) {
      return null;
    }
    try {
      ClassReader reader = new ClassReader(bytes);
      ConstantPoolParser cp = reader.getCP();
      Set<String> references = new LinkedHashSet<>();
      Set<String> strings = new LinkedHashSet<>();
      for (int i = 1; i < cp.getItemCount(); i++) {
        byte type = cp.getItemType(i);
        if (type == ClassConstants.CONSTANT_Class) {
          references.add(toClassName(cp.getCPClass(i)));
        } else if (type == ClassConstants.CONSTANT_String
            && CLASS_NAME.matcher(cp.getCPString(i)).matches()) {
          strings.add(cp.getCPString(i));
        }
      }
      String name = reader.getName().replace('/', '.');
      // The class's own name is dropped so it is never its own referrer.
      references.remove(name);
      classIndex.register(name, file, references, candidate);
      classIndex.registerStrings(name, strings);
      return name;
    } catch (InvalidClassFileException | IllegalArgumentException e) {
      return null;
    }
  }

  /** {@code p/Main}, {@code [Lp/Main;} or {@code [[I} as a dotted class name. */
  private static String toClassName(String internal) {
    // For example "[[Lp/Main;" gives "p.Main", and "[[I" gives "I".
    String name = internal.replaceFirst("^\\[+", "");
    if (name.startsWith("L") && name.endsWith(";")) {
      name = name.substring(1, name.length() - 1);
    }
    return name.replace('/', '.');
  }

  /** The directory the package of the class starts in. */
  static Path classRoot(Path classFile, String className) {
    Path root = classFile.getParent();
    // This climbs one parent per dot: /out/p/q/Main.class named p.q.Main gives /out, and null when
    // the path is too short.
    for (int i = 0; i < className.chars().filter(c -> c == '.').count() && root != null; i++) {
      root = root.getParent();
    }
    return root;
  }

  static List<Path> listFiles(Path dir) {
    if (!Files.isDirectory(dir)) {
      return List.of();
    }
    try (Stream<Path> walk = Files.walk(dir)) {
      // Files are sorted so that scans list them in a stable order.
      return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static byte[] readAll(Path file) {
    try {
      return Files.readAllBytes(file);
    } catch (IOException e) {
      return null;
    }
  }
}
