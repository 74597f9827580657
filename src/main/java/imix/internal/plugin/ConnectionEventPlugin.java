package imix.internal.plugin;

import imix.internal.connection.Connection;

/**
 * Called by PluginManager when a connection fails, only while the manager is enabled.
 */
public interface ConnectionEventPlugin extends Plugin {
/**
 * Called after the connection has failed.
 * @param connection
 */
public void afterConnectionFailed(Connection connection);
}
