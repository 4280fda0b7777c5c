/*
 * A signal message that also keeps the value from before the change, alongside the new value and
 * the sender.
 */
package pridanix.mirum.signal;

public class ChangeSignalMessage< T > extends SignalMessage< T >
{
    public ChangeSignalMessage( final T oldValue, final T newValue, final Object sender )
    {
        super( newValue, sender );
        _oldValue = oldValue;
    }

    private T _oldValue;
}
