/*
 * Overlay view contract for data binding: a view registers its children with an
 * OverlayBindingActionService, applies match bindings and publishes event and property-change
 * signals to listeners.
 */
package pridanix.mirum.content.overlays.binding;

import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.content.overlays.IOverlayView;
import pridanix.mirum.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {
	/**
	 * Payload of the event signal, naming the source view and the event type.
	 */
	public static final class Event {
		public IBindableOverlayView view;
		public OnEventOverlayBinding.Type type;
	}
	
	/**
	 * Payload of the property-change signal, carrying the property's name and new value as
	 * strings.
	 */
	public static final class PropertyChange {
		public IBindableOverlayView view;
		public String name;
		public String value;
	}
	
	void registerChildrenForBinding(OverlayBindingActionService bindingService);
	void unregisterChildrenForBinding(OverlayBindingActionService bindingService);
	/**
	 * stillInProgress tells the view whether the match has finished.
	 */
	void handleMatch(MatchOverlayBinding matchBinding, boolean stillInProgress);
	Signal<Event> getEventSignal();
	Signal<PropertyChange> getPropertyChangeSignal();
}
