/*
 * Builds SignalImpl instances, the concrete Signal used across this package. Each SignalImpl keeps
 * its handlers in a WeakHashMap keyed by handler, with a flag marking one-shot handlers. add,
 * addOnce, remove and removeAll change that map under the instance lock. dispatch takes a snapshot
 * under the same lock, drops one-shot entries, and then calls the handlers outside the lock.
 */
package pridanix.mirum.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory
{
    @Inject
    public SignalFactory()
    {
    }

    public < T > SignalImpl< T > createSignal()
    {
        return new SignalImpl< T > ();
    }

    public static class SignalImpl< T > implements Signal< T >
    {
        public void add( final Handler< T > handler )
        {
            synchronized ( this )
            {
                // Adding a handler that is already present only resets its flag, so add after
                // addOnce makes it permanent and the reverse makes it one-shot.
                _listeners.put( handler, false );
            }
        }

        public void addOnce( final Handler< T > handler )
        {
            synchronized ( this )
            {
                _listeners.put( handler, true );
            }
        }

        public void remove( final Handler< T > handler )
        {
            synchronized ( this )
            {
                _listeners.remove( handler );
            }
        }

        public void removeAll()
        {
            synchronized ( this )
            {
                _listeners.clear();
            }
        }

        public void dispatch( final T data )
        {
            // Handlers run after the lock is released, so a handler may add or remove handlers on
            // this signal without disturbing the snapshot; a handler added during a dispatch first
            // hears the next one.
            final List< Handler< T > > listenersClone = new ArrayList< > ();
            synchronized( this )
            {
                final Set< Map.Entry< Handler<T>, Boolean > > entrySet = _listeners.entrySet();
                final Iterator< Map.Entry< Handler<T>, Boolean > > it  = entrySet.iterator();
                while (it.hasNext())
                {
                    final Map.Entry< Handler<T>, Boolean > entry = it.next();
                    listenersClone.add( entry.getKey() );
                    if (entry.getValue())
                    {
                        // One-shot handlers leave the map before they run, so a nested dispatch
                        // started from inside a handler does not call them again.
                        it.remove();
                    }
                }
            }

            // Calls follow the WeakHashMap's iteration order, which need not match the order in
            // which handlers were added.
            for( final Handler< T > handler : listenersClone )
            {
                handler.onDispatch( data );
            }
        }

        private SignalImpl(){}

        /**
         * Keys are weak: a handler that only this map references can be collected and then
         * silently stops receiving dispatches.
         */
        private WeakHashMap< Handler< T >, Boolean > _listeners = new WeakHashMap< > ();
    }
}
