package pridanix.mirum.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
/**
 * This class was created to give us a way to inject streams.
 *
 */
public class StreamFactory {

    @Inject
    public StreamFactory()
    {

    }

    /**
     * Throws if the file is missing or unreadable. The caller owns the buffered stream and must
     * close it, which also closes the file.
     */
    public InputStream createFileInputStream(File file) throws FileNotFoundException
    {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
