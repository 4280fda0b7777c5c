package pridanix.mirum.content.delegates;

/**
 * Lifecycle hooks that only HTML content has.
 */
public interface IHtmlLifecycle
{
    /**
     * Called once the web view has finished loading its page.
     */
    void onPageFinished();
}
