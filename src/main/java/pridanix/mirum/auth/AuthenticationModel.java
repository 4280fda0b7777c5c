/*
 * Singleton model for the user's sign-in state that relays the authentication provider's property
 * changes to its own listeners and starts sign-in and sign-out operations. The constructor
 * subscribes a handler to the provider's signal. On an isAuthenticated change the handler flags
 * restricted collections in the database, re-dispatches the change as isSignedIn, and on sign-out
 * unpins collections and restarts the collection screen. Sign-in and sign-out go through an
 * operation-owner delegate that lets only one state-changing operation run at a time, and each
 * swap of that operation is also dispatched as a property change.
 */
package pridanix.mirum.auth;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.LoadAt;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.operation.OperationOwnerDelegate;
import pridanix.mirum.operation.SignInOperation;
import pridanix.mirum.operation.SignOutOperation;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Intent;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationModel implements OperationOwner {

    /**
     * The injection adapter assigns these after the constructor returns, so they are null inside
     * the constructor; they are package-private so the adapter can write them.
     */
    @Inject BackgroundExecutor _executor;
    @Inject OperationFactory _operationFactory;
    @Inject PinManager _pinManager;
    @Inject DatabaseUtils _databaseUtils;
    @Inject SettingsService _settingsService;

    /**
     * Holds the one registered state-changing operation; whenever it is replaced, the model
     * dispatches the old and new operation as a currentStateChangingOperation property change on
     * its own signal.
     */
    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {
        @Override
        protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation) {
            _changedSignal.dispatch(
                PropertyChange.createList(
                        AuthenticationModel.this,
                    "currentStateChangingOperation",
                    oldOperation,
                    newOperation
                )
            );
        }
    };

    /**
     * Maps provider property names onto the model's own names: isAuthenticated becomes isSignedIn
     * and isAuthenticationEnabled becomes hasAuthentication. Any other property name is ignored.
     * It reads _settingsService and _pinManager, which are only set once injection has finished.
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler =
            new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
                @Override
                public void onDispatch(PropertyChange<AuthenticationProvider> change) {
                    if (change.getPropertyName().equals("isAuthenticated")) {

                        // In preview mode the database flags are left untouched, but the
                        // isSignedIn change is still dispatched and the sign-out handling below
                        // still runs.
                        if (!_settingsService.isPreview()) {
                            // The new value is cast to Boolean and unboxed, so a null value throws
                            // here. Signing in marks restricted collections to retry visibility
                            // and update; signing out forces them to update.
                            if ((Boolean) change.getNewValue())
                                markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
                            else markRestrictedContentToForceAutoUpdate();
                        }
                        // Listeners are told about the change after the collection flags are set
                        // but before the sign-out navigation starts.
                        _changedSignal.dispatch(
                                PropertyChange.createList(
                                        AuthenticationModel.this,
                                        "isSignedIn",
                                        change.getOldValue(),
                                        change.getNewValue()
                                )
                        );

                        // user got signed out we have to update UI
                        if (!(Boolean) change.getNewValue()) {
                            // Pinned collections the user is no longer entitled to are released
                            // before the collection screen is reopened on the current
                            // publication's top-level content.
                            _pinManager.unpinNonEntitledCollections();

                            Publication publication = MainApplication.getPublication().getCurrent();
                            CollectionElement topLevelContent = publication.getTopLevelContent();

                            LoadAt loadAt = new LoadAt(
                                    LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT,
                                    Integer.valueOf(topLevelContent.getId()));
                            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
                            intent.putExtra("load_at", loadAt);
                            // NEW_TASK is needed because the start comes from the application
                            // context rather than an activity; CLEAR_TASK drops the existing task,
                            // so screens opened while signed in do not stay in the back stack.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            MainApplication.getAppContext().startActivity(intent);
                        }
                    }
                    else if (change.getPropertyName().equals("isAuthenticationEnabled")) {
                        _changedSignal.dispatch(
                                PropertyChange.createList(
                                        AuthenticationModel.this,
                                        "hasAuthentication",
                                        change.getOldValue(),
                                        change.getNewValue()
                                )
                        );
                    }
                }
            };

    private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>>
            _changedSignal;

    private final AuthenticationProvider _authenticationProvider;

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return this._operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        this._operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        this._operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        return this._operationOwnerDelegate.validateKey(modificationKey);
    }

    public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
        return _changedSignal;
    }

    @Inject
    public AuthenticationModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        super();

        // After this line provider changes reach the model. Because the injected fields are not
        // set yet, a provider dispatch during construction would reach a handler whose
        // dependencies are null.
        this._changedSignal = signalFactory.createSignal();
        this._authenticationProvider = authenticationProvider;
        this._authenticationProvider.getChangedSignal().add(this._authenticationChangedHandler);
    }

    public SignInOperation signIn(String username, String password) {
        // Returns null without starting anything while another state-changing operation is
        // registered, and also when start throws DoubleStartException, which is only logged.
        // Callers must check for null.
        if (this.getCurrentStateChangingOperation() == null) {
            final SignInOperation operation = this._operationFactory.createSignIn(this, username, password);

            try {
                operation.start(this._executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return null;
    }

    public SignOutOperation signOut() {
        if (this.getCurrentStateChangingOperation() == null) {
            // Uses the same gate and the same null returns as signIn.
            final SignOutOperation operation = this._operationFactory.createSignOut(this);

            try {
                operation.start(this._executor);
                return operation;
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
            }
        }

        return null;
    }

    public boolean isSignedIn() {
        // These three queries delegate directly to the provider instead of caching, so they agree
        // with the changes the handler forwards.
        return this._authenticationProvider.isAuthenticated();
    }

    public boolean isAuthenticationUsingWebView() {
        return this._authenticationProvider.isAuthenticationUsingWebView();
    }

    public boolean hasAuthentication() {
        return this._authenticationProvider.isAuthenticationEnabled();
    }

    public void markRestrictedContentToForceAutoUpdate() {
        // Loads every unversioned collection reference that has a hash and persists each one in
        // the background after setting its force flag; an empty list does nothing.
        List<UnversionedReference> unversionedFilteredCollectionList
                = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
        for (UnversionedReference<FilteredCollection>
                     unversionedFilteredCollection : unversionedFilteredCollectionList) {
            unversionedFilteredCollection.setForceAutoUpdate(true);
            unversionedFilteredCollection.backgroundPersist();
        }
    }

    public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
        // The sign-in counterpart sets both try flags instead of forcing an update, then persists
        // each reference in the same way.
        List<UnversionedReference> unversionedFilteredCollectionList
                = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
        for (UnversionedReference<FilteredCollection>
                unversionedFilteredCollection : unversionedFilteredCollectionList) {
            unversionedFilteredCollection.setTryAutoVisibilityUpdate(true);
            unversionedFilteredCollection.setTryAutoUpdate(true);
            unversionedFilteredCollection.backgroundPersist();
        }
    }
}
