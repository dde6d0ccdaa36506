/* Stand-in replacement for the outside ASN.1 runtime (net.commustru), written for this project from its call sites. */
package net.commustru.fstru;

import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER value.
 */
public class IDType {
    private final String name;

    private final int[] ids;

    /**
     * @param name an optional symbolic name, may be null
     * @param ids array holding the components
     * @param offset index of the first component in {@code ids}
     * @param count number of components
     */
    public IDType(String name, int[] ids, int offset, int count) {
        this.name = name;
        this.ids = Arrays.copyOfRange(ids, offset, offset + count);
    }

    /**
     * @return the identifier in dotted form, prefixed by its name if it has one
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            sb.append(name).append(' ');
        }
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(ids[i]);
        }
        return sb.toString();
    }
}
