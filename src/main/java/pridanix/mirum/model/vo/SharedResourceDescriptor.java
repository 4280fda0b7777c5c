/*
 * Serializes only selfHref, preceded by a version long. EntityDescriptor is not Serializable, so
 * its other fields come back as its initializers set them.
 */
package pridanix.mirum.model.vo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Descriptor of a shared resource; only its self href is serialized.
 *
 */
public class SharedResourceDescriptor extends EntityDescriptor implements Serializable {
	
	private static final long serialVersionUID = (long) 0x1;

	private void writeObject (ObjectOutputStream oos) throws IOException {
		oos.writeLong (serialVersionUID);
		oos.writeObject (selfHref);

	}

	private void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// The version long is read and dropped so that selfHref is read from the right position.
		ois.readLong ();
		selfHref        = (String) ois.readObject ();
	}
}
