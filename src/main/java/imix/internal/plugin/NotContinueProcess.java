/*
 * Checked exception that EventPlugin's two before-hooks may throw; PluginManager lets it escape,
 * so later plugins are not called.
 */
package imix.internal.plugin;

public class NotContinueProcess extends Exception {

  public NotContinueProcess() {
    super();
  }

  public NotContinueProcess(String message, Throwable cause) {
    super(message, cause);
  }

  public NotContinueProcess(String message) {
    super(message);
  }

  public NotContinueProcess(Throwable cause) {
    super(cause);
  }

}
