package pridanix.mirum.model.preflight;

import pridanix.mirum.MainApplication;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.NetworkExecutor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents an {@link Publication} to be put together for rendering
 */
public class PreflightPublication implements Serializable, Comparable<PreflightPublication>
{

    /*************************************************************************************************
     * serialVersionUID
     *************************************************************************************************/

    /**
     * The ID for the this class' serialization interface.
     */
    private static final long serialVersionUID = 1L;


    /*************************************************************************************************
     * Dependency Injection Fields
     *************************************************************************************************/

    /**
     * A reference to the {@link SignalFactory} for creating {@link pridanix.mirum.signal.Signal}s
     */
    @Inject
    static SignalFactory _signalFactory;

    /**
     * A reference to the {@link EntityFactory}
     */
    @Inject
    EntityFactory _entityFactory;

    /**
     * A reference to the {@link NetworkExecutor}
     */
    @Inject
    NetworkExecutor _netExecutor;

    /**
     * A reference to the {@link SettingsService}
     */
    @Inject
    SettingsService _settingsService;

    /**
     * A {@link SignalFactory.SignalImpl} that dispatches if the logo href of this {@link PreflightPublication} changes
     * after a background refresh
     */
    private SignalFactory.SignalImpl<String> _logoHrefChanged = null;


    /*************************************************************************************************
     * Instance Fields
     *************************************************************************************************/

    private String _id;
    /**
     * Only id, title, name, href and permissions are written by writeObject. Every other field,
     * including the injected ones and the signal, is rebuilt by init().
     */
    private String _title;
    private String _name;
    private String _href;
    private ArrayList<String> _permissions = null;
    private AtomicBoolean _isRecent = new AtomicBoolean(false);
    private AtomicBoolean _hasLoadedEdsPublication = new AtomicBoolean(false);
    private AtomicBoolean _isEdsPublicationUpdating = new AtomicBoolean(false);
    private UnversionedReference<Publication> _edsPublication = null;


    /*************************************************************************************************
     * Constructors
     *************************************************************************************************/

    /**
     * Makes a PreflightPublication; without an href, one is built from the id. The device segment
     * is appended to the href as a query parameter.
     */
    public PreflightPublication(String id, String title, String name, String href, ArrayList<String> permissions)
    {

        _id = id;
        _title = title;
        _name = name;
        // With no href, id p1 gives "/publication/p1".
        if (href != null)
        {
            _href = href;
        }
        else
        {
            _href = "/publication/" + id;
        }
        _permissions = permissions;
        // init() must run before the append, because _settingsService is only set once init() has
        // injected this object.
        init();
        // Gives, for example, "/publication/p1?deviceSegment=" plus the segment name. readObject
        // restores the stored href without appending again, so the parameter appears once after a
        // round trip.
        _href += "?deviceSegment=" + _settingsService.getSegmentName();
    }

