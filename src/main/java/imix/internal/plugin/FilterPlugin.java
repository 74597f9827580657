/*
 * Joins the plugin lifecycle with the send and receive filter hooks.
 */
package imix.internal.plugin;

public interface FilterPlugin extends Plugin, FilterMessage {

}
