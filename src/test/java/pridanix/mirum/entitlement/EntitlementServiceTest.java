package pridanix.mirum.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pridanix.mirum.MainApplication;
import pridanix.mirum.StandInServer;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.auth.AuthenticationProvider;
import pridanix.mirum.auth.SignInTest;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;

/**
 * The authentication branches of EntitlementService against the stand-in entitlement server:
 * sign-in with credentials, token verification, token refresh, a token the server refuses, and
 * sign-out.
 */
@RunWith( RobolectricTestRunner.class )
public class EntitlementServiceTest
{
    /**
     * The entitlement the server grants in the refused-token test; com.sample.all is requested
     * alongside it but not granted.
     */
    private static final List< String > PROTECTED = Collections.singletonList( "com.sample.protected" );

    private EntitlementService _service;
    private final List< String > _changes = new ArrayList<>();
    private final List< List< String > > _entitlementChanges = new ArrayList<>();

    private final Signal.Handler< PropertyChange< AuthenticationProvider > > _changeHandler = change -> {
        // The project info refresh of the app's start may report isAuthenticationEnabled meanwhile.
        if( !"isAuthenticationEnabled".equals( change.getPropertyName() ) )
        {
            _changes.add( change.getPropertyName() + "=" + change.getNewValue() );
        }
    };
    /**
     * Each signalled list is stored whole, so one entry equals one signal.
     */
    private final Signal.Handler< List< String > > _entitlementsHandler = _entitlementChanges::add;

    @BeforeClass
    public static void startServer() throws Exception
    {
        StandInServer.start();
        // Covers the first test's app start; the @After method covers the ones after it.
        SignInTest.allowNextAppStart();
    }

    @Before
    public void listen()
    {
        _service = MainApplication.getApplication().getApplicationGraph().get( EntitlementService.class );
        _service.getChangedSignal().add( _changeHandler );
        _service.getEntitlementsChangedSignal().add( _entitlementsHandler );
    }

    @After
    public void allowNextAppStart() throws Exception
    {
        SignInTest.allowNextAppStart();
    }

    @Test
    public void credentialsAndTokensAreCheckedByTheServer() throws Exception
    {
        // A wrong password gives false rather than throwing, and the service stays signed out.
        assertFalse( _service.authenticate( "reader@example.com", "wrong", null ) );
        assertFalse( "an empty password is not sent", _service.authenticate( "reader@example.com", "", null ) );
        assertFalse( _service.isAuthenticated() );
        try
        {
            _service.authenticateWithToken( "never-issued" );
            fail( "an unknown token was accepted" );
        }
        catch( EntitlementException e )
        {
            assertEquals( ViewerExceptionCode.UNAUTHORIZED, e.getErrorCode() );
        }
        // None of the failed attempts may emit a change.
        assertTrue( _changes.isEmpty() );

        assertTrue( _service.authenticate( "reader@example.com", "reader1", null ) );
        final String token = _service.getAssociatedToken();
        assertNotNull( token );
        // Exactly one change is recorded for the successful sign-in.
        assertEquals( Collections.singletonList( "isAuthenticated=true" ), _changes );

        // A refresh swaps the token; the old one is no longer honoured.
        _service.refreshAuthToken();
        assertNotEquals( token, _service.getAssociatedToken() );
        // A refresh reports authTokenChanged with the new token as its value, as the second
        // recorded change.
        assertEquals( "authTokenChanged=" + _service.getAssociatedToken(), _changes.get( 1 ) );
        try
        {
            _service.authenticateWithToken( token );
            fail( "the replaced token was accepted" );
        }
        catch( EntitlementException e )
        {
            assertEquals( ViewerExceptionCode.UNAUTHORIZED, e.getErrorCode() );
        }
        // Refusing the old token does not sign the service out.
        assertTrue( _service.isAuthenticated() );

        _service.logout();
        assertNull( _service.getAssociatedToken() );
        // The logout change is the third one, after sign-in and token change.
        assertEquals( "isAuthenticated=false", _changes.get( 2 ) );
    }

    @Test
    public void aTokenTheServerRefusesSignsOutAndDropsTheEntitlements() throws Exception
    {
        assertTrue( _service.authenticate( "reader@example.com", "reader1", null ) );
        _service.refreshEntitlements( Arrays.asList( "com.sample.protected", "com.sample.all" ) );
        assertTrue( _service.getExistingEntitlement( PROTECTED ).isEntitlement() );
        // A record for com.sample.all exists but does not grant an entitlement.
        assertFalse( _service.getExistingEntitlement( Collections.singletonList( "com.sample.all" ) ).isEntitlement() );
        // The entitlement signal fired once, listing only the granted id.
        assertEquals( Collections.singletonList( PROTECTED ), _entitlementChanges );

        // The session ends elsewhere; the next refresh is answered 401.
        final HttpURLConnection signOut = (HttpURLConnection) new URL( "http://127.0.0.1:" + StandInServer.PORT + "/ent/signOut" ).openConnection();
        signOut.setRequestMethod( "POST" );
        signOut.setRequestProperty( "x-es-auth-token", _service.getAssociatedToken() );
        assertEquals( 200, signOut.getResponseCode() );
        // The refresh is refused, which signs the service out, as the next assertions check.
        _service.refreshAuthToken();

        assertFalse( _service.isAuthenticated() );
        assertEquals( "isAuthenticated=false", _changes.get( _changes.size() - 1 ) );
        // Both records are removed, not just the granted one.
        assertNull( _service.getExistingEntitlement( PROTECTED ) );
        assertNull( _service.getExistingEntitlement( Collections.singletonList( "com.sample.all" ) ) );
        // The second entitlement signal lists the entitlement that was lost.
        assertEquals( PROTECTED, _entitlementChanges.get( 1 ) );
    }
}
