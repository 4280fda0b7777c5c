/*
 * Models a card template and stores it in an ORMLite table: size, blueprint, colour, per-side
 * borders, margins and padding, an image and a metadata group used to lay out a card. Instances
 * come either from database rows, through the no-argument constructor, or from a parsed
 * CardTemplateDescriptor, which also draws a fresh index. updateWith later merges newer
 * descriptors under the entity write lock and reports what changed. All instances share one static
 * DAO, one row counter and DATABASE_LOCK, and distill caches a laid-out DistilledCardTemplate per
 * matrix and orientation.
 */
package pridanix.mirum.model;

import pridanix.mirum.browseview.utils.CardTemplateDistiller;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.enums.Orientation;
import pridanix.mirum.model.vo.CardTemplateDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.PrimitiveUtils;

import android.util.DisplayMetrics;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The template for a single card
 */
@DatabaseTable
public class CardTemplate extends Entity<CardTemplate> implements Persistent {

    /**
     * Shared monitor for database work on this table; getDatabaseLock hands it to Entity, and
     * getNextIndex counts rows under it.
     */
    public static final Object DATABASE_LOCK = new Object();
    /**
     * -1 means the counter has not yet been seeded from the table; afterwards it holds the next
     * index to hand out.
     */
    private static int _count = -1;
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Created lazily by getDao from the injected PersistenceManager and reused by every instance.
     */
    static Dao<CardTemplate, String> _dao = null;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    /**
     * The column is unique, so each stored template needs its own value from getNextIndex.
     */
    @DatabaseField(columnName ="index", unique = true)
    private int _index;
    @DatabaseField(columnName = "width")
    private int _width;
    @DatabaseField(columnName = "height")
    private int _height;
    @DatabaseField(columnName = "cardBlueprint")
    private CardBlueprint _blueprint;
    @DatabaseField(columnName = "backgroundColor")
    private int _backgroundColor;
    /**
     * The Layout-keyed maps and the descriptor objects below are stored as serialized values in
     * single columns.
     */
    @DatabaseField(columnName = "borders", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, CardTemplateDescriptor.Border> _borders;
    @DatabaseField(columnName = "margins", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _margins;
    @DatabaseField(columnName = "padding", dataType = DataType.SERIALIZABLE)
    private HashMap<Layout, String> _padding;
    @DatabaseField(columnName = "image", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.TemplateImage _image;
    @DatabaseField(columnName = "metadataGroup", dataType = DataType.SERIALIZABLE)
    private CardTemplateDescriptor.MetadataGroup _metadataGroup;
    /**
     * Set to true only by the descriptor constructor; instances built from table rows keep false.
     */
    private AtomicBoolean _hasLoadedPublication = new AtomicBoolean(false);
    /**
     * Keyed by the matrix's hashCode, an underscore and the orientation's string form. distill
     * fills it, and hasDistilled and getDistilled read it. It is held in memory only and is not
     * stored in the table.
     */
    private Map<String, DistilledCardTemplate> _distilledCache = new HashMap<String, DistilledCardTemplate>();

    /**
     * Seeds the counter from the table's row count on first use, then hands out increasing indexes.
     */
    public static synchronized int getNextIndex() throws SQLException {
        // Example: on the first call with 5 rows in the table, _count becomes 5, this call returns
        // 5 and the next call returns 6.
        if (_count == -1) {
            // The row count is taken under DATABASE_LOCK so it does not interleave with other
            // database work guarded by the same monitor.
            synchronized (DATABASE_LOCK) {
                _count = (int) getDao().countOf();
            }
        }

        // The post-increment returns the current value and advances the counter; because the
        // method is static synchronized, two callers never receive the same value.
        return _count++;
    }

    public static Dao<CardTemplate, String> getDao() throws SQLException {
        // The static injection must have filled _persistenceManager before the first call.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CardTemplate.class, "CardTemplate");
        }

        return _dao;
    }

    /**
     * ORMLite builds objects for rows read from the table through this constructor, so such
     * instances start marked as already persisted.
     */
    public CardTemplate() {
        super();

        _persisted.set(true);
    }


    public CardTemplate(CardTemplateDescriptor adobeMagazineCardTemplateDescriptor) {
        super(adobeMagazineCardTemplateDescriptor);
        // If no index can be drawn, the failure is only logged and _index stays 0.
        try {
            this._index = getNextIndex();
        } catch (SQLException exception) {
            DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to generate new unique CardTemplate index");
        }
        this._width = PrimitiveUtils.safeAssign(adobeMagazineCardTemplateDescriptor.width);
        this._height = PrimitiveUtils.safeAssign(adobeMagazineCardTemplateDescriptor.height);
        this._blueprint = adobeMagazineCardTemplateDescriptor.blueprint;
        this._backgroundColor = PrimitiveUtils.safeAssign(adobeMagazineCardTemplateDescriptor.backgroundColor);
        // The maps and descriptor objects are shared by reference with the descriptor, not copied.
        this._borders = adobeMagazineCardTemplateDescriptor.borders;
        this._margins = adobeMagazineCardTemplateDescriptor.margins;
        this._padding = adobeMagazineCardTemplateDescriptor.padding;
        this._image = adobeMagazineCardTemplateDescriptor.image;
        this._metadataGroup = adobeMagazineCardTemplateDescriptor.metadataGroup;

        _hasLoadedPublication.set(true);
    }


    @Override
    public void postConstruct() {
        super.postConstruct();

        try {
            // Registers this instance in the DAO's object cache under its id, using silentPut
            // rather than a plain put. The cast requires the DAO's cache to be a ModelObjectCache.
            ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
            cache.silentPut(CardTemplate.class, getId(), this);
        } catch (SQLException exception) {
            DpsLog.e(DpsLogCategory.DATABASE, exception, "Failed to add a CardTemplate to the ModelObjectCache");
        }
    }


    @Override
    public String getType() {
        return "CardTemplate";
    }


    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        // Parsing goes through the injected parser, so member injection must have run first.
        return _entityParser.parseCardTemplate(jsonStream);
    }

    @Override
    public List<PropertyChange<CardTemplate>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangedSignal) {
        if (!(descriptor instanceof CardTemplateDescriptor)) {
            throw new IllegalArgumentException("You must provide a CardTemplateDescriptor to update a CardTemplate");
        }

        CardTemplateDescriptor templateDescriptor = (CardTemplateDescriptor) descriptor;

        // The lock is taken before the base update so that the inherited fields and the template
        // fields change together for other users of the lock.
        _writeLock.lock();

        List<PropertyChange<CardTemplate>> propertyList = null;
        try {
            // Passing true stops the base class from dispatching on its own; this method
            // dispatches once, for the combined list, in the finally block.
            propertyList = super.updateWith(key, caller, descriptor, true);

            // Scalar fields are compared with the current value, so a null or equal descriptor
            // value records nothing. Example: width 300 against a stored 320 adds a change from
            // 320 to 300 and stores 300.
            if (templateDescriptor.width != null && !templateDescriptor.width.equals(_width)) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "width", _width, templateDescriptor.width, caller));
                _width = templateDescriptor.width;
            }

            if (templateDescriptor.height != null && !templateDescriptor.height.equals(_height)) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "height", _height, templateDescriptor.height, caller));
                _height = templateDescriptor.height;
            }

            if (templateDescriptor.blueprint != null && !templateDescriptor.blueprint.equals(_blueprint)) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "cardBlueprint", _blueprint, templateDescriptor.blueprint, caller));
                _blueprint = templateDescriptor.blueprint;
            }

            if (templateDescriptor.backgroundColor != null && !templateDescriptor.backgroundColor.equals(_backgroundColor)) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "backgroundColor", _backgroundColor, templateDescriptor.backgroundColor, caller));
                _backgroundColor = templateDescriptor.backgroundColor;
            }

            // Map and object fields are not compared: any non-null value is recorded as a change
            // and replaces the old one, even when the two are equal.
            if (templateDescriptor.borders != null) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "borders", _borders, templateDescriptor.borders, caller));
                _borders = templateDescriptor.borders;
            }

            if (templateDescriptor.margins != null) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "margins", _margins, templateDescriptor.margins, caller));
                _margins = templateDescriptor.margins;
            }

            if (templateDescriptor.padding != null) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "padding", _padding, templateDescriptor.padding, caller));
                _padding = templateDescriptor.padding;
            }

            if (templateDescriptor.image != null) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "image", _image, templateDescriptor.image, caller));
                _image = templateDescriptor.image;
            }

            if (templateDescriptor.metadataGroup != null) {
                propertyList.add(new PropertyChange<CardTemplate>(this, "metadataGroup", _metadataGroup, templateDescriptor.metadataGroup, caller));
                _metadataGroup = templateDescriptor.metadataGroup;
            }

            // Any recorded change marks the template as needing to be written again.
            if (!propertyList.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            // The lock is released before dispatching, so listeners run without holding it. The
            // null check covers a base update that throws before a list exists. Nothing is sent
            // when the caller suppresses the signal or nothing changed.
            _writeLock.unlock();
            if (propertyList != null && !propertyList.isEmpty() && !suppressChangedSignal) {
                _changedSignal.dispatch(propertyList);
            }
        }

        return propertyList;
    }

    public int getIndex() {
        return _index;
    }


    public int getWidth() {
        return _width;
    }


    public int getHeight() {
        return _height;
    }


    public String getMargin(Layout side) {
        // Returns null for a side that has no entry in the margins map; getPadding and getBorder
        // behave the same way for their maps.
        return _margins.get(side);
    }

    public String getPadding(Layout side) {
        return _padding.get(side);
    }


    public CardBlueprint getBlueprint() {
        return _blueprint;
    }


    public int getBackgroundColor() {
        return _backgroundColor;
    }


    public CardTemplateDescriptor.Border getBorder(Layout side) {
        return _borders.get(side);
    }


    public CardTemplateDescriptor.TemplateImage getImage() {
        return _image;
    }


    public CardTemplateDescriptor.MetadataGroup getMetadataGroup() {
        return _metadataGroup;
    }
    
    @Override
    protected Dao<CardTemplate, String> getInternalDao() throws SQLException {
        // Entity's persistence code reaches the shared static DAO through this method and the
        // shared lock through getDatabaseLock.
        return getDao();
    }


    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    public boolean hasDistilled(CardMatrix matrix, Orientation orientation) {
        // The key must be built exactly as distill builds it, or lookups miss.
        return _distilledCache.containsKey(matrix.hashCode() + "_" + orientation);
    }

    public DistilledCardTemplate getDistilled(CardMatrix matrix, Orientation orientation) {
        return _distilledCache.get(matrix.hashCode() + "_" + orientation);
    }

    public void distill(DistilledCardTemplate outputDistilledCardTemplate, int cellWidthPixels, int cellHeightPixels, int marginPixels, int gutterPixels, int numColumns, DisplayMetrics metrics, CardMatrix matrix, Orientation orientation) {
        // Shell templates are not distilled: the attempt is logged, the output object is left as
        // it was and nothing is cached.
        if (isShell()) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, getName() + " [" + getId() + "] Attempting to distill shell template!");
        } else {
            CardTemplateDistiller.distill(
                    outputDistilledCardTemplate,
                    this,
                    cellWidthPixels,
                    cellHeightPixels,
                    marginPixels,
                    gutterPixels,
                    numColumns,
                    metrics
            );
            // The caller's output object itself is cached, so later changes to it show through
            // getDistilled. A later distill for the same key replaces the entry.
            _distilledCache.put(matrix.hashCode() + "_" + orientation, outputDistilledCardTemplate);
        }
    }

    /**
     * Keys of the per-side border, margin and padding maps.
     */
    public enum Layout {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public enum CardBlueprint {
        IMAGE_ON_TOP, IMAGE_ON_LEFT, IMAGE_ON_RIGHT, FULL_IMAGE, METADATA_ONLY;

        /**
         * Maps the layout strings to blueprints; for example "no-image" gives METADATA_ONLY. Any
         * other string is logged and gives null. The argument must not be null.
         */
        public static CardBlueprint parse(String layout) {
            CardBlueprint result = null;

            if (layout.equals("no-image")) {
                result = CardBlueprint.METADATA_ONLY;
            } else if (layout.equals("full-image")) {
                result = CardBlueprint.FULL_IMAGE;
            } else if (layout.equals("image-top")) {
                result = CardBlueprint.IMAGE_ON_TOP;
            } else if (layout.equals("image-left")) {
                result = CardBlueprint.IMAGE_ON_LEFT;
            } else if (layout.equals("image-right")) {
                result = CardBlueprint.IMAGE_ON_RIGHT;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Layout Specified: " + layout);
            }

            return result;
        }
    }

    public enum GroupAlignment {
        TOP, CENTER, BOTTOM;

        /**
         * "middle" maps to CENTER. An unmatched value is logged and gives null, and the argument
         * must not be null.
         */
        public static GroupAlignment parse(String align) {
            GroupAlignment result = null;

            if (align.equals("top")) {
                result = GroupAlignment.TOP;
            } else if (align.equals("middle")) {
                result = GroupAlignment.CENTER;
            } else if (align.equals("bottom")) {
                result = GroupAlignment.BOTTOM;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Metadata Alignment: " + align);
            }

            return result;
        }
    }

    public enum TextAlignment {
        LEFT, CENTER, RIGHT;

        /**
         * Unmatched values are logged and give null, and the argument must not be null.
         */
        public static TextAlignment parse(String align) {
            TextAlignment result = null;

            if (align.equals("left")) {
                result = TextAlignment.LEFT;
            } else if (align.equals("center")) {
                result = TextAlignment.CENTER;
            } else if (align.equals("right")) {
                result = TextAlignment.RIGHT;
            } else {
                DpsLog.e(DpsLogCategory.PARSING, "Invalid Card Template Text Alignment: " + align);
            }

            return result;
        }
    }

}