    /**
     * Injects the dependencies and initializes the signal, the state flags and the update runnable.
     * Also run after deserialization.
     */
    private void init()
    {
        // Fills the instance fields. _signalFactory is static and must already have been set by
        // PreflightPublication$$StaticInjection.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _logoHrefChanged = _signalFactory.createSignal();
        // These are recreated because deserialization skips field initializers. Without this they
        // would be null after readObject.
        _isRecent = new AtomicBoolean(false);
        _hasLoadedEdsPublication = new AtomicBoolean(false);
        _isEdsPublicationUpdating = new AtomicBoolean(false);

        //Define the Runnable used to update the Publication
        _updateEdsPublicationRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                // Captured before the operation so its logo href can be compared with the one
                // after the update.
                Publication currentPublication = getEdsPublication().getCurrent();

                Operation op;
                // Shell publications are refreshed in full; others only check for an update.
                if (currentPublication.isShell())
                {
                    op = currentPublication.refresh();
                }
                else
                {
                    op = getEdsPublication().checkForUpdate();
                }


                try
                {
                    // Blocks this executor thread until the operation ends. Only a COMPLETED state
                    // applies the update.
                    op.waitForCompletion();

                    if (op.getState() == OperationState.COMPLETED)
                    {
                        // This is the same monitor getEdsPublication uses; the nested
                        // getEdsPublication calls re-enter it on this thread.
                        synchronized (_hasLoadedEdsPublication)
                        {
                            getEdsPublication().update(false);
                            Publication newPublication = getEdsPublication().getCurrent();
                            // Objects.equals accepts null hrefs, so the signal fires on any real
                            // change, including to or from null.
                            if (!Objects.equals(currentPublication.getLogoHref(), newPublication.getLogoHref()))
                            {
                                _logoHrefChanged.dispatch(newPublication.getLogoHref());
                            }
                        }
                    }
                }

                catch (OperationException e)
                {
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
                }
                catch (InterruptedException e)
                {
                    // The current thread has been interrupted.
                    DpsLog.d(DpsLogCategory.OPERATIONS, "Failed to update Publication");
                }
                finally
                {
                    // Runs on success, failure and interruption. This lets a later
                    // refreshEdsPublication start again, and marks the publication recent whatever
                    // the outcome.
                    _isEdsPublicationUpdating.set(false);
                    _isRecent.set(true);
                }
            }
        };

    }


    /*************************************************************************************************
     * Overrides
     *************************************************************************************************/

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // readObject must read these values back in exactly this order. The leading long is the
        // class's serialVersionUID.
        out.writeLong(serialVersionUID);
        out.writeObject(_id);
        out.writeObject(_title);
        out.writeObject(_name);
        out.writeObject(_href);
        out.writeObject(_permissions);
    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readLong(); // serialization version, not used
        _id = (String) in.readObject();
        _title = (String) in.readObject();
        _name = (String) in.readObject();
        _href = (String) in.readObject();
        _permissions = (ArrayList<String>) in.readObject();

        // Deserialization doesn't run the constructor, so re-run init for the non-serialized state
        init();
    }

    /**
     * Allows for this object to be sorted alphabetically by its title
     */
    @Override
    public int compareTo(PreflightPublication another)
    {
        return this._title.compareToIgnoreCase(another._title);
    }


    /*************************************************************************************************
     * Getters
     *************************************************************************************************/

    public String getId()
    {
        return _id;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getLogoHref()
    {
        // The first call loads the reference, which may query the database or create and persist a
        // new publication.
        return getEdsPublication().getCurrent().getLogoHref();
    }

    public ArrayList<String> getPermissions() {
        return _permissions;
    }

    public Signal<String> getLogoHrefChangedSignal()
    {
        return _logoHrefChanged;
    }

    public boolean isRecent()
    {
        // Becomes true only after an update run finishes, whatever its outcome.
        return _isRecent.get();
    }

    /*************************************************************************************************
     * Methods & Functions
     *************************************************************************************************/

    /**
     * A {@link Runnable} executed in the background that calls {@link Publication#refresh()} for a shell
     * Publication, or checks for an update otherwise, and dispatches {@link #_logoHrefChanged} when the
     * logo href changes.
     */
    private Runnable _updateEdsPublicationRunnable;

    /**
     * Returns the reference to the {@link PreflightPublication#_edsPublication}. On the first call it
     * will be loaded from the database, or if it does not exist within the database, created and persisted
     *
     * @return An {@link UnversionedReference} to this {@link PreflightPublication}
     */
    public UnversionedReference<Publication> getEdsPublication()
    {
        synchronized (_hasLoadedEdsPublication)
        {
            // compareAndSet under the monitor makes the load run once per instance. Later calls
            // return the stored reference.
            if (_hasLoadedEdsPublication.compareAndSet(false, true))
            {
                // References are stored under "urn:" plus the id, so id p1 looks up "urn:p1".
                String projectId = "urn:" + _id;
                synchronized (UnversionedReference.DATABASE_LOCK)
                {
                    try
                    {
                        _edsPublication = UnversionedReference.getDao().queryForId(projectId);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                    }
                }
                //If the EdsPublication doesn't exist, create it
                if (_edsPublication == null)
                {
                    // A failed query is handled like a missing row. The new publication uses the
                    // href with the device segment parameter and is persisted in the background,
                    // so the returned reference can exist before its row is written.
                    Publication publication = _entityFactory.createPublication(_id, _href);
                    publication.backgroundPersist();
                    _edsPublication = publication.getPublication();
                }
            }
        }
        return _edsPublication;
    }

    public void refreshEdsPublication() {
        // Only one update is queued at a time. Calls made while one is running are dropped, and
        // the runnable clears the flag when it finishes.
        if (_isEdsPublicationUpdating.compareAndSet(false, true))
        {
            _netExecutor.execute(_updateEdsPublicationRunnable);
        }
    }
}
