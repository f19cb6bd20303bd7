/*
 * Mutable settings of server URLs, local cache locations, a shortcut string id and user-agent
 * options, filled through setters after the no-argument constructor. FileDownloader builds its
 * request URL by appending a relative path to getBaseServerUrl. checkAllFieldsAreNotNull reports
 * whether the required settings have been supplied.
 */
package com.talrotra.lib.game.cache.files;

import java.io.File;
import java.util.HashMap;

public final class RemoteResourcesConfig {

	/**
	 * All reference settings start null until their setters are called.
	 */
	private String baseServerUrl = null;
	private String resourcesConfigRelativeUrl = null;

	private File baseCacheFolder = null;
	private File resourcesLocalConfigFile = null;

	private String staticResourcesPackUrl;
	private String staticResourcesMetaDataUrl;

	/**
	 * 0 means unset; checkAllFieldsAreNotNull treats it as missing.
	 */
	private int idStringGameShortcut = 0;
	private HashMap<String, String> userAgentOptions = null;

	public RemoteResourcesConfig() {
	}

	/**
	 * Besides the six references, it requires a non-zero idStringGameShortcut, and it ignores
	 * userAgentOptions, which may stay null. For example, a config with every string and file set
	 * but the id left at 0 returns false.
	 */
	public boolean checkAllFieldsAreNotNull() {

		return (baseServerUrl != null && baseCacheFolder != null && resourcesConfigRelativeUrl != null
				&& resourcesLocalConfigFile != null && staticResourcesPackUrl != null
				&& staticResourcesMetaDataUrl != null && idStringGameShortcut != 0);
	}

	public int getIdStringGameShortcut() {
		return idStringGameShortcut;
	}

	public void setIdStringGameShortcut(final int idStringGameShortcut) {
		this.idStringGameShortcut = idStringGameShortcut;
	}

	public File getBaseCacheFolder() {
		return baseCacheFolder;
	}

	public void setBaseCacheFolder(final File baseCacheFolder) {
		this.baseCacheFolder = baseCacheFolder;
	}

	public String getBaseServerUrl() {
		return baseServerUrl;
	}

	public void setBaseServerUrl(final String baseServerUrl) {
		this.baseServerUrl = baseServerUrl;
	}

	public String getResourcesConfigRelativeUrl() {
		return resourcesConfigRelativeUrl;
	}

	public void setResourcesConfigRelativeUrl(final String resourcesConfigRelativeUrl) {
		this.resourcesConfigRelativeUrl = resourcesConfigRelativeUrl;
	}

	public File getResourcesLocalConfigFile() {
		return resourcesLocalConfigFile;
	}

	public void setResourcesLocalConfigFile(final File resourcesLocalConfigFile) {
		this.resourcesLocalConfigFile = resourcesLocalConfigFile;
	}

	public String getStaticResourcesPackUrl() {
		return staticResourcesPackUrl;
	}

	public void setStaticResourcesPackUrl(final String staticResourcesPackUrl) {
		this.staticResourcesPackUrl = staticResourcesPackUrl;
	}

	public String getStaticResourcesMetaDataUrl() {
		return staticResourcesMetaDataUrl;
	}

	public void setStaticResourcesMetaDataUrl(final String staticResourcesMetaDataUrl) {
		this.staticResourcesMetaDataUrl = staticResourcesMetaDataUrl;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller show up in this config.
	 */
	public HashMap<String, String> getUserAgentOptions() {
		return userAgentOptions;
	}

	public void setUserAgentOptions(final HashMap<String, String> userAgentOptions) {
		this.userAgentOptions = userAgentOptions;
	}
}
