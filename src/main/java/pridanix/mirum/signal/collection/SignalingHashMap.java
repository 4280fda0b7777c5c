/*
 * A ConcurrentHashMap that dispatches lists of values on its add and remove signals when entries
 * are put, put in bulk, removed or cleared. Like SignalingArrayList, it takes its signals from a
 * static SignalFactory that Dagger must inject before construction.
 */
package pridanix.mirum.signal.collection;

import pridanix.mirum.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

public class SignalingHashMap< K, V > extends ConcurrentHashMap< K, V >
{
    protected final SignalFactory.SignalImpl< List < V > > _addSignal    = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl< List < V > > _removeSignal = _signalFactory.createSignal();

    public SignalingHashMap()
    {
        super();
    }

    @Override
    public void clear()
    {
        // Values are copied before clearing so the dispatch can report them; clearing an already
        // empty map dispatches nothing.
        final List < V >  removes = new ArrayList< V > ( values() );
        super.clear();
        if ( !removes.isEmpty() )
        {
            _removeSignal.dispatch( removes );
        }
    }

    @Override
    public V put( final K key, final V value )
    {
        // This dispatches on every put, including one that replaces a key's value. The replaced
        // value is not sent on the remove signal. ConcurrentHashMap rejects a null key or value
        // with NullPointerException before anything is dispatched.
        final V               oldVal = super.put( key, value );
        final List< V > change = new ArrayList< V > ();

        change.add( value );
        _addSignal.dispatch( change );

        return oldVal;
    }

    @Override
    public void putAll( final Map< ? extends K, ? extends V > m )
    {
        for( final Entry< ? extends K, ? extends V > entry : m.entrySet() )
        {
            // super.put bypasses this class's put, so a bulk put produces one dispatch of m's
            // values instead of one dispatch per entry.
            super.put( entry.getKey(), entry.getValue() );
        }

        if ( !m.isEmpty() )
        {
            _addSignal.dispatch( new ArrayList< V > ( m.values() ) );
        }
    }

    @Override
    public V remove( final Object key )
    {
        final V removed = super.remove( key );

        if ( removed != null )
        {
            final List < V > change = new ArrayList< V > ();
            change.add( removed );
            _removeSignal.dispatch( change );
        }

        return removed;
    }

    @Override
    public Map< K, V > clone()
    {
        // Returns a plain HashMap snapshot that carries no signals.
        return new HashMap< K, V > ( this );
    }

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;
}
