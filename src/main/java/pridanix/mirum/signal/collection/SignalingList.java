/*
 * A marker interface for iterable lists that signal their changes; it adds no methods.
 */
package pridanix.mirum.signal.collection;

public interface SignalingList< E > extends java.lang.Iterable< E >
{
}
