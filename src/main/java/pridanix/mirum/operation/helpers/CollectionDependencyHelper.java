/*
 * Brings a collection descriptor's elements, layout and content visibility up to date before the
 * collection is used. When the descriptor already has elements and a layout, the layout gets a
 * self link and the collection's card templates and is persisted. Otherwise one background task
 * fetches the elements over HTTP while another resolves the layout and refreshes it if it is a
 * shell. An optional third task asks the entitlement service about restricted content. A
 * CountDownLatch blocks the caller until every task ends, AtomicReferences carry results and
 * errors back, and for top level collections the first viewable element is then refreshed.
 */
package pridanix.mirum.operation.helpers;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.ContentVisibilityResponse;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.ContentDescriptor;
import pridanix.mirum.model.vo.ElementsDescriptor;
import pridanix.mirum.model.vo.LayoutDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.operation.refresh.EntityRefreshOperation;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance: the injected services are its only fields, and no per-call state is kept on
 * the object.
 */
@Singleton
public class CollectionDependencyHelper
{
    @Inject EntityDeliveryServiceParser _entityParser;
    @Inject EntityFactory   _entityFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SettingsService _settingsService;
    @Inject HttpUtils _httpUtils;
    @Inject EntitlementService _entitlementService;
    
    @Inject
    public CollectionDependencyHelper()
    {
    }

