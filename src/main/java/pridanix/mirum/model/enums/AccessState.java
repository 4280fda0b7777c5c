/*
 * Lists three access levels and converts them to and from lowercase names; parse ignores case and
 * toString returns the same lowercase names.
 */
package pridanix.mirum.model.enums;

public enum AccessState
{
    FREE,
    METERED,
    PROTECTED;
    
    public static AccessState parse(final String value)
    {
        AccessState result = null;
        
        if (value != null)
        {
            final String lcValue = value.toLowerCase();
            if (lcValue.equals("free")) { result = FREE; }
            else if (lcValue.equals("metered")) { result = METERED; }
            else if (lcValue.equals("protected")) { result = PROTECTED; }
        }
        
        // Null for a null value or any other text, e.g. "Free" gives FREE but "paid" gives null.
        return result;
    }
    
    @Override
    public String toString() {
        return this == FREE ? "free" :
            this == METERED ? "metered" :
            this == PROTECTED ? "protected" :
            null;
    }
}
