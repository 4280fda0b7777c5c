package pridanix.mirum.collectionview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.controller.CollectionViewController;
import pridanix.mirum.collectionview.controller.CollectionViewUtils;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.collectionview.controller.ViewControllerFactory;
import pridanix.mirum.collectionview.view.CollectionView;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

/**
 * One level of the collection screen: a collection shown element by element. The fragment is
 * started with a {@link LoadAt} in its arguments ("load_at"); the first fragment of the activity
 * takes it from the activity's intent instead. The view and the collection context come from its
 * {@link CollectionViewController}, which outlives the view while the fragment sits in the back
 * stack.
 */
public class CollectionFragment extends Fragment {

    @Inject ViewControllerFactory _controllerFactory;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject SignalFactory _signalFactory;

    private final SignalFactory.SignalImpl<Void> _resumedSignal;
    private final SignalFactory.SignalImpl<Void> _pausedSignal;
    private final SignalFactory.SignalImpl<Void> _destroyedSignal;

    private CollectionViewController _controller = null;
    private CollectionContext _collectionContext = null;
    private String _transitionName = null;

    public CollectionFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _resumedSignal = _signalFactory.createSignal();
        _pausedSignal = _signalFactory.createSignal();
        _destroyedSignal = _signalFactory.createSignal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CollectionActivity activity = (CollectionActivity) getActivity();
        if (_controller == null) {
            LoadAt loadAt = getArguments() != null
                    ? (LoadAt) getArguments().getSerializable("load_at")
                    : _collectionViewUtils.getLoadAtFromIntent(activity.getIntent());
            DpsLog.d(DpsLogCategory.FRAGMENT, "Creating collection fragment for %s", loadAt);
            _controller = _controllerFactory.createCollectionViewController(activity,
                    activity.getHudViewController(), this, loadAt);
        } else {
            _controller.setFragmentAdded(true);
        }
        CollectionView view = _controller.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (_transitionName != null) {
            ViewCompat.setTransitionName(view.getTransitionView(), _transitionName);
            view.getTransitionView().setVisibility(View.VISIBLE);
            // Once, for the transition that opens the fragment: nothing hides it again when the
            // view comes back with Back.
            _transitionName = null;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_collectionContext != null) {
            ((CollectionActivity) getActivity()).setCollectionContext(_collectionContext);
        }
        _controller.onResume();
        _resumedSignal.dispatch(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        _controller.onPause();
        _pausedSignal.dispatch(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_controller != null) {
            _controller.setFragmentAdded(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_controller != null) {
            _controller.onDestroy();
        }
        _destroyedSignal.dispatch(null);
    }

    /**
     * Called by the controller once the collection is loaded.
     */
    public void setCollectionContext(CollectionContext collectionContext) {
        _collectionContext = collectionContext;
        if (isResumed()) {
            ((CollectionActivity) getActivity()).setCollectionContext(collectionContext);
        }
    }

    /**
     * Null until the collection of this fragment is loaded.
     */
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    /**
     * Whether this fragment shows its collection's own browse page rather than its elements as
     * pages.
     */
    public boolean isShowingOwnBrowsePage() {
        return _controller != null && _controller.isShowingOwnBrowsePage();
    }

    public Signal<Void> getResumedSignal() {
        return _resumedSignal;
    }

    public Signal<Void> getPausedSignal() {
        return _pausedSignal;
    }

    public Signal<Void> getDestroyedSignal() {
        return _destroyedSignal;
    }

    /**
     * The shared-element name of the card this fragment was opened from; the transition view
     * takes it so the card grows into the new screen.
     */
    public void setTransitionName(String transitionName) {
        _transitionName = transitionName;
    }

    public View getTransitionView() {
        return _controller == null ? null : _controller.getView().getTransitionView();
    }

    public void hideTransitionView() {
        if (_controller != null) {
            _controller.getView().hideTransitionView();
        }
    }
}
