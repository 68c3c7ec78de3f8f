package unnamed;

import java.nio.file.Path;

/** One scanned root (a class directory, a jar or a project folder); entry names are relative to it. */
public final class EntryPoint {

  /**
   * Equality and hash use the path only, so classes of one root collect under one map key.
   */
  public final Path basePath;

  public EntryPoint(Path basePath) {
    this.basePath = basePath;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EntryPoint && basePath.equals(((EntryPoint) o).basePath);
  }

  @Override
  public int hashCode() {
    return basePath.hashCode();
  }

  @Override
  public String toString() {
    return basePath.toString();
  }
}
