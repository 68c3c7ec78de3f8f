package unnamed;

import com.ibm.wala.types.TypeName;

/** Parses class names into WALA type names. */
public final class TypeNameParser {

  private TypeNameParser() {
  }

  /** {@code p.Main}, {@code p/Main} or {@code Lp/Main} as the type name {@code Lp/Main}. */
  public static TypeName parse(String className) {
    String name = className.replace('.', '/');
    // Dotted names always gain L; p/Main becomes Lp/Main, and Lp/Main stays unchanged.
    if (className.contains(".") || !(name.startsWith("L") && name.contains("/"))) {
      name = "L" + name;
    }
    return TypeName.string2TypeName(name);
  }
}
