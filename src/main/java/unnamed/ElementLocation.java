package unnamed;

import java.io.File;
import java.util.Objects;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.via.api.vulnerability.mapping.VulnerableElement;

/**
 * Where a vulnerable Python element lives: its module file, and optionally a class and a member in
 * it. Written into an element as {@code file@class&member*module}.
 */
public class ElementLocation {

  public boolean fileFound;
  public boolean classFound;
  public boolean memberFound;
  public String filePath;
  public String className;
  public String memberName;
  public String modulePath;

  /** A location with nothing found yet. */
  public ElementLocation() {
  }

  /**
   * Reads a location written as {@code file@class&member*module}; an element without {@code @} has
   * no file.
   *
   * @param element the element whose name is read
   */
  public ElementLocation(final VulnerableElement element) {
    final String text = element.getElement();
    // The last '@' splits file from the rest; for example "a/m.py@C&f*pkg/m" gives file a/m.py,
    // class C, member f, module pkg/m.
    final int at = text.lastIndexOf('@');
    if (at < 0) {
      return;
    }
    fileFound = true;
    filePath = text.substring(0, at);
    // The '*' is looked for only after the '@', so a '*' in the file path does not split it.
    final int star = text.indexOf('*', at);
    String inFile = star < 0 ? text.substring(at + 1) : text.substring(at + 1, star);
    modulePath = star < 0 ? null : text.substring(star + 1);
    final int amp = inFile.indexOf('&');
    if (amp >= 0) {
      memberFound = true;
      memberName = inFile.substring(amp + 1);
      inFile = inFile.substring(0, amp);
    }
    // An empty class part, as in "m.py@&f", leaves a module-level member with no class.
    classFound = !inFile.isEmpty();
    className = classFound ? inFile : null;
  }

  /**
   * Tells whether the type is the located element: the member (of the class, or of the module), else
   * the class or a member of it (a call of {@code Cls()} reaches its {@code __init__}), else the
   * module file or anything in it.
   *
   * @param type a type of the analyzed code
   * @return true when the type is this location
   */
  public boolean matches(final ARType type) {
    if (!fileFound || !samePath(type.getFilepath(), filePath)) {
      return false;
    }
    if (memberFound) {
      // With a class, the parent must be that class lying directly in the file; without one, the
      // parent must be the file itself.
      return memberName.equals(type.getName()) && isScope(type.getParent(), classFound ? className : null);
    }
    if (classFound) {
      // This matches the class itself at module level, or any type whose parent is that
      // module-level class.
      return className.equals(type.getName()) && type.getParent() instanceof ARFile
          || isScope(type.getParent(), className);
    }
    // A location with only a file matches every type in that file.
    return true;
  }

  private static boolean isScope(final ARType parent, final String className) {
    if (className == null) {
      return parent instanceof ARFile;
    }
    return parent != null && !(parent instanceof ARFile) && className.equals(parent.getName())
        && parent.getParent() instanceof ARFile;
  }

  private static boolean samePath(final String a, final String b) {
    // Both paths are made absolute against the working directory and normalized, so "./x/../m.py"
    // equals "m.py"; symbolic links are not followed.
    return a != null && b != null
        && new File(a).toPath().toAbsolutePath().normalize().equals(new File(b).toPath().toAbsolutePath().normalize());
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof ElementLocation)) {
      return false;
    }
    final ElementLocation l = (ElementLocation) o;
    // All seven fields take part, the flags included, and hashCode uses the same set.
    return fileFound == l.fileFound && classFound == l.classFound && memberFound == l.memberFound
        && Objects.equals(filePath, l.filePath) && Objects.equals(className, l.className)
        && Objects.equals(memberName, l.memberName) && Objects.equals(modulePath, l.modulePath);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fileFound, classFound, memberFound, filePath, className, memberName, modulePath);
  }
}
