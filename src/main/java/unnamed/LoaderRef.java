package unnamed;

import com.ibm.wala.types.ClassLoaderReference;

/** The WALA class loaders the analysis names. */
public final class LoaderRef {

  /** The loader of the application's own classes. */
  public static final ClassLoaderReference PRIMARY = ClassLoaderReference.Application;

  /**
   * Constants only; never instantiated.
   */
  private LoaderRef() {
  }
}
