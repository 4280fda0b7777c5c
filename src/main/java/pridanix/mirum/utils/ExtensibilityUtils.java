package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for checking plugin extensibility status
 */

@Singleton
public class ExtensibilityUtils
{

    @Inject PreferencesService _preferencesService;

    @Inject
    public ExtensibilityUtils()
    {
    }

    /**
     * Checks if extensibility should be enabled for a given content element.
     *
     * @param contentElement The content element for which extensibility is being checked.
     *
     * @return boolean indicating whether extensibility is enabled or not.
     */
    public boolean isExtensibilityEnabled(ContentElement contentElement)
    {
        // A set preference overrides the per-article check either way. Null means the preference
        // is unset.
        Boolean isEnabled = _preferencesService.getBoolean("EnableExtensibility");
        if (isEnabled == null)
        {
            // without a preference, only trusted articles are enabled
            isEnabled = (contentElement instanceof Article) && ((Article)contentElement).isTrusted();
        }
        // contentElement must be non-null; it is dereferenced here even when the preference
        // decided the result.
        DpsLog.v(DpsLogCategory.PLUGIN, "%s isExtensibilityEnabled=%b", contentElement.getEntityId(), isEnabled);
        return isEnabled;
    }
}
