package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.ibm.wala.shrike.shrikeCT.ClassReader;
import com.ibm.wala.shrike.shrikeCT.InvalidClassFileException;

/**
 * Collects the library classes (the jars on the class path and inside the extracted application)
 * and their methods, for the reflection analysis; registers them as library classes in the index.
 */
public class LibraryParser {

  /** The dotted names of the library classes. */
  public final Set<String> classNames = new HashSet<>();
  /** Per method name: the name itself and the name with each JVM descriptor it has. */
  public final Map<String, Set<String>> methodDescriptors = new HashMap<>();

  private final String classpath;
  private final File extractedDir;
  private final ClassHierarchyView hierarchy;
  private final ClassIndex classIndex;

  public LibraryParser(String outputDir, String classpath, File extractedDir,
      ClassHierarchyView hierarchy, ClassIndex classIndex) {
    // A null class path becomes empty; splitting it yields one empty entry, which the .jar test
    // drops.
    this.classpath = classpath == null ? "" : classpath;
    this.extractedDir = extractedDir;
    this.hierarchy = hierarchy;
    this.classIndex = classIndex;
  }

  /** Parses the libraries; true when the analysis should fall back to direct analysis. */
  public boolean parse() throws IOException {
    List<Path> jars = new ArrayList<>();
    for (String entry : classpath.split(File.pathSeparator)) {
      // Only existing .jar files count; directories and other class path entries are skipped.
      if (entry.endsWith(".jar") && new File(entry).isFile()) {
        jars.add(Paths.get(entry));
      }
    }
    // Jars found under the extracted application are read after the class path jars.
    EntryScanner.listFiles(extractedDir.toPath()).stream()
        .filter(f -> f.toString().endsWith(".jar")).forEach(jars::add);
    for (Path jar : jars) {
      try (ZipFile zip = new ZipFile(jar.toFile())) {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
          ZipEntry entry = entries.nextElement();
          if (entry.getName().endsWith(".class")) {
            try (InputStream in = zip.getInputStream(entry)) {
              parseClass(in.readAllBytes());
            }
          }
        }
      }
    }
    // Falls back when there is no hierarchy or when no class got indexed, for example jars with no
    // classes or only unreadable ones.
    return hierarchy == null || classNames.isEmpty();
  }

  private void parseClass(byte[] bytes) {
    try {
      ClassReader reader = new ClassReader(bytes);
      // A null name means the class was not indexed; its methods are then not collected either.
      String name = EntryScanner.indexClass(bytes, null, false, classIndex);
      if (name == null) {
        return;
      }
      classNames.add(name);
      for (int i = 0; i < reader.getMethodCount(); i++) {
        String method = reader.getMethodName(i);
        // Both the bare name and the name with its descriptor are stored, so lookups match with or
        // without a descriptor. For example, toString and toString()Ljava/lang/String;.
        Set<String> descriptors = methodDescriptors.computeIfAbsent(method, k -> new HashSet<>());
        descriptors.add(method);
        descriptors.add(method + reader.getMethodType(i));
      }
    } catch (InvalidClassFileException e) {
      // not a class file
    }
  }
}
