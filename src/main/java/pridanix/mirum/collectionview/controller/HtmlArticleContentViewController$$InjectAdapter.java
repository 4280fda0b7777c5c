/*
 * Fills the injected fields of HtmlArticleContentViewController through Dagger bindings. attach
 * asks the linker for bindings to ContentFactory, ArticleViewUtils and the members binding of
 * AbstractArticleContentViewController. getDependencies reports all three as members-injection
 * dependencies. injectMembers sets the two fields and then hands the same object to the superclass
 * binding. attach must run before injectMembers, because the binding fields stay null until then.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code pridanix.mirum.collectionview.controller.HtmlArticleContentViewController}
 * members.
 */
public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
  private Binding<ContentFactory> _contentFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    // The provide key is null and only a members key is given, so this binding injects an existing
    // instance rather than creating one, and it is not a singleton.
    super(null, "members/pridanix.mirum.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
  }
  

  @Override public void attach(Linker linker) {
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("pridanix.mirum.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("pridanix.mirum.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    // The superclass is requested with mustHaveInjections false, so a superclass with no injected
    // members is still accepted.
    supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/pridanix.mirum.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlArticleContentViewController object) {
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    // The superclass members are injected after this class's own two fields.
    supertype.injectMembers(object);
  }

}
