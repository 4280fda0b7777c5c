/*
 * Describes a subscription: handlers can be added for every dispatch or for a single one, removed
 * one at a time or all together, and receive the dispatched data.
 */
package pridanix.mirum.signal;

public interface Signal< T >
{
    void add     ( final Handler< T > handler );
    void addOnce ( final Handler< T > handler );
    void remove  ( final Handler< T > handler );
    void removeAll();

    public interface Handler< T >
    {
        void onDispatch(final T data );
    }
}
