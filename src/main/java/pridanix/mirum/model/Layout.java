/*
 * A layout entity whose grid settings (type, cells per row, margins, gutter, cell aspect ratio,
 * background color and image flag) are OrmLite columns, plus a list of joins to its card
 * templates. The descriptor constructor copies the fields and keeps the template descriptors. If
 * the entity is not yet persisted, postConstruct turns those descriptors into joins and saves them
 * on the executor. updateWith compares each non-null descriptor field, writes changes under the
 * write lock and dispatches the combined change list after unlocking. Getters read under the read
 * lock. getCardTemplates queries the database once for instances that start with templates not
 * loaded, which includes those built by the no-argument constructor.
 */
package pridanix.mirum.model;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.LayoutCardTemplate;
import pridanix.mirum.model.vo.CardTemplateDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LayoutDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.refresh.EntityRefreshOperation;
import pridanix.mirum.operation.refresh.LayoutRefreshOperation;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Layout entity, persisted through OrmLite, with its card templates.
 */
@DatabaseTable
public class Layout extends Entity<Layout> implements Persistent {

    /**
     * Static injection: it must be set before the first getDao call, which uses it to create the
     * DAO.
     */
    @Inject static PersistenceManager _persistenceManager;

    static Dao<Layout, String> _dao = null;

