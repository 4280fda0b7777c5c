package pridanix.mirum.webview;

import pridanix.mirum.model.ContentElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the web view clients used by the in-app browser, so they can be injected and replaced.
 */
@Singleton
public class WebViewClientFactory {

    @Inject
    public WebViewClientFactory() {
    }

    /**
     * Returns a new client on every call. Links relative to an article are resolved through its
     * shared resources; a null or non-article element loads URLs as they are.
     *
     * @param contentElement the element the browsed link came from, or null.
     */
    public InAppBrowserClient createInAppBrowserClient(ContentElement contentElement) {
        return new InAppBrowserClient(contentElement);
    }
}
