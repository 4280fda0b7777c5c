/*
 * Sets up process-wide state when the app launches and exposes it through static accessors.
 * onCreate stores the application context and instance. init then builds the Dagger object graph
 * from getModules and injects statics. It resolves EntityFactory and SettingsService, warms the
 * delivery endpoint on a background executor, runs viewer upgrade steps and starts app analytics.
 * It can also configure the Creative SDK and NewRelic. The resource-reading accessors go through
 * the stored context, so they work only after onCreate has set it, and getPublication lazily loads
 * or creates one cached Publication reference.
 */
package pridanix.mirum;

import pridanix.mirum.analytics.AnalyticsAppEvents;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.persistence.UpgradeHelper;
import pridanix.mirum.utils.PerformanceLogger;
import pridanix.mirum.utils.Version;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIMSEnvironment;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.common.AdobeCommonApplicationContextHolder;
import com.newrelic.agent.android.NewRelic;

import dagger.ObjectGraph;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainApplication extends Application implements IAdobeAuthClientCredentials {
    // region Magic Numbers
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    // endregion Magic Numbers

    // region Private Members
    private static Context _context;
    /**
     * Dagger object graph built in init; other classes reach it through getApplicationGraph.
     */
    private ObjectGraph _graph;
    private static Activity _currentActivity;
    private static boolean _isFirstActivityLaunch = true;
    private static AtomicBoolean _hasRestrictedCollection = new AtomicBoolean(false);
    private static SettingsService _settingsService;

    private static UnversionedReference<Publication> _publication;
    private static EntityFactory _entityFactory;
    private static MainApplication _application;

    // endregion Private Members

    @Override
    public void onCreate() {
        // init PerformanceLogging if needed

        DpsLog.i(DpsLogCategory.PERFORMANCE, "App launched");

        // The context is set first because isPerformance and the other resource readers call
        // getAppContext, which would be null before this line.
        _context = getApplicationContext();
        _application = this;

        if (MainApplication.isPerformance()) {
            PerformanceLogger.init(_context);
            PerformanceLogger.timeStamp("APP_LAUNCH", "App launched");
        }

        // init runs before super.onCreate, so the graph and core services exist by the time the
        // base onCreate returns.
        init();

        super.onCreate();
    }

    /**
     * Order matters: graph, static injection, core services, then the steps that use them; being
     * protected, subclasses can override the whole setup.
     */
    protected void init() {

        // getModules supplies the modules; a subclass can override it to add or replace modules.
        _graph = ObjectGraph.create(getModules().toArray());

        // Ensure that static dependencies come after _graph created.
        _graph.injectStatics();

        // Resolve core services from the graph
        _entityFactory = getApplicationGraph().get(EntityFactory.class);
        // Kept in a static field because getPublication, getClientSecret and the background
        // warm-up read it without an instance.
        _settingsService = getApplicationGraph().get(SettingsService.class);

        // Warm up the delivery endpoint in the background. Swallow exception here
        getApplicationGraph().get(BackgroundExecutor.class).execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MainApplication._settingsService.getDeliveryEndpoint();
                } catch (IOException e) {
                    // Ignored; a later call to getDeliveryEndpoint reports the failure.
                }
            }
        });

        // Carry out upgrade steps, if necessary.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();

        // Initialize the analytics app events service
        getApplicationGraph().get(AnalyticsAppEvents.class).activityCreated(this);

        // Creative SDK setup happens only in preflight builds; this class supplies its client
        // credentials through getClientID and getClientSecret.
        if (isPreflight()) {
            // only if we're in stage, we switch the IMS/Identity-Management environment.
            if (!_settingsService.isProduction()) {
                    // The shared context holder receives the application context before the
                    // identity service's environment is switched.
                    AdobeCommonApplicationContextHolder.getSharedApplicationContextHolder().setApplicationContext(getApplicationContext());
                    AdobeAuthIdentityManagementService.getSharedInstance()
                            .setEnvironment(AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentStageUS);
            }
            AdobeCSDKFoundation.initializeCSDKFoundation(getApplicationContext());
        }

        // Initialize calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setFontAttrId(R.attr.fontPath).build());

        // NewRelic starts only when a token is available; with performance logging on, its
        // start-up is timed between the NEW_RELIC start and end stamps.
        if (getNewRelicToken() != null) {
            DpsLog.i(DpsLogCategory.SETTINGS, "Starting NewRelic");

            if (isPerformance()) {
                PerformanceLogger.startTimeStamp("NEW_RELIC", "NewRelic init");
            }
            NewRelic.withApplicationToken(getNewRelicToken())
                    .withApplicationVersion(getViewerVersion()).withInteractionTracing(false)
                    .withLoggingEnabled(false)
                    .start(this);
            if (isPerformance()) {
                PerformanceLogger.endTimeStamp("NEW_RELIC", "NewRelic init");
            }
        }
    }

    protected List<Object> getModules() {
        // Returns a single ApplicationModule bound to this application; Arrays.asList gives a
        // fixed-size list, so a subclass adding modules needs its own list.
        return Arrays.asList(new Object[]{new ApplicationModule(this)});
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * A plain static field with no synchronization; callers set it as activities change and
     * getCurrentActivity reads it back.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        _currentActivity = currentActivity;
    }

    /**
     * Lazily resolves the reference. It first looks up the row whose id is "urn:" plus the project
     * id (project id abc gives urn:abc), holding the shared database lock. If that fails or finds
     * nothing, it creates a Publication from the project id and publication href, persists it in
     * the background, and wraps it in a reference from the entity factory. Class-level
     * synchronization means concurrent callers all get the same cached value.
     */
    public static synchronized UnversionedReference<Publication> getPublication() {
        if (_publication == null) {
            String projectId = "urn:" + _settingsService.getProjectId();
            synchronized (UnversionedReference.DATABASE_LOCK) {
                try {
                    _publication = (UnversionedReference<Publication>)UnversionedReference.getDao()
                                                         .queryForId(projectId);
                } catch (SQLException e) {
                    // A database failure is logged rather than thrown, and the code below then
                    // creates a new publication.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load unversioned Publication reference from database");
                }
            }
            if (_publication == null) {
                Publication publication = _entityFactory
                        .createPublication(_settingsService.getProjectId(),
                                           _settingsService.getPublicationHref()
                                          );
                publication.backgroundPersist();
                _publication = _entityFactory
                        .getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }
        return _publication;
    }

    /**
     * Replaces the cached reference after enabling auto-update and persisting it in the
     * background; it shares the class lock with getPublication.
     */
    public static synchronized void setPublication(UnversionedReference<Publication> publication) {
        publication.setTryAutoUpdate(true);
        publication.backgroundPersist();
        _publication = publication;
    }

    public static MainApplication getApplication() {
        return _application;
    }

    /**
     * Goes through getAppContext, so calling it before onCreate sets the context throws a
     * NullPointerException.
     */
    public static String getResourceString(int id) {
        return getAppContext().getResources().getString(id);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }

    public static boolean getIsFirstActivityLaunch() {
        return _isFirstActivityLaunch;
    }

    public static void setIsFirstActivityLaunch(boolean isFirstActivityLaunch) {
        _isFirstActivityLaunch = isFirstActivityLaunch;
    }

    @Override
    public String getClientID() {
        return "YOUR_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {

        // Picks the secret from the SettingsService production flag, so it needs init to have
        // resolved _settingsService.
        if (_settingsService.isProduction()) {
            return "YOUR_PRODUCTION_CLIENT_SECRET";
        } else {
            return "YOUR_STAGE_CLIENT_SECRET";
        }
    }

    /**
     * These build flags and strings are read from resources on every call, not cached.
     */
    public static boolean isPreflight() {
        return getAppContext().getResources().getBoolean(R.bool.isPreflight);
    }

    public static boolean isPerformance() {
        return getAppContext().getResources().getBoolean(R.bool.isPerformance);
    }

    public static String getViewerVersion() {
        return getAppContext().getResources().getString(R.string.viewerVersion);
    }

    static String getNewRelicToken() {
        return getAppContext().getResources().getString(R.string.newRelicToken);
    }

    public static String getGitHash() {
        return getAppContext().getResources().getString(R.string.gitHash);
    }

    public static boolean isTablet() {
        return getAppContext().getResources().getBoolean(R.bool.isTablet);
    }
}
