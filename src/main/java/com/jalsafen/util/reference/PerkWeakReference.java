package com.jalsafen.util.reference;

import java.lang.ref.WeakReference;

/**
 * Weak reference whose referent can be taken out once.
 */
public class PerkWeakReference<T> extends WeakReference<T> {

    public PerkWeakReference(T referent) {
        super(referent);
    }

    /**
     * @return the referent, or null if it is gone; the reference is cleared either way.
     */
    public T remove() {
        T referent = get();
        clear();
        return referent;
    }
}
