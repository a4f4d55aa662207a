/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.unit;

import java.util.Enumeration;
import java.util.Iterator;

public class DefEnumeration<T> implements Enumeration<T> {
    protected final Iterator<T> it;

    public DefEnumeration(Iterator<T> it) {
        this.it = it;
    }

    @Override
    public boolean hasMoreElements() {
        return it.hasNext();
    }

    @Override
    public T nextElement() {
        return it.next();
    }
}
