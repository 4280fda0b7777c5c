/*
 * Lets Dagger perform members injection on ArticleUpdateOperationList, which is never provided by
 * this binding itself. attach asks the linker for the ArticleViewUtils binding and for
 * OperationList's members binding, getDependencies reports both, and injectMembers uses them.
 * attach must run before injectMembers, because both binding fields stay null until then.
 */
package pridanix.mirum.operation.article;

public final class ArticleUpdateOperationList$$InjectAdapter
	extends dagger.internal.Binding<pridanix.mirum.operation.article.ArticleUpdateOperationList>
	implements dagger.MembersInjector<pridanix.mirum.operation.article.ArticleUpdateOperationList> {
	private dagger.internal.Binding<pridanix.mirum.collectionview.controller.ArticleViewUtils> _articleViewUtils;
	private dagger.internal.Binding<pridanix.mirum.operation.OperationList> supertype;

	public ArticleUpdateOperationList$$InjectAdapter() {
		// The null provide key plus the "members/" key means this binding only injects fields into
		// an existing instance, and false marks it as not a singleton.
		super(null, "members/pridanix.mirum.operation.article.ArticleUpdateOperationList", false, pridanix.mirum.operation.article.ArticleUpdateOperationList.class);
	}

	@Override
	public void attach(dagger.internal.Linker linker) {
		_articleViewUtils = (dagger.internal.Binding<pridanix.mirum.collectionview.controller.ArticleViewUtils>) linker.requestBinding("pridanix.mirum.collectionview.controller.ArticleViewUtils", pridanix.mirum.operation.article.ArticleUpdateOperationList.class, getClass().getClassLoader());
		// The trailing flags ask for OperationList's members binding without requiring that it
		// have injections of its own, so a superclass with no @Inject fields still links.
		supertype = (dagger.internal.Binding<pridanix.mirum.operation.OperationList>) linker.requestBinding("members/pridanix.mirum.operation.OperationList", pridanix.mirum.operation.article.ArticleUpdateOperationList.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(java.util.Set<dagger.internal.Binding<?>> getBindings, java.util.Set<dagger.internal.Binding<?>> injectMembersBindings) {
		// Both go into injectMembersBindings rather than getBindings, because they are used only
		// when injecting fields, not when constructing the object.
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(pridanix.mirum.operation.article.ArticleUpdateOperationList object) {
		object._articleViewUtils = _articleViewUtils.get();
		// Delegating afterwards lets OperationList's own injected fields be filled on the same
		// object.
		supertype.injectMembers(object);
	}
}
