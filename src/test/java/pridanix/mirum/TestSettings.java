package pridanix.mirum;

import java.lang.reflect.Field;
import java.util.Map;

import pridanix.mirum.configuration.SettingsService;

/**
 * A test's own configuration: puts a value into the settings the app read from
 * application_settings (the map SettingsService answers from), for the running app only. Values
 * that SettingsService caches (PushEnabled) must be set before their first use.
 */
final class TestSettings
{
    private TestSettings()
    {
    }

    @SuppressWarnings( "unchecked" )
    static void set( String path, String value ) throws ReflectiveOperationException
    {
        final SettingsService settings = MainApplication.getApplication().getApplicationGraph().get( SettingsService.class );
        final Field field = SettingsService.class.getDeclaredField( "_settings" );
        field.setAccessible( true );
        ( (Map< String, Object >) field.get( settings ) ).put( path, value );
    }
}
