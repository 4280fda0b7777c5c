/*
 * Refreshes a layout and, before applying it, makes sure its card templates are loaded.
 * processDependencies creates or fetches each card template listed under the descriptor's
 * cardTemplates link and persists it. For shells it queues a refresh on the background executor,
 * then waits on a latch until every template is accounted for. Worker threads record failures in a
 * shared field that is rethrown once waiting ends, which stops the layout update.
 */
package pridanix.mirum.operation.refresh;

import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.vo.CardTemplateDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LayoutDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class LayoutRefreshOperation extends EntityRefreshOperation {

    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Written by worker threads and read after the latch opens; countDown happens-before await
     * returns, so the write is visible there.
     */
    private Exception _exception;

    private final Layout _layout;

    public LayoutRefreshOperation(Layout layout) {
        super(layout);

        _layout = layout;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {

        LayoutDescriptor desc = (LayoutDescriptor) newDesc;
        LinkDescriptor link = desc.links.get("cardTemplates");
        if (link != null) {
            List<CardTemplateDescriptor> cardTemplateDescriptors = (List<CardTemplateDescriptor>) link.otherData.get("cardTemplates");

            // Each template counts down once, either directly or in its runnable's finally; e.g.
            // three templates with two shells give one immediate count and two from workers. An
            // empty list gives a zero latch, and await returns at once.
            CountDownLatch latch = new CountDownLatch(cardTemplateDescriptors.size());

            for (CardTemplateDescriptor cardTemplateDescriptor : cardTemplateDescriptors) {
                CardTemplate template = _entityFactory.getOrCreateCardTemplate(cardTemplateDescriptor);
                template.persist();

                if (template.isShell()) {
                    _executor.execute(refreshCardTemplate(template, latch));
                } else {
                    latch.countDown();
                }
            }
            latch.await();

            if (_exception != null) {
                throw _exception;
            }
        }
    }

    private Runnable refreshCardTemplate(final CardTemplate template, final CountDownLatch latch) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    EntityRefreshOperation op = template.refresh();
                    op.waitForCompletion();

                    // Any state other than COMPLETED is a failure; when several templates fail,
                    // the last write wins.
                    if (!op.getState().equals(OperationState.COMPLETED)) {
                        _exception = new Exception("Failed to refresh CardTemplate");
                    }
                } catch (InterruptedException e) {
                    _exception = new Exception("CardTemplate update was interrupted", e);
                } catch (OperationException e) {
                    _exception = new Exception("CardTemplate update didn't start correctly", e);
                } finally {
                    latch.countDown();
                }
            }
        };
    }

    @Override
    public String getThreadDescription() {
        return _layout.toString();
    }
}
