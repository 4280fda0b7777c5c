/*
 * Injected singleton that keeps the application context and preferences service. It starts two
 * empty maps, one linking collection views to their preview controllers and one linking view
 * controllers to their collection views.
 */
package pridanix.mirum.placeholder.peekaboo;

import pridanix.mirum.collectionview.controller.AbstractEntityViewController;
import pridanix.mirum.collectionview.view.CollectionView;
import pridanix.mirum.utils.PreferencesService;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager {
	private final Context _context;
	private final PreferencesService _preferencesService;
	/**
	 * Each collection view maps to the preview strip that shows it.
	 */
	private Map<CollectionView, PeekabooController> _collectionViewMap
		= new HashMap<CollectionView, PeekabooController>();
	/**
	 * Reverse lookup from a view controller to the collection view that holds it.
	 */
	private Map<AbstractEntityViewController, CollectionView> _viewControllerMap
		= new HashMap<AbstractEntityViewController, CollectionView>();

	@Inject
	public PeekabooManager(
			Context context,
			PreferencesService preferencesService) {
		_context = context;
		_preferencesService = preferencesService;
	}
}
