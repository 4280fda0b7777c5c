/*
 * Holds the OrmLite entity cache. put also runs Dagger injection and postConstruct on Persistent
 * entities that request it, while silentPut stores the entity without that step.
 */
package pridanix.mirum.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ModelObjectCache extends ReferenceObjectCache {

    @Inject ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // true selects weak references, so cached entities can be reclaimed once nothing else
        // holds them.
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        T obj = get(clazz, id);
        // Comparison is by identity. Putting the same instance again does nothing, so it is not
        // injected twice. A different instance with the same id replaces the cached one and goes
        // through injection.
        if(obj != data) {
            super.put(clazz, id, data);
            if(data instanceof Persistent) {
                if(((Persistent)data).shouldPostConstruct()){ // It may have been injected before
                    applicationGraph.inject(data);
                    ((Persistent)data).postConstruct();
                }
            }
        }
    }

    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        T obj = get(clazz, id);
        if(obj != data) {
            super.put(clazz, id, data);
        }
    }

}
