/*
 * Classifies articles and sideloaded folders and turns stored scroll state into pixel offsets for
 * the collection view. The HTML checks and getHtmlArticleUri treat an article as HTML in three
 * cases: it is served from PhoneGap, its manifest has an HTML index type, or it has exactly one
 * HtmlAsset tile. needsUpdateOperation combines the shell check with the entitlement checks. Along
 * the way, needsSynchronousEntitlementRefresh may queue a collection refresh on the injected
 * executor, so that field must be injected before it is called.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.articlemodel.HtmlAsset;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ArticleScrollPosition;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.ScrollPosition;
import pridanix.mirum.model.Tile;
import pridanix.mirum.model.enums.AccessState;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils
{
    /**
     * Filled by the injection adapter and used only to run asynchronous collection entitlement
     * refreshes.
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Result kinds of getSideloadedDirectoryType.
     */
    public enum DirectoryType
    {
        ARTICLE_COLLECTION, FOLIO_ARTICLE, JUPITER_ARTICLE, NONE
    }

    @Inject
    public ArticleViewUtils()
    {
    }

	public boolean isHtmlArticle(ContentElement<?> contentElement)
	{
		// The Jupiter rule is checked first; either rule alone is enough.
		return isJupiterHtmlArticle(contentElement) || isLegacyHtmlArticle(contentElement);
	}
	
	public boolean isJupiterHtmlArticle(ContentElement<?> contentElement)
	{
		boolean isHtmlArticle = false;
		if (contentElement instanceof Article)
		{
			Article article = (Article) contentElement;
			// A PhoneGap-served article counts as HTML without its manifest being looked at.
			if (article.isServedFromPhoneGap())
			{
				isHtmlArticle = true;
			}
			else
			{
				ArticleManifestDescriptor manifest = article.getManifest();
				// A missing manifest means the article is not HTML under this rule.
				isHtmlArticle = manifest != null && manifest.isHtmlIndexType();
			}
		}

		return isHtmlArticle;
	}

	public boolean isLegacyHtmlArticle(ContentElement<?> contentElement)
	{
		boolean isHtmlArticle = false;
		if (contentElement instanceof Article)
		{
			List<Tile> tiles = ((Article) contentElement).getTiles();
			// Only a single tile qualifies, so an article with zero tiles or several tiles is
			// never legacy HTML.
			isHtmlArticle = tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset;
		}

		return isHtmlArticle;
	}

	public Uri getHtmlArticleUri(Article article)
	{
		Uri uri;

		if (article.isServedFromPhoneGap())
		{
			// The content href is parsed as-is and is not resolved against the article root.
			return Uri.parse(article.getContentHref());
		}

		// Jupiter
		ArticleManifestDescriptor manifest = article.getManifest();
		// Calling equals on the literal makes a null indexType fall through to the legacy branch
		// instead of throwing.
		if (manifest != null && "text/html".equals(manifest.indexType))
		{
			// indexHRef is resolved relative to the article's root directory.
			File articleHtml = new File(article.getRoot(), manifest.indexHRef);
			uri = Uri.fromFile(articleHtml);
		}
		else
		{ // Legacy
			List<Tile> tiles = article.getTiles();
			if (tiles.size() == 1 && tiles.get(0).content instanceof HtmlAsset)
			{
				File articleHtml = new File(article.getRoot(), tiles.get(0).content.source);
				uri = Uri.fromFile(articleHtml);
			}
			else
			{
				// Null when none of the three HTML cases applies, so callers must check for it.
				uri = null;
			}
		}

		return uri;
	}
	
	/**
	 * @param directory the sideloaded directory to inspect
	 * @return JupiterArticle when containing a manifest from a Jupiter folio,
	 *         FolioArticle when containing the manifest from a Folio folio,
	 *         ArticleCollection when directory is a download directory with articles from
	 *         Jupiter or Folio, or
	 *         None when it doesn't seem to contain anything matching these criteria
	 */
	public DirectoryType getSideloadedDirectoryType(File directory)
	{
        DirectoryType directoryType;

        boolean hasJupiterManifest = false;
        boolean hasFolioManifest = false;
        boolean hasSubJupiterManifest = false;
        boolean hasSubFolioManifest = false;
        
        // listFiles returns null when the path is not a readable directory, which leads to NONE.
        File[] directoryItems = directory.listFiles();
        if (directoryItems != null)
        {
            for (File item : directoryItems)
            {
                if (item != null)
                {
                    // A compareToIgnoreCase result of zero gives a case-insensitive match, so
                    // "MANIFEST.XML" also counts.
                    if ("manifest.xml".compareToIgnoreCase(item.getName()) == 0)
                    {
                        hasJupiterManifest = true;
                        // keep going to see if this is an article collection
                    }
                    else if ("Folio.xml".compareToIgnoreCase(item.getName()) == 0)
                    {
                        hasFolioManifest = true;
                        // keep going to see if this is an article collection
                    }
                    // check for manifests in sub-directories (ie for article collections)
                    else if (item.isDirectory())
                    {
                        // Only one level of subdirectories is scanned; deeper manifests are not
                        // seen.
                        File[] subDirectoryItems = item.listFiles();

                        if(subDirectoryItems != null) {
                            for (File subItem : subDirectoryItems)
                            {
                                if(subItem != null) {
                                    // The guards skip checks for a flag that is already set; flags
                                    // only ever go from false to true.
                                    if (!hasSubFolioManifest && "Folio.xml".compareToIgnoreCase(subItem.getName()) == 0)
                                    {
                                        hasSubFolioManifest = true;
                                    }
                                    else if (!hasSubJupiterManifest && "manifest.xml".compareToIgnoreCase(subItem.getName()) == 0)
                                    {
                                        hasSubJupiterManifest = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // A top-level manifest.xml wins even when subdirectories also hold manifests. Folio.xml at
        // the top with no Folio.xml below gives FOLIO_ARTICLE, and Folio.xml both at the top and
        // below gives ARTICLE_COLLECTION. A Folio.xml that appears only in subdirectories gives
        // NONE.
        if (hasJupiterManifest)
        {
            directoryType = DirectoryType.JUPITER_ARTICLE;
        }
        else if (hasFolioManifest && !hasSubFolioManifest)
        {
            directoryType = DirectoryType.FOLIO_ARTICLE;
        }
        else if (hasSubJupiterManifest || (hasFolioManifest && hasSubFolioManifest))
        {
            directoryType = DirectoryType.ARTICLE_COLLECTION;
        }
        else
        {
            directoryType = DirectoryType.NONE;
        }

        return directoryType;
	}

    public boolean needsUpdateOperation(Article article, Collection collection) {
        // Because of short-circuiting, no entitlement check runs and no asynchronous refresh is
        // queued when a shell refresh is already needed.
        return needsRefresh(article)
               || (needsSynchronousEntitlementRefresh(collection, article)
                   && needsEntitlementRefresh(article));
    }

	public boolean needsRefresh(ContentElement contentElement) {
		// Only non-sideloaded shells need fetching; sideloaded content is used as found.
		return contentElement.isShell() && !contentElement.isSideloaded();
	}

	public boolean needsEntitlementRefresh(ContentElement contentElement) {
		boolean needsUpdate;
		// Collection is tested before Article; any other ContentElement type throws.
		if (contentElement instanceof Collection) {
			needsUpdate = !((Collection)contentElement).hasEntitlement();
		}
		else if (contentElement instanceof Article) {
			Article article = (Article)contentElement;
			// Sideloaded and FREE articles never need an entitlement refresh.
			needsUpdate =
					!contentElement.isSideloaded()
					&& article.getAccessState() != AccessState.FREE
					&& !contentElement.hasEntitlement();
		}
		else {
			throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
		}
		return needsUpdate;
	}

    public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article) {
        boolean needsSynchronousRefresh = false;
        // For a free article, the collection refresh runs in the background and the method returns
        // false, so the caller is not blocked. For any other access state, it returns true so the
        // caller refreshes synchronously.
        if (needsEntitlementRefresh(collection)) {
            if(article.getAccessState() == AccessState.FREE) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        collection.refreshEntitlements();
                    }
                });
            }
            else {
                needsSynchronousRefresh = true;
            }
        }
        return needsSynchronousRefresh;
    }
	
	public int calculateArticleOffset(CollectionElement ce, Article article, int unscaledPageGap)
	{
		int outputOffset = 0;
		// The offset stays 0 when the element, the article or the scroll position is missing, or
		// when the article has no tiles.
		if (ce != null && article != null)
		{
			ScrollPosition sp = ce.getScrollPosition();
			List<Tile> tiles = article.getTiles();
			if (sp != null && !tiles.isEmpty())
			{
				boolean isALargeTabletHorizontalArticle = (article.getLayoutPolicy() == LayoutType.HORIZONTAL);
				// The cast assumes every stored position is an ArticleScrollPosition.
				ArticleScrollPosition articleScrollPosition = (ArticleScrollPosition) sp;
				if (articleScrollPosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET)
				{
					int focusIndex = 0;
					double fractionOffset = articleScrollPosition.getFractionOffset();

					// Here fractionOffset is a percentage of the summed tile lengths. The loop
					// subtracts whole tiles until the remainder fits, leaving fractionOffset as a
					// fraction within that tile. For example, heights 1000 and 1000 at 75 give a
					// length of 1500, which becomes focusIndex 1 with fraction 0.5.
					if (articleScrollPosition.isPercentage())
					{
						int totalOffset = 0;
						for (Tile tile : tiles)
						{
							totalOffset += (isALargeTabletHorizontalArticle ? tile.bounds.width() : tile.bounds.height());
						}

						double pageOffsetPercentage = fractionOffset / 100;
						double lengthAlongTotalPages = pageOffsetPercentage * totalOffset;
						double lengthAlongCurrentPage;

						for (Tile tile : tiles)
						{
							lengthAlongCurrentPage = (isALargeTabletHorizontalArticle ? tile.bounds.width() : tile.bounds.height());

							// The strict comparison keeps an exact boundary on the earlier tile.
							// For example, 50% of 2000 becomes tile 0 with fraction 1.0.
							if (lengthAlongTotalPages - lengthAlongCurrentPage > 0)
							{
								lengthAlongTotalPages -= lengthAlongCurrentPage;
								focusIndex++;
								continue;
							}
							else
							{
								fractionOffset = lengthAlongTotalPages / lengthAlongCurrentPage;
								break;
							}
						}
					}
					else
					{
						// Here fractionOffset is used directly as the fraction within the given
						// tile.
						focusIndex = articleScrollPosition.getFocusIndex();
					}

					// An index of -1, or one past the end (such as a percentage above 100), lands
					// at the start of the last tile. Any other negative index lands at the start
					// of the first tile.
					if (focusIndex == -1 || focusIndex >= tiles.size())
					{
						fractionOffset = 0.0;
						focusIndex = tiles.size() - 1;
					}
					else if (focusIndex < 0)
					{
						focusIndex = 0;
						fractionOffset = 0.0;
					}

					Rect bounds = tiles.get(focusIndex).bounds;
					if (isALargeTabletHorizontalArticle)
					{
						// Horizontal layout adds a fraction of the tile width to its left edge,
						// and no page gap is added.
						outputOffset = bounds.left +  (int) (Math.round((bounds.width() * fractionOffset))); 
					}
					else
					{
						// The page gap is added focusIndex times. For example, focusIndex 2
						// with a gap of 20 adds 40.
						outputOffset = bounds.top + (int) (Math.round((bounds.height() * fractionOffset))) + (focusIndex * unscaledPageGap);
					}
				}
				else
				{
					// use the PixelOffset
					outputOffset = articleScrollPosition.getPixelOffset();
				}
			}
		}
		
		return outputOffset;
	}
}
