/*
 * An empty singleton that Dagger can build through its injectable constructor.
 */
package pridanix.mirum.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
    
    @Inject
    public PersistenceUtils() {
      
    }  

}
