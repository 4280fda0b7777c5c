/*
 * An ArrayList that reports element additions and removals through its own signals, with each
 * dispatch carrying a new list of the affected elements. The overrides let ArrayList make the
 * change first and dispatch only afterwards. The signals come from a static SignalFactory filled
 * in by Dagger static injection, which must have run before any instance is created.
 */
package pridanix.mirum.signal.collection;

import pridanix.mirum.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList< E > extends ArrayList< E > implements SignalingList< E >
{
    /**
     * Field initializers read the static _signalFactory, so it must be set before construction, or
     * the constructor throws NullPointerException.
     */
    protected final SignalFactory.SignalImpl< List < E > > _addSignal    = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl< List < E > > _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl< List < E > > _reorderSignal = _signalFactory.createSignal();

    public SignalingArrayList()
    {
        super();
    }

    @Override
    public boolean add( final E e )
    {
        final boolean success = super.add( e );
        if( success )
        {
            final List< E > change = new ArrayList< E >();
            change.add( e );
            _addSignal.dispatch( change );
        }

        return success;
    }

    @Override
    public void add( final int position, final E e )
    {
        // There is no success check here: ArrayList throws IndexOutOfBoundsException for a bad
        // position before anything is dispatched.
        super.add( position, e );
        final List< E > change = new ArrayList< E >();
        change.add( e );
        _addSignal.dispatch( change );
    }

    @Override
    public boolean addAll( final Collection< ? extends E > c )
    {
        // Adding an empty collection returns false and dispatches nothing.
        final boolean success = super.addAll( c );
        if( success )
        {
            final List< E > change = new ArrayList< E >();
            change.addAll( c );
            _addSignal.dispatch( change );
        }

        return success;
    }

    @Override
    public boolean addAll( final int position, final Collection< ? extends E > c )
    {
        final boolean success = super.addAll( position, c );
        if( success )
        {
            final List< E > change = new ArrayList< E >();
            change.addAll( c );
            _addSignal.dispatch( change );
        }

        return success;
    }

    @Override
    public void clear()
    {
        if( !isEmpty() )
        {
            // The clone is taken before clearing so that the dispatch can carry every element that
            // was in the list.
            final List< E > removes = ( List< E > ) clone();
            super.clear();
            _removeSignal.dispatch( removes );
        }
    }

    @Override
    public E remove( int position )
    {
        final List< E > change = new ArrayList< E >();
        final E         e      = super.remove( position );
        // The dispatch is skipped when the element removed from that position is null.
        if( e != null )
        {
            change.add( e );
            _removeSignal.dispatch( change );
        }

        return e;
    }

    @Override
    public boolean remove( Object o )
    {
        final boolean success = super.remove( o );
        if( success )
        {
            final List< E > change = new ArrayList< E >();
            // The reported element is the argument o, which equals the stored element but need not
            // be the same object.
            change.add( ( E ) o );
            _removeSignal.dispatch( change );
        }

        return success;
    }

    /**
     * The dispatched list holds each element that was removed from this list.
     */
    @Override
    public boolean removeAll( Collection< ? > c )
    {
        // Matches are gathered before super.removeAll, since afterwards they are gone, and
        // duplicates are each kept: for [a, b, a] with c = {a}, the dispatch is [a, a].
        final List< E > change = new ArrayList< E >();
        for( final E e : this )
        {
            if( c.contains( e ) )
            {
                change.add( e );
            }
        }
        final boolean success = super.removeAll( c );
        if( success )
        {
            _removeSignal.dispatch( change );
        }

        return success;
    }

    private static final long serialVersionUID = 4281171889657403472L;

    /**
     * Static so the field initializers can read it; SignalingArrayList$$StaticInjection sets it.
     */
    @Inject
    static SignalFactory _signalFactory;
}
