/*
 * Wires ArticleViewUtils into Dagger's object graph. attach asks the Linker for the
 * BackgroundExecutor binding, and getDependencies reports it as a members-injection dependency.
 * get builds an instance through the no-argument constructor, then injectMembers fills its
 * _executor field from that binding. attach must run before get or injectMembers, because
 * _executor stays null until then.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger-compiler}-generated implementation of {@link Binding} for the {@link ArticleViewUtils}.
 *
 * @see ArticleViewUtils
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils>
                                                   implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
    private Binding<BackgroundExecutor> _executor;
    public ArticleViewUtils$$InjectAdapter() {
        // The first key provides instances and the "members/" key injects fields; the true flag
        // marks the binding as a singleton, matching @Singleton on ArticleViewUtils.
        super("pridanix.mirum.collectionview.controller.ArticleViewUtils", "members/pridanix.mirum.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
    }

    @Override()
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("pridanix.mirum.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
    }

    @Override()
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_executor);
    }

    @Override()
    public ArticleViewUtils get() {
        ArticleViewUtils result = new ArticleViewUtils();
        injectMembers(result);
        return result;
    }

    @Override()
    public void injectMembers(ArticleViewUtils object) {
        object._executor = _executor.get();
    }

}
