/*
 * PluginManager.addPlugin calls setApplication first; start and stop come later.
 */
package imix.internal.plugin;

import imix.internal.Application;

public interface Plugin {
  public String getName();
  public void setApplication(Application application);
  public void start();
  public void stop();
}
