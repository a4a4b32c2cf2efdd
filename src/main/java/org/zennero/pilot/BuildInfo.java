/*
 * Holds the app build's version label as a single string constant.
 */
package org.zennero.pilot;

final class BuildInfo {
	static final String VERSION = "0.8.0-test";
}
