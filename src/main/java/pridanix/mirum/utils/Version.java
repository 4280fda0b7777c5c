package pridanix.mirum.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A version object which has components major, minor and revision and allows semantic version comparison via the Comparable interface.
 */
public class Version implements Serializable, Comparable<Version>
{
    private static final long serialVersionUID = 1L;

    /**
     * The dot is escaped because a bare "." in a regex matches any character.
     */
    private static final Pattern _versionParsePattern = Pattern.compile("\\.");

    private int _major;
    private int _minor;
    private int _revision;
    
    /**
     * Initializes a new instance of the {@code Version} class to 0.0.0.
     */
    public Version()
    {
        this(0, 0, 0);
    }
    
    /**
     * Initializes a new instance of the {@code Version} class to major.minor.0.
     * @param major the major version component
     * @param minor the minor version component
     */
    public Version(int major, int minor)
    {
        this(major, minor, 0);
    }
    
    /**
     * Initializes a new instance of the {@code Version} class to major.minor.revision.
     * @param major the major version component
     * @param minor the minor version component
     * @param revision the revision number
     */
    public Version(int major, int minor, int revision)
    {
        _major = major;
        _minor = minor;
        _revision = revision;
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj instanceof Version)
        {
            Version rhs = (Version)obj;
            // Equality uses all three components, and hashCode must use the same three.
            result = rhs == this || (_major == rhs._major && _minor == rhs._minor && _revision == rhs._revision);
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // Example: 1.2.3 gives (1*37+2)*37+3 = 1446.
        int result = _major;
        result = result * 37 + _minor;
        result = result * 37 + _revision;
        
        return result;
    }

    /**
     * Output is always major.minor.revision, so 1.2 prints as "1.2.0".
     */
    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }
    
    /**
     * Parses a string containing a version.
     * @param version the version number to parse
     * @return a Version instance which corresponds to the specified string or 0.0.0 if the string could not be parsed
     */
    public static Version fromString(String version)
    {
        Version result = new Version();
        
        // split drops trailing empty parts, so "1.2." yields ["1","2"].
        String[] numbers = _versionParsePattern.split(version);
        try
        {
            if (numbers.length > 0)
            {
                result._major = Integer.parseInt(numbers[0]);
                
                if (numbers.length > 1)
                {
                    result._minor = Integer.parseInt(numbers[1]);
                    
                    if (numbers.length > 2)
                    {
                        result._revision = Integer.parseInt(numbers[2]);
                    }
                }
            }
        }
        catch (NumberFormatException e)
        {
            // Nothing to do here, just keep the components parsed so far
        }
        
        return result;
    }
    
    @Override
    public int compareTo(Version rhs)
    {
        // Orders by major, then minor, then revision. Only the sign of the result carries meaning.
        return _major != rhs._major ? (_major - rhs._major) : (_minor != rhs._minor ? (_minor - rhs._minor) : (_revision - rhs._revision));
    }
    
    /**
     * Custom format: one long, then three ints. readObject must read them in this same order.
     */
    private void writeObject(ObjectOutputStream output) throws IOException
    {
        output.writeLong(serialVersionUID);
        output.writeInt(_major);
        output.writeInt(_minor);
        output.writeInt(_revision);
    }
    
    private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException
    {
        // The leading long is read and discarded, so any stored value is accepted.
        input.readLong(); // The assumption here is that we always have version 1.
        _major = input.readInt();
        _minor = input.readInt();
        _revision = input.readInt();
    }
}
