/*
 * Holds an immutable name and value, either of which may be null, and compares them as a value
 * type. equals and hashCode both use the two fields, so equal pairs hash alike and work as map
 * keys and set members. A subclass instance can equal a plain pair.
 */
package pridanix.mirum.utils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * An immutable name and value, used for HTTP headers and query parameters.
 */
public class NameValuePair {

    private final String _name;
    private final String _value;

    public NameValuePair(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair other = (NameValuePair) o;
        // Objects.equal treats two nulls as equal, so pairs with null values can still match.
        return Objects.equal(_name, other._name) && Objects.equal(_value, other._value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(_name, _value);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", _name).add("value", _value).toString();
    }
}