    public void updateDependencies(final CollectionDescriptor desc, boolean isTopLevelCollection, boolean shouldCheckForContentVisibility) throws Throwable
    {
        // If either the elements or the layout is missing, both are fetched; the local setup below
        // runs only when both are present.
        boolean shouldCheckForElementsAndLayout = desc.elements == null || desc.layout == null;

        if (!shouldCheckForElementsAndLayout)
        {
            // With elements and layout already in place, the descriptor is treated as fully loaded
            // rather than as a shell.
            desc.isShell = false;

            // Any existing link map on the layout is replaced by a new map that holds only the
            // self link.
            desc.layout.links = new HashMap<String, LinkDescriptor>();
            //add the self Href for the layout
            LinkDescriptor selfLink = new LinkDescriptor();
            // The layout's self link is built from the collection's "layout" link, so the layout
            // can be found again by that href.
            selfLink.name = "self";
            //the self link of the layout is the collection's layout link
            selfLink.href = desc.links.get("layout").href;
            desc.layout.links.put("self", selfLink);

            // selfHref mirrors the self link's href and is kept in its own field.
            desc.layout.selfHref = selfLink.href;

            //copy the card templates from the collection to its layout
            if (desc.cardTemplates != null)
            {
                // The layout takes over the collection's card templates and, now that it has them,
                // it is no longer treated as a shell.
                desc.layout.cardTemplates = desc.cardTemplates;
                desc.layout.isShell = false;
            }

            //persist the layout
            Layout layout = _entityFactory.getOrCreateLayout(desc.layout);
            // The layout is persisted on the calling thread; a failure here leaves the method
            // before any background task is queued.
            layout.persist();
        }

        //The count down latch allows us to do multiple checks for updated data
        final CountDownLatch latch = new CountDownLatch((shouldCheckForElementsAndLayout ? 2 : 0) + (shouldCheckForContentVisibility ? 1 : 0));
        // Background tasks write into these references and the caller reads them after
        // latch.await, which makes the writes visible. exception keeps only the last failure, so a
        // later task can overwrite an earlier error.
        final AtomicReference<ElementsDescriptor> elementsDesc = new AtomicReference<ElementsDescriptor>();
        final AtomicReference<ContentVisibilityResponse> contentVisibilityResponse = new AtomicReference<ContentVisibilityResponse>();
        final AtomicReference<Exception> exception = new AtomicReference<Exception>();

        if (shouldCheckForElementsAndLayout) {
            // Checked on the caller's thread so that a descriptor without links fails at once
            // rather than inside a task.
            if (desc.links == null) {
                throw new Exception("No links in Collection descriptor.");
            }
            //The elements link may be null, in which case no elements are requested
            final LinkDescriptor elementsLink = desc.links.get("elements");

            // The layout link may also be missing; in that case the layout task only counts down
            // the latch.
            final LinkDescriptor layoutLink = desc.links.get("layout");

            // Elements task: issues a blocking HTTP GET on an executor thread and parses the
            // response into an ElementsDescriptor.
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Requesting Elements: %s", desc.name);

                    try
                    {
                        // With no elements link, elementsDesc stays null and desc.elements is left
                        // unchanged later on.
                        if(elementsLink != null) {
                            // The descriptor holds the href, which the settings service turns into
                            // the delivery URL that is requested.
                            String url = _settingsService.createDeliveryUrl(elementsLink.href);
                            Request request = _httpUtils.createRequestBuilder()
                                            .url(url)
                                            .addHeader("Accept", VersionedEntityMimeTypes.VIEW_ELEMENTS)
                                            .build();

                            OkHttpClient client = _httpUtils.getHttpClient();
                            // execute() blocks this executor thread until the response headers
                            // arrive; the caller is already waiting on the latch.
                            Response response = client.newCall(request).execute();

                            ResponseBody body = null;

                            try
                            {
                                body = response.body();
                                DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Response: %s", desc.name);
                                // Both a success status and the expected elements MIME type are
                                // required; for example, a 500 response records "Invalid Server
                                // Response: 500" as the cause.
                                if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW_ELEMENTS))
                                {
                                    elementsDesc.set(_entityParser.parseElements(body.byteStream()));
                                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Elements Done Parsing: %s", desc.name);
                                }
                                else
                                {
                                    exception.set(new Exception("Elements update failed", new Exception("Invalid Server Response: " + response.code())));
                                }
                            }
                            finally
                            {
                                // The body is closed on every path, whether or not parsing
                                // succeeded; a failure to close is ignored so it cannot replace
                                // the result already recorded.
                                if(body != null) {
                                    try {
                                        body.close();
                                    } catch(IOException e) {
                                        //ignore
                                    }
                                }
                            }

                        }
                    }
                    catch (IOException e)
                    {
                        // Network failures are wrapped with the same message as parse failures so
                        // the caller sees one error type for the elements step.
                        exception.set(new Exception("Elements update failed", e));
                    }
                    catch (EntityDeliveryServiceParserException e)
                    {
                        exception.set(new Exception("Elements update failed", e));
                    } finally {
                        // The count-down sits in finally so that the latch still reaches zero when
                        // the task fails; the same holds for any exception not caught here, which
                        // leaves this task without recording an error.
                        latch.countDown();
                    }
                }
            });

            // Layout task: turns the layout link into a descriptor, persists the entity and
            // refreshes it while it is still a shell.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(layoutLink != null) {
                            // This local desc is the layout descriptor and hides the collection
                            // descriptor of the enclosing method inside this block.
                            LayoutDescriptor desc = _entityParser.linkToLayoutDescriptor(layoutLink);
                            Layout layout = _entityFactory.getOrCreateLayout(desc);

                            try {
                                // A persist failure is recorded, but the task still goes on to the
                                // shell check and refresh.
                                layout.persist();
                            } catch(SQLException e) {
                                exception.set(e);
                            }

                            // A shell layout is refreshed and waited for on this executor thread;
                            // any end state other than COMPLETED is recorded as a failure.
                            if(layout.isShell()) {
                                try {
                                    EntityRefreshOperation op = layout.refresh();
                                    op.waitForCompletion();
                                    if(!op.getState().equals(OperationState.COMPLETED)) {
                                        exception.set(new Exception("Failed to update Layout"));
                                    }
                                } catch(InterruptedException e) {
                                    exception.set(new Exception("Layout update was interrupted", e));
                                } catch(OperationException e) {
                                    exception.set(new Exception("Layout update didn't start correctly", e));
                                }
                            }
                        }
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // Content visibility task: runs alongside the other tasks and adds one to the latch count.
        if (shouldCheckForContentVisibility) {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check: %s", desc.name);
                    try
                    {
                        // Stores null when the descriptor has no restricted collection map, and
                        // the result is then ignored below.
                        contentVisibilityResponse.set(checkRestrictedContentVisibility(desc));
                    }
                    catch (IOException e)
                    {
                        exception.set(new Exception("Check content visibility failed", e));
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        // The latch count is 2 for elements and layout plus 1 for visibility; for example, when
        // both checks are needed it is 3, and when neither is needed it is 0 and await returns at
        // once.
        latch.await();

        // Any recorded failure is rethrown only after all tasks have finished, and the fetched
        // elements and visibility results are then dropped.
        if (exception.get() != null)
        {
            throw exception.get();
        }

        // desc.elements is overwritten only when a fetch produced a result, so existing elements
        // survive when there is no elements link.
        if (elementsDesc.get() != null)
        {
            desc.elements = elementsDesc.get();
        }

        if (contentVisibilityResponse.get() != null) {
            desc.contentVisibilityResponse = contentVisibilityResponse.get();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Content Visibility Check Done: %s", desc.name);
        }

        // This step runs after desc.elements has been updated, because it reads the first element
        // from it.
        if(isTopLevelCollection) {
            updateTLCDependencies(desc);
        }
    }

    /**
     * Returns null without any request when the descriptor has no restricted collection map; an
     * IOException from the entitlement service is passed up to the caller.
     */
    public ContentVisibilityResponse checkRestrictedContentVisibility(CollectionDescriptor desc) throws IOException {
        ContentVisibilityResponse res = null;
        if (desc.restrictedCollectionMap != null) {
            res = _entitlementService.getContentVisibility(desc.restrictedCollectionMap);
        }
        return res;
    }

    /**
     * Refreshes the first viewable element (article or collection) of a top level collection
     * if it is still a shell.
     */
    private void updateTLCDependencies(CollectionDescriptor desc) throws Throwable {
        //Get the first viewable entity and refresh it (article or collection)
        ContentDescriptor cd = getFirstViewableContentDescriptor(desc.elements);
        // Fails both when there are no elements and when none of them is an article or a
        // collection.
        if(cd == null) {
            throw new Exception("Top level collection " + desc.title + " does not contain any viewable elements");
        }

        Entity firstViewableEntity = _entityFactory.getOrCreateEntity(cd);

        // Only shell entities are refreshed, and the caller waits for that refresh; an entity that
        // is already loaded is left as it is.
        if (firstViewableEntity != null && firstViewableEntity.isShell()) {
            try {
                EntityRefreshOperation op = firstViewableEntity.refresh();
                op.waitForCompletion();
                if(!op.getState().equals(OperationState.COMPLETED)) {
                    throw new Exception("Failed to update first top level entity");
                }
            } catch(InterruptedException e) {
                throw new Exception("Entity update was interrupted", e);
            } catch(OperationException e) {
                throw new Exception("Entity update didn't start correctly", e);
            }
        }
    }

    /**
     * Returns the first element, in list order, that is a CollectionDescriptor or an
     * ArticleDescriptor, skipping every other kind of content; it returns null when the elements
     * descriptor is null or has no such element.
     */
    private ContentDescriptor getFirstViewableContentDescriptor(ElementsDescriptor elementsDescriptor) {
        if(elementsDescriptor != null) {
            for(ContentDescriptor descriptor : elementsDescriptor.elements) {
                if(descriptor instanceof CollectionDescriptor || descriptor instanceof ArticleDescriptor) {
                    return descriptor;
                }
            }
        }
        return null;
    }

}
