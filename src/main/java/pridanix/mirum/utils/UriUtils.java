package pridanix.mirum.utils;

import pridanix.mirum.InAppBrowserActivity;
import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

import javax.inject.Inject;

/**
 * A collection of useful Uri utilities.
 */
public final class UriUtils
{
    /**
     * Dagger fills these static fields by static injection. handleUri reads both, so it must not
     * run before that injection.
     */
    @Inject static ExternalIntentHandler _externalIntentHandler;
    @Inject static SharedResourceUtils _sharedResourceUtils;

    /**
     * Every member is static, so instances carry no state.
     */
    @Inject
    public UriUtils()
    {
    }

    /**
     * Converts a URI string into a URI.
     * @param uriString the string to convert
     * @return the converted URI
     */
    public static Uri stringToAndroidUri(String uriString)
    {
        return Uri.parse(uriString);
    }
    
    /**
     * Resolves two URIs, rootUri and kidUri. If kidUri may be absolute or relative and may contain path segments and
     * barebones query parameters. This method can handle files and fragments as well.
     * @param rootUri the resolved compound URI's root
     * @param kidUri the root compound URI's kid
     * @return the resolved URI
     */
    public static Uri resolveUri(Uri rootUri, String kidUri)
    {
        // An absolute kidUri, one with a scheme, is returned as parsed and rootUri is ignored.
        Uri resolvedUri = stringToAndroidUri(kidUri);
        
        if (!resolvedUri.isAbsolute())
        {
            // We don't really want to append query parameters to a relative URI. However, the SDK will use query
            // parameters (e.g. pageview) as markers to indicate a document being resolved within an interactive
            // object. Therefore, we need a way to resolve query paramteres, so that they are not beeing ignored.
            Uri.Builder uriBuilder = rootUri.buildUpon();

            // Don't use appendenPath, since the path might include percentage signs, which are not interpreted as octet
            // characters, but as literals.
            uriBuilder.appendEncodedPath(resolvedUri.getEncodedPath());

            String fragment = resolvedUri.getEncodedFragment();
            if (rootUri.getScheme().equalsIgnoreCase("file") && (fragment == null ||
                                                                 !kidUri.matches("^.*.[pP][dD][fF]#[0-9]+$")))
            {
                // By default Android will escape a url when using "appendPath("subpath");". However, we do not want
                // that to happen, that's why "withAppendedPath" is being used.
                resolvedUri = Uri.withAppendedPath(rootUri, kidUri);
            }
            else
            {
                // Use the uriBuilder.

                if (fragment != null)
                {
                    // Replaces any fragment rootUri carried rather than combining the two.
                    uriBuilder.encodedFragment(fragment);
                }

                // When the kid has no query, rootUri's own query stays. Otherwise the kid's query
                // replaces it whole.
                String query = resolvedUri.getEncodedQuery();
                if (query != null)
                {
                    uriBuilder.encodedQuery(query);
                }

                resolvedUri = uriBuilder.build();
            }
        }
        return resolvedUri;
    }
    
    /**
     * Converts a File-URI into a File.
     * @param fileUri the uri to convert
     * @return the converted File
     */
    public static File fileFromUri(Uri fileUri)
    {
        if (fileUri == null)
        {
            // Checked explicitly so a null fails here and not inside a Uri call.
            throw new NullPointerException("URI must not be null.");
        }
        if (fileUri.isRelative() || !isFileUri(fileUri))
        {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }
        // getPath returns the decoded path, so "%20" in the URI becomes a space in the file name.
        return new File(fileUri.getPath());
    }
    
    /**
     * Determines if a URI points to a local file.
     * @param uri the uri to check
     * @return true, if points to a file; otherwise false
     */
    public static boolean isFileUri(Uri uri)
    {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Determines if a URI points to an HTTP resource.
     * @param uri the URL to check
     * @return true if URI points to a HTTP resource; otherwise false
     */
    public static boolean isHttpUri(Uri uri)
    {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Determines if a URI's resource is available, i.e. either an existing file or an HTTP resource when internet is available.
     * @param uri the URI to check
     * @param networkUtils the network utility class
     * @return true if the URI's resource is available; otherwise false
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
    {
        // Files must exist. http and https need the network to be online. Any other scheme, such
        // as mailto, counts as resolvable without any check.
        return (isFileUri(uri) && fileFromUri(uri).exists()) || (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline())); // NOPMD
    }

    /**
     * Combines two parts of a file path, ensuring that exactly one slash character is inserted between the parts, i.e.:<p>
     * <code><pre>
     * combine("part1", "part2") -> "part1/part2"
     * combine("part1/", "part2") -> "part1/part2"
     * combine("part1", "/part2") -> "part1/part2"
     * combine("part1/", "/part2") -> "part1/part2"
     * </pre></code>
     * @param part1 the first part of the path
     * @param part2 the second part of the path
     * @return the combined path, using "/" as separator
     */
    public static String combinePathParts(String part1, String part2)
    {
        String result = null;
        // This first branch covers exactly one side having the slash. Only one leading slash of
        // part2 is dropped, so "a//" + "/b" gives "a//b". An empty part1 gives "" + "b" -> "/b".
        if ((part1.endsWith("/") && !part2.startsWith("/")) || (!part1.endsWith("/") && part2.startsWith("/")))
        {
            result = part1 + part2;
        }
        else if (part1.endsWith("/") && part2.startsWith("/"))
        {
            result = part1 + part2.substring(1);
        }
        else
        {
            result = part1 + "/" + part2;
        }
        return result;
    }
    
    /**
     * Gets the media type associated with the specified URI.
     * @param uri the URI to query
     * @return the associated media type, or null if none could be recognized
     */
    public static String getMimeType(Uri uri)
    {
        // The type comes from the extension in the URI text only. The resource itself is never
        // inspected.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return (extension != null) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }
    
    /**
     * Handles an URI pointing to a resource that is relative to an article, optionally opening it within the app.
     * @param contentElement the content element the uri is relative to
     * @param uri the uri to open
     * @param openInApp a value indicating whether the resource should be open within the app
     */
    public static void handleUri(ContentElement contentElement, Uri uri, boolean openInApp)
    {
        String mimeType = getMimeType(uri);
        // No recognised type counts as HTML, so an extensionless web link opens in the in-app
        // browser.
        if (openInApp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html")))
        {
            // This needs a foreground activity. Without one, nothing opens and only an error is
            // logged.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null)
            {
                Intent newActivityIntent = new Intent(currentActivity, InAppBrowserActivity.class);
                newActivityIntent.putExtra("url", uri.toString());
                // The instanceof test already excludes null. Only articles pass their id.
                if (contentElement != null && contentElement instanceof Article)
                {
                    newActivityIntent.putExtra("articleId", contentElement.getId());
                }
                // An InAppBrowserActivity already in the task is brought to the front instead of a
                // second one being stacked.
                newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
                // Start the InAppBrowserActivity.
                currentActivity.startActivity(newActivityIntent);
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        }
        else
        {
            // Non-HTML types, and every URI when openInApp is false, go to the external handler.
            Uri newUri = uri; // Assume that mailto:x@y.z is handled correctly.
            if (contentElement != null && contentElement instanceof Article)
            {
                // Only article-relative URIs are rewritten through shared resources.
                newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)contentElement, uri);
            }
            
            _externalIntentHandler.handleUri(newUri);
        }
    }        
}
