/*
 * Holds a list of AsnNE2EMPair values and adds Vector-style methods that map onto the inherited
 * list operations. Callers can build it empty, from any collection, or from another list of the
 * same type. elementObject and elementClass tell the base class how to make and identify its
 * element type. elements() wraps the list's iterator as an Enumeration.
 */
package com.huawei.communicate.util.asn;

import com.huawei.u2020.frame.niclass.BaseFStructList;
import com.huawei.u2020.frame.niclass.NiClass;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

@NiClass
public class AsnNE2EMPairList extends BaseFStructList<AsnNE2EMPair> {

    private static final long serialVersionUID = -3469562028283307567L;

    public AsnNE2EMPairList() {
    }
    
    /** 
     * <DT><B>功能描述：</B><BR>
     * 构造函数 <BR>
     */ 
    public AsnNE2EMPairList(final Collection<AsnNE2EMPair> arg) {
        // Elements are added in the collection's iteration order; a null collection fails here
        // with a NullPointerException.
        for (Iterator<AsnNE2EMPair> e = arg.iterator(); e.hasNext();) {
            add(e.next());
        }
    }

    public AsnNE2EMPairList(final AsnNE2EMPairList arg) {
        copy(arg);
    }

    public AsnNE2EMPair elementObject() {
        return new AsnNE2EMPair();
    }

    public Class<AsnNE2EMPair> elementClass() {
        return AsnNE2EMPair.class;
    }

    public void addElement(AsnNE2EMPair element) {
        this.add(element);
    }

    public AsnNE2EMPair firstElement() {
        // An empty list throws NoSuchElementException, as Vector does, rather than an index error
        // from get.
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return this.get(0);
    }

    public AsnNE2EMPair lastElement() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // With three elements, size() - 1 is 2, the last index.
        return this.get(size() - 1);
    }

    public AsnNE2EMPair elementAt(int index) {
        return this.get(index);
    }

    public void removeAllElements() {
        clear();
    }

    public void insertElementAt(AsnNE2EMPair element, int index) {
        // The element comes before the index, the reverse of the list's own add and set.
        this.add(index, element);
    }

    public void setElementAt(AsnNE2EMPair element, int index) {
        this.set(index, element);
    }

    public void removeElementAt(int index) {
        this.remove(index);
    }

    /**
     * The Object parameter makes the call resolve to remove(Object), not remove(int index).
     */
    public boolean removeElement(Object element) {
        return remove(element);
    }

    public void setSize(int newSize) {
        int oldSize = this.size();
        // Growing pads with nulls: size 2 with setSize(5) adds nulls at indices 2 to 4.
        if (newSize > oldSize) {
            ensureCapacity(newSize);
            for (int i = oldSize; i < newSize; i++) {
                this.add(null);
            }
        } else {
            // Shrinking drops indices newSize to oldSize - 1; an equal size removes nothing.
            removeRange(newSize, oldSize);
        }
    }

    public Enumeration<AsnNE2EMPair> elements() {
        return new Enumeration<AsnNE2EMPair>() {
            // The iterator is made once, when elements() is called.
            Iterator<AsnNE2EMPair> itr = iterator();

            public boolean hasMoreElements() {
                return itr.hasNext();
            }

            public AsnNE2EMPair nextElement() {
                return itr.next();
            }
        };
    }

}
