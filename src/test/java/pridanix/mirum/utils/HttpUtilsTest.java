package pridanix.mirum.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * URI templates (RFC 6570) as the publication's getEntity and search links and the web sign-in
 * link use them.
 */
public class HttpUtilsTest
{
    private final HttpUtils _httpUtils = new HttpUtils();

    @Test
    public void expandsTheOperatorsAndLeavesUndefinedVariablesOut()
    {
        final Map< String, String > vars = new HashMap<>();
        vars.put( "entityType", "view" );
        vars.put( "entityName", "top stories/2" );
        vars.put( "deviceSegment", "phone_android" );
        vars.put( "path", "a b/c" );
        vars.put( "empty", "" );

        assertEquals( "/publication/sample/view/top%20stories%2F2?deviceSegment=phone_android",
                      _httpUtils.expandTemplates( "/publication/sample/{entityType}/{entityName}{?deviceSegment}", vars ) );
        // Undefined variables vanish with their separator; empty ones keep their name.
        assertEquals( "/s?empty=&deviceSegment=phone_android", _httpUtils.expandTemplates( "/s{?nosuch,empty,deviceSegment}", vars ) );
        assertEquals( "aemm://auth", _httpUtils.expandTemplates( "aemm://auth{?errorCode,requestId}", vars ) );
        // Reserved characters pass only through + and #.
        assertEquals( "a%20b/c|a%20b%2Fc|#a%20b/c", _httpUtils.expandTemplates( "{+path}|{path}|{#path}", vars ) );
        assertEquals( "/view/phone_android.view;empty&entityType=view",
                      _httpUtils.expandTemplates( "{/entityType,deviceSegment}{.entityType}{;empty}{&entityType}", vars ) );
        assertEquals( "no {template", _httpUtils.expandTemplates( "no {template", vars ) );
        assertNull( _httpUtils.expandTemplates( null, vars ) );
    }
}
