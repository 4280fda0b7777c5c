/*
 * Glide Key built from a string id plus a signature key. equals and hashCode combine both parts,
 * and updateDiskCacheKey feeds the id's UTF-8 bytes and then the signature into the digest. Two
 * keys with equal parts therefore compare equal and produce the same digest.
 */
package pridanix.mirum.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DpsOriginalKey that = (DpsOriginalKey) o;

        // Both fields must be non-null; equals, hashCode and updateDiskCacheKey dereference them
        // without checks.
        if (!id.equals(that.id)) return false;
        return signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
