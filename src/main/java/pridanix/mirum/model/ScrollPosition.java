/*
 * Serializable scroll position; subclasses define equals and an interval-index-window comparison.
 */
package pridanix.mirum.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable{

    @Override
    abstract public boolean equals(Object compare);

    abstract public boolean equalsIntervalIndexWindow(ScrollPosition compare);

}
