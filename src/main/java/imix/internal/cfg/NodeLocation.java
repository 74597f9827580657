/*
 * Two-valued enum telling a local node apart from a remote one.
 */
package imix.internal.cfg;

public enum NodeLocation {
	LOCAL, REMOTE
}
