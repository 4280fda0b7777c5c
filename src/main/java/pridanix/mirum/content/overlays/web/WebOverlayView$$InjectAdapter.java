/*
 * Dagger members-injection binding for WebOverlayView. attach asks the linker for the
 * ContentLifecycleDelegateFactory binding and for the members binding of DpsAbstractWebView,
 * getDependencies reports both, and injectMembers uses them to fill a view. attach must run before
 * getDependencies or injectMembers, since both fields stay null until then.
 */
package pridanix.mirum.content.overlays.web;

import pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory;
import pridanix.mirum.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView>
		implements MembersInjector<WebOverlayView> {
	private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
	private Binding<DpsAbstractWebView> supertype;

	public WebOverlayView$$InjectAdapter() {
		// Registered under a "members/" key with no provide key, so it can fill an existing view
		// but cannot construct one.
		super(null, "members/pridanix.mirum.content.overlays.web.WebOverlayView", false,
				WebOverlayView.class);
	}

	@Override
	public void attach(final Linker linker) {
		_contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker
				.requestBinding(
						"pridanix.mirum.content.delegates.ContentLifecycleDelegateFactory",
						WebOverlayView.class, getClass().getClassLoader());
		supertype = (Binding<DpsAbstractWebView>) linker.requestBinding(
				"members/pridanix.mirum.webview.DpsAbstractWebView",
				WebOverlayView.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_contentLifecycleDelegateFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(final WebOverlayView object) {
		object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory
				.get();
		// Fills this class's own field first, then lets the DpsAbstractWebView binding inject the
		// fields that class declares.
		supertype.injectMembers(object);
	}
}
