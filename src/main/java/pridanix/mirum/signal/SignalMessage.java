/*
 * Pairs a dispatched value with the object that sent it; only the sender has a getter.
 */
package pridanix.mirum.signal;

public class SignalMessage< T >
{
    public SignalMessage( final T data, final Object sender )
    {
        _data   = data;
        _sender = sender;
    }

    public Object getSender()
    {
        return _sender;
    }

    private T      _data;
    private Object _sender;
}
