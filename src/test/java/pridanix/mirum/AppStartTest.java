package pridanix.mirum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v7.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.preflightview.PreflightLoginActivity;

/**
 * The app's start: MainApplication builds the graph and reads its settings, and the activity that
 * the package manager gives for the launcher intent shows the build's first screen: in the reader
 * the top-level collection from the stand-in server, in the performance build the same with the
 * developer menu, in the preflight build the login of a signed-out user. Run alone, it prints the
 * screen.
 */
@RunWith( RobolectricTestRunner.class )
public class AppStartTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    /** The build that Maven's profile made: reader, preflight or performance. */
    static final String BUILD = System.getProperty( "app.build", "reader" );

    @Test
    public void launcherShowsTheFirstScreenOfTheBuild() throws Exception
    {
        final Intent intent = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( "pridanix.mirum" );
        final ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity( intent, 0 ).activityInfo;
        final String target = launcher.targetActivity != null ? launcher.targetActivity : launcher.name;
        intent.setClassName( launcher.packageName, launcher.name );
        Activity activity = Robolectric.buildActivity( Class.forName( target ).asSubclass( Activity.class ), intent ).setup().get();

        if( BUILD.equals( "preflight" ) )
        {
            // Signed out: the drawer sends the user to the login.
            final Intent next = shadowOf( activity ).getNextStartedActivity();
            assertEquals( PreflightLoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName() );
            activity = Robolectric.buildActivity( PreflightLoginActivity.class, next ).setup().get();
            assertNotNull( AppScreen.findText( activity.getWindow().getDecorView(), "Sign In" ) );
        }
        else
        {
            final List< String > cards = AppScreen.waitForCardTitles( (CollectionActivity) activity, 3 );
            assertEquals( Arrays.asList( "Welcome to the harbour", "Night market guide", "Lighthouse report (PDF)" ), cards );
            // The developer menu's first item: "Enable Performance Log".
            assertEquals( BUILD.equals( "performance" ), AppScreen.find( activity.getWindow().getDecorView(), Toolbar.class ).getMenu().findItem( 1 ) != null );
        }
        System.out.println( "Launcher (" + BUILD + " build): " + target );
        System.out.println( "Screen of " + activity.getClass().getSimpleName() + ": " + AppScreen.texts( activity.getWindow().getDecorView() ) );
    }
}
