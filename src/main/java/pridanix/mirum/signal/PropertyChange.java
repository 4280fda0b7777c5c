/*
 * An immutable record of one property change: the changed object, the property name, its old and
 * new values and an optional origin. The static createList helpers wrap a single change in a new
 * list. The four-argument form passes a null origin.
 */
package pridanix.mirum.signal;

import java.util.ArrayList;
import java.util.List;

public class PropertyChange< T >
{
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;
    /**
     * Null when the change was made through the four-argument createList.
     */
    private final Object _origin;

    private final T _changedObject;

    public static < T > List< PropertyChange< T > > createList
    (
        final T      changedObject,
        final String propertyName,
        final Object oldValue,
        final Object newValue
    )
    {
        return createList( changedObject, propertyName, oldValue, newValue, null );
    }

    public static < T > List< PropertyChange< T > > createList
    (
        final T      changedObject,
        final String propertyName,
        final Object oldValue,
        final Object newValue,
        final Object origin
    )
    {
        // A fresh ArrayList is built on each call, so a caller may append further changes to the
        // returned list.
        final List< PropertyChange< T > > changeList = new ArrayList<PropertyChange<T>>();
        changeList.add( new PropertyChange<T>( changedObject, propertyName, oldValue, newValue, origin ) );
        return changeList;
    }

    public PropertyChange
    (
            final T changedObject,
            final String propertyName,
            final Object oldValue,
            final Object newValue,
            final Object origin
    )
    {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue     = oldValue;
        _newValue     = newValue;
        _origin       = origin;
    }

    public String getPropertyName()
    {
        return _propertyName;
    }

    public Object getOldValue()
    {
        return _oldValue;
    }

    public Object getNewValue()
    {
        return _newValue;
    }

    public Object getOrigin()
    {
        return _origin;
    }
}
