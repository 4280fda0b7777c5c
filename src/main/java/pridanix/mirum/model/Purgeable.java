/*
 * Declares a purgeable stored item: local storage id, id, persist, and a last-accessed time set
 * under a ModificationKey.
 */
package pridanix.mirum.model;

import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.utils.ModificationKey;

import java.sql.SQLException;

public interface Purgeable extends OperationOwner {

    String getLocalStorageId();
    long getLastAccessedTime();
    void setLastAccessedTime(ModificationKey key, long time);
    public String getId();
    public void persist() throws SQLException;
}