    /**
     * Creates the DAO for the "Layout" table on the first call and returns the same instance
     * afterwards, for all Layouts.
     */
    public static Dao<Layout, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Layout.class, "Layout");
        }

        return _dao;
    }


    /**
     * Lock guarding database access for Layouts.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Created in postConstruct, so getInvalidateSignal returns null and invalidate fails until
     * postConstruct has run.
     */
    private SignalFactory.SignalImpl<Void> _invalidateSignal;

    @Inject SignalFactory _signalFactory;

    /**
     * Filled by postConstruct from descriptors, rebuilt by updateWith from links, or loaded from
     * the database by getCardTemplates.
     */
    private final List<LayoutCardTemplate> _templates = new ArrayList<LayoutCardTemplate>();
    /**
     * Set only by the descriptor constructor; postConstruct reads it to build the joins.
     */
    private List<CardTemplateDescriptor> _cardTemplateDescriptors = null;
    private final AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * Stays false for instances from the no-argument constructor, so their first getCardTemplates
     * call queries the database.
     */
    private final AtomicBoolean _hasLoadedTemplates = new AtomicBoolean(false);

    @DatabaseField(columnName = "layoutType") private String _layoutType;
    @DatabaseField(columnName = "cellsPerRow") private int _cellsPerRow;
    @DatabaseField(columnName = "lateralMargin") private String _lateralMargin;
    @DatabaseField(columnName = "topMargin") private String _topMargin;
    @DatabaseField(columnName = "gutter") private String _gutter;
    @DatabaseField(columnName = "cellAspectRatio") private float _cellAspectRatio;
    @DatabaseField(columnName = "backgroundColor") private int _backgroundColor;
    @DatabaseField(columnName = "useBackgroundImage") private boolean _useBackgroundImage;

    /**
     * No-argument constructor, as OrmLite needs to build instances from rows; the fields then come
     * from the columns.
     */
    public Layout() {}

    /**
     * Constructs this from a LayoutDescriptor.
     *
     * @param desc LayoutDescriptor to create this from.
     */
    public Layout(final LayoutDescriptor desc) {
        super(desc);

        _layoutType = desc.layoutType;
        _cellsPerRow = PrimitiveUtils.safeAssign(desc.cellsPerLine);
        _lateralMargin = desc.lateralMargin;
        _topMargin = desc.topMargin;
        _gutter = desc.gutter;
        _cellAspectRatio = PrimitiveUtils.safeAssign(desc.cellAspectRatio);
        // A missing background color is stored as 0.
        _backgroundColor = desc.backgroundColor != null ? desc.backgroundColor.intValue() : 0;
        _useBackgroundImage = PrimitiveUtils.safeAssign(desc.useBackgroundImage);

        // A cardTemplates list on the descriptor takes precedence. The links entry is read only
        // when that list is null, through an unchecked cast of its otherData value.
        if (desc.cardTemplates != null) {
            _cardTemplateDescriptors = desc.cardTemplates;
        } else if (desc.links.get("cardTemplates") != null) {
            // Card templates may instead be reported in the "links" section of the descriptor
            _cardTemplateDescriptors =
                    (List<CardTemplateDescriptor>) desc
                            .links
                            .get("cardTemplates")
                            .otherData
                            .get("cardTemplates");
        }

        //Always loaded; do not re-load
        _hasLoadedTemplates.set(true);
        _hasLoadedPublication.set(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();

        // Must come before any use of getInvalidateSignal or invalidate.
        _invalidateSignal = _signalFactory.createSignal();

        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Layout.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Layout to the ModelObjectCache");
        }

        // Template joins are built here only for a new, unpersisted layout that has descriptors.
        // Persisted layouts load them later through getCardTemplates.
        if (!_persisted.get() && _cardTemplateDescriptors != null) {
            for (final CardTemplateDescriptor ctd : _cardTemplateDescriptors) {
                final CardTemplate template = _entityFactory.getOrCreateCardTemplate(ctd);
                final LayoutCardTemplate join = _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                _templates.add(join);
            }

            // A snapshot, so the background task does not iterate _templates while updateWith
            // clears and refills it.
            final List<LayoutCardTemplate> joins = new ArrayList<LayoutCardTemplate>(_templates);

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    for (final LayoutCardTemplate join : joins) {
                        try {
                            // Each join is saved before its template. An SQLException is logged
                            // and the loop goes on to the next join.
                            join.persist();
                            join.getCardTemplate().persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                        }
                    }
                }
            });
        }
    }

    /**
     * Gets the type of this Entity.
     *
     * @return The type.
     */
    @Override
    public String getType() {
        return "Layout";
    }

    @Override
    protected Dao<Layout, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(final InputStream json)
            throws EntityDeliveryServiceParserException {
        return _entityParser.parseLayout(json);
    }

    /**
     * Updates this with an EntityDescriptor.
     *
     * @return A list of PropertyChanges. Empty if no changes were made.
     */
    @Override
    public List<PropertyChange<Layout>> updateWith(final ModificationKey key,
                                                   final Object caller,
                                                   final EntityDescriptor desc,
                                                   final boolean suppressChangeSignal) {
        // The type is checked before the write lock is taken, so a wrong descriptor fails without
        // locking.
        if (!(desc instanceof LayoutDescriptor)) {
            throw new IllegalArgumentException("You must provide a LayoutDescriptor to" +
                    " update a Layout");
        }

        final LayoutDescriptor layoutDescriptor = (LayoutDescriptor)desc;

        _writeLock.lock();

        List<PropertyChange<Layout>> changeList = null;
        try {
            // Called with suppression set to true so the base class does not signal on its own.
            // Its changes are returned in changeList, which this method extends and dispatches
            // once.
            changeList = super.updateWith(key, caller, desc, true);
            // Each field follows the same rule: a null descriptor value means no change, and a
            // differing value records old and new, then assigns. For example, cellsPerLine 4
            // against a stored 3 records 3 to 4 and sets _cellsPerRow to 4.
            if (layoutDescriptor.layoutType != null &&
                    !layoutDescriptor.layoutType.equals(_layoutType)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "layoutType",
                        _layoutType,
                        layoutDescriptor.layoutType,
                        caller));
                _layoutType = layoutDescriptor.layoutType;
            }

            if (layoutDescriptor.cellsPerLine != null &&
                    !layoutDescriptor.cellsPerLine.equals(_cellsPerRow)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "cellsPerRow",
                        _cellsPerRow,
                        layoutDescriptor.cellsPerLine,
                        caller));
                _cellsPerRow = layoutDescriptor.cellsPerLine;
            }

            if (layoutDescriptor.lateralMargin != null &&
                    !layoutDescriptor.lateralMargin.equals(_lateralMargin)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "lateralMargin",
                        _lateralMargin,
                        layoutDescriptor.lateralMargin,
                        caller));
                _lateralMargin = layoutDescriptor.lateralMargin;
            }

            if (layoutDescriptor.topMargin != null &&
                    !layoutDescriptor.topMargin.equals(_topMargin)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "topMargin",
                        _topMargin,
                        layoutDescriptor.topMargin,
                        caller));
                _topMargin = layoutDescriptor.topMargin;
            }

            if (layoutDescriptor.gutter != null &&
                    !layoutDescriptor.gutter.equals(_gutter)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "gutter",
                        _gutter,
                        layoutDescriptor.gutter,
                        caller));
                _gutter = layoutDescriptor.gutter;
            }

            if (layoutDescriptor.cellAspectRatio != null &&
                    !layoutDescriptor.cellAspectRatio.equals(_cellAspectRatio)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "cellAspectRatio",
                        _cellAspectRatio,
                        layoutDescriptor.cellAspectRatio,
                        caller));
                _cellAspectRatio = layoutDescriptor.cellAspectRatio;
            }

            if (layoutDescriptor.backgroundColor != null &&
                    !layoutDescriptor.backgroundColor.equals(_backgroundColor)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "backgroundColor",
                        _backgroundColor,
                        layoutDescriptor.backgroundColor,
                        caller));
                _backgroundColor = layoutDescriptor.backgroundColor;
            }

            if (layoutDescriptor.useBackgroundImage != null &&
                    !layoutDescriptor.useBackgroundImage.equals(_useBackgroundImage)) {
                changeList.add(new PropertyChange<Layout>(
                        this,
                        "useBackgroundImage",
                        _useBackgroundImage,
                        layoutDescriptor.useBackgroundImage,
                        caller));
                _useBackgroundImage = layoutDescriptor.useBackgroundImage;
            }

            // When links carry card templates, they replace the whole join list. Each template is
            // saved before its join, and an entry that fails is logged and left out. Template
            // replacement adds nothing to changeList.
            if (desc.links.get("cardTemplates") != null) {
                // Card templates are reported in the "links" section of the descriptor
                final List<CardTemplateDescriptor> cardTemplateDescriptors =
                        (List<CardTemplateDescriptor>) desc
                                .links
                                .get("cardTemplates")
                                .otherData
                                .get("cardTemplates");

                _templates.clear();

                for (final CardTemplateDescriptor ctd : cardTemplateDescriptors) {
                    try {
                        final CardTemplate template =
                                _entityFactory.getOrCreateCardTemplate(ctd);
                        final LayoutCardTemplate join =
                                _entityFactory.getOrCreateLayoutCardTemplate(this, template);
                        template.persist();
                        join.persist();
                        _templates.add(join);
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add CardTemplate and Layout join!");
                    }
                }
            }

            // Any recorded change marks this entity as not persisted.
            if (!changeList.isEmpty()) {
                _persisted.set(false);
            }

        } finally {
            // The lock is released before dispatch, so listeners run without the write lock.
            // Because the dispatch sits in finally, changes collected before an exception are
            // still signalled before the exception propagates.
            _writeLock.unlock();

            if (changeList != null && !changeList.isEmpty() && !suppressChangeSignal) {_changedSignal.dispatch(changeList);}
        }

        return changeList;
    }

    /**
     * Starts a refresh of this Layout, or returns the one already in progress.
     *
     * @return Refresh operation.
     */
    @Override
    public EntityRefreshOperation refresh() {
        // Holding _refreshLock makes concurrent callers share one operation: a running
        // LayoutRefreshOperation is returned, otherwise a new one is created and started on the
        // executor.
        synchronized (_refreshLock) {
            Operation op = getCurrentStateChangingOperation();

            if (op instanceof LayoutRefreshOperation) {
                return (LayoutRefreshOperation) op;
            } else {
                op = _operationFactory.createLayoutRefreshOperation(this);

                try {
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    // A DoubleStartException is only logged, and the created operation is still
                    // returned.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }

                return (EntityRefreshOperation) op;
            }
        }
    }

    public int getBackgroundColor() {
        // Each getter reads its field under the read lock, so it does not see a value in the
        // middle of an updateWith.
        _readLock.lock();

        try {
            return _backgroundColor;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean useBackgroundImage() {
        _readLock.lock();

        try {
            return _useBackgroundImage;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the _cellsPerRow.
     *
     * @return The _cellsPerRow.
     */
    public int getCellsPerRow() {
        _readLock.lock();

        try {
            return _cellsPerRow;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the _lateralMargin
     *
     * @return The _lateralMargin
     */
    public String getLateralMargin() {
        _readLock.lock();

        try {
            return _lateralMargin;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the _topMargin
     *
     * @return The _topMargin
     */
    public String getTopMargin() {
        _readLock.lock();

        try {
            return _topMargin;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the _gutter
     *
     * @return The _gutter
     */
    public String getGutter() {
        _readLock.lock();

        try {
            return _gutter;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the _cellAspectRatio
     *
     * @return The _cellAspectRatio
     */
    public float getCellAspectRatio() {
        _readLock.lock();

        try {
            return _cellAspectRatio;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Gets the CardTemplates applicable to this Layout via a LayoutCardTemplate join.
     *
     * If not yet loaded, they are read from the database.
     *
     * @return List of LayoutCardTemplate joins
     */
    public List<LayoutCardTemplate> getCardTemplates() {
        // Synchronizing on the flag serializes the first load. getAndSet marks the templates
        // loaded before the query, so a failed query is logged and not retried, and it leaves
        // _templates empty.
        synchronized (_hasLoadedTemplates) {
            if (!_hasLoadedTemplates.getAndSet(true)) {
                // Pull them from the DB

                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        _templates.clear();
                        // Loads every join whose layoutId column refers to this layout, while
                        // holding the card template database lock.
                        _templates.addAll(LayoutCardTemplate
                                        .getDao()
                                        .queryForEq("layoutId", this));
                    } catch (SQLException e) {
                        DpsLog.e(
                            DpsLogCategory.DATABASE,
                                e,
                                "Failed to load LayoutCardTemplates from Database for: " + this
                        );
                    }
                }
            }
        }

        _readLock.lock();

        try {
            // Returns the live internal list, not a copy; the read lock covers only reading the
            // reference.
            return _templates;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Checks to see if the given CardTemplate is acceptable for this layout
     *
     * @param template CardTemplate
     * @return True if this CardTemplate is acceptable
     */
    public boolean hasTemplate(final CardTemplate template) {
        // Loads the templates first if needed, then scans the joins under the read lock, comparing
        // with CardTemplate.equals.
        final List<LayoutCardTemplate> templates = getCardTemplates();

        _readLock.lock();

        try {
            for (LayoutCardTemplate lct : templates) {
                if (lct.getCardTemplate().equals(template)) {
                    return true;
                }
            }
        } finally {
            _readLock.unlock();
        }

        return false;
    }

    /**
     * Signal for when this Layout is invalidated.
     *
     * @return Invalidation signal
     */
    public Signal<Void> getInvalidateSignal() {
        return _invalidateSignal;
    }

    /**
     * Causes this Layout to be invalidated - causes the Invalidate signal to be dispatched.
     */
    public void invalidate() {
        // The signal carries no payload, so null is dispatched.
        _invalidateSignal.dispatch(null);
    }
}
