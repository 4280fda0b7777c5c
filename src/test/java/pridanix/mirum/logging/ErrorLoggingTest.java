package pridanix.mirum.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pridanix.mirum.StandInServer;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.controller.LoadAt;

/**
 * A collection the delivery service doesn't know fails its update; the app reports the failure to
 * the logging endpoint.
 */
@RunWith( RobolectricTestRunner.class )
public class ErrorLoggingTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
    }

    @Test
    public void failedUpdateSendsItsEventToTheLoggingEndpoint() throws Exception
    {
        final Intent intent = new Intent( RuntimeEnvironment.getApplication(), CollectionActivity.class );
        // LOAD_VIA_GET_ENTITY with collection target gone; every other argument is null.
        intent.putExtra( "load_at", new LoadAt( LoadAt.Type.LOAD_VIA_GET_ENTITY, null, null,
                new LoadAt.CollectionTarget( "gone", null ), null, null ) );
        Robolectric.buildActivity( CollectionActivity.class, intent ).setup();

        JSONObject event = null;
        // Up to 600 rounds of 50 ms, about 30 seconds. Each round runs queued main-looper tasks so
        // that main-thread handling of the failed update can go on. If nothing is found, event
        // stays null and the first assertion fails.
        for( int i = 0; i < 600 && event == null; i++ )
        {
            Thread.sleep( 50 );
            ShadowLooper.idleMainLooper();
            event = findEvent( "gone" );
        }
        assertEquals( "UpdateError", event.getString( "clientEvent" ) );
        assertEquals( "unexpectedResponse", event.getString( "clientEventErrorType" ) );
        // The status is read from the payload as the string 404, not as a number.
        assertEquals( "404", event.getJSONObject( "payload" ).getString( "httpStatusCode" ) );
        // No message was set on the event, so none is sent.
        assertFalse( event.has( "message" ) );
    }

    private static JSONObject findEvent( String entityName ) throws Exception
    {
        try( InputStream in = new URL( "http://127.0.0.1:" + StandInServer.PORT + "/log/events" ).openStream();
             Scanner scanner = new Scanner( in, "UTF-8" ) )
        {
            // The \A delimiter makes the whole response body one token, which is parsed as a JSON
            // array.
            final JSONArray events = new JSONArray( scanner.useDelimiter( "\\A" ).next() );
            for( int i = 0; i < events.length(); i++ )
            {
                // optString returns an empty string for events without entityId, so they never
                // match; contains also matches ids that merely include the name.
                if( events.getJSONObject( i ).optString( "entityId" ).contains( entityName ) )
                {
                    return events.getJSONObject( i );
                }
            }
            return null;
        }
    }
}
