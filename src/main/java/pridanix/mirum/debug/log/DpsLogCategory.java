package pridanix.mirum.debug.log;

/**
 * Log categories allow for filtering {@link DpsLog} calls by category.
 */
public enum DpsLogCategory {
	ACTIVITY("ACTIVITY"), 
	/**
	 * Categories built with false are disabled for good; every call with them is dropped, errors
	 * included.
	 */
	ANALYTICS("ANALYTICS", false),
	ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"), 
	ARTICLE_DOWNLOAD("ARTICLE_DOWNLOAD"),
	ARTICLE_PROCESSING("ARTICLE_PROCESSING"),
	ARTICLE_UPDATE("ARTICLE_UPDATE"),
	ARTICLE_VIEW("ARTICLE_VIEW"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH_VIEW"),
	BACKDOOR("BACKDOOR"),
	BITMAP_POOLING("BITMAP_POOLING", false),
	BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
	BROWSE_VIEW("BROWSE_VIEW"),
	CHUNKS("CHUNKS"),
	CONFIG("CONFIG"),
	CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
	DATABASE("DATABASE"),
	DELIVERY("DELIVERY"),
	DOWNLOAD("DOWNLOAD"),
	IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),
	DRAWER("DRAWER"),
	ENTITLEMENT("ENTITLEMENT"),
	ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
	FILE_PURGE("FILE_PURGE"),
	FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
	FRAGMENT("FRAGMENT"),
	GESTURE("GESTURE", false),
	HTML("HTML"),
	HUD("HUD"),
	HYPERLINKS("HYPERLINKS"),
	JS_BRIDGE("JS_BRIDGE"),
	LIBRARY_VIEW("LIBRARY_VIEW"),
	LOGGING("LOGGING"),
	LOG_TEST("LOG_TEST"),
	MEMORY("MEMORY"),
	METERING("METERING"),
	MODEL("MODEL"),
	MSO("MSO"),
	NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
	NETWORK("NETWORK"),
	OFFERS("OFFERS"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PARSING("PARSING"),
	PAYWALL("PAYWALL"),
	PDF("PDF"),
	PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
	PDF_HYPER_LINK("PDF_HYPER_LINK"),
	PERFORMANCE("PERFORMANCE", false),
	PINNING("PINNING"),
	PLUGIN("PLUGIN"),
	PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
	PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
	PLUGIN_DEVICE("PLUGIN_DEVICE"),
	PLUGIN_USER("PLUGIN_USER"),
	PREFETCH("PREFETCH"),
	PREFLIGHT("PREFLIGHT"),
	PROOFING("PROOFING"),
	PURCHASING("PURCHASING"),
	PUSH("PUSH"),
	RENDERER("RENDERER", false),
	SCROLL_VIEW("SCROLL_VIEW"),
	SETTINGS("SETTINGS"),
	SHARED_RESOURCE("SHARED_RESOURCE"),
	TEMPORARY("TEMPORARY"),
	UPGRADE("UPGRADE"),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	VIEW_CONTROLLER("VIEW_CONTROLLER"),
	WEBVIEW("WEBVIEW");

	/**
	 * A {@link String} that will be used as the tag when the logging message
	 * is sent to the log.
	 */
	private final String _tag;

	/**
	 * Enabled unless the two-argument constructor turns it off; set only during construction.
	 */
	private boolean _isEnabled = true;

	/**
	 * The longest tags here, "IMAGE_SIZE_OPTIMIZATION" and "EXTERNAL_INTENT_HANDLER", are exactly
	 * 23 characters, so none is cut today.
	 */
	DpsLogCategory(String tag) {
		if (tag == null) {
			// A null tag becomes a placeholder so getTag never returns null.
			tag = "INVALIDTAG";
		}

		// Log tags are limited to 23 characters.
		this._tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
	}

	DpsLogCategory(String tag, boolean enabled) {
		// Tag handling runs first; the flag is then overridden.
		this(tag);
		_isEnabled = enabled;
	}

	/**
	 * @return True if the category is enabled.
	 */
	public boolean isEnabled() {
		return _isEnabled;
	}

	/**
	 * @return A tag suitable to display in a log viewer session.
	 */
	public String getTag() {
		return _tag;
	}
}
