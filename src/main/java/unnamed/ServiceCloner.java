package unnamed;

import org.lorlerix.agent.client.LorlerixService;

/**
 * Hands each batch check a service client configured like the original. The file-backed client
 * keeps no per-request state, so the original is shared.
 */
public class ServiceCloner {

  private final LorlerixService service;

  public ServiceCloner(LorlerixService service) {
    this.service = service;
  }

  /**
   * Returns the same instance on every call, so all batch checks share it.
   */
  public LorlerixService newService() {
    return service;
  }
}
