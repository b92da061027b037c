/*
 * Names the two places a plist can be loaded from: a local file or a server.
 */
package com.tormerio.config;

public enum PlistSource {
	HSPlistLoaderSourceLocalFile, HSPlistLoaderSourceServer
}
