package unnamed;

/**
 * Where the analysis options come from: the server (PROD) or the local configuration (TESTING).
 */
public enum DeploymentMode {
  PROD,
  TESTING
}
