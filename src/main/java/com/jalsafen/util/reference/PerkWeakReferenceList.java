package com.jalsafen.util.reference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List of weakly held objects. Iteration walks a copy of the objects still alive.
 */
public class PerkWeakReferenceList<T> implements Iterable<T> {

    private final List<PerkWeakReference<T>> references = new ArrayList<>();

    public void addReference(T referent) {
        references.add(new PerkWeakReference<>(referent));
    }

    public void removeReference(T referent) {
        for (Iterator<PerkWeakReference<T>> it = references.iterator(); it.hasNext(); ) {
            T current = it.next().get();
            if (current == null || current == referent) {
                it.remove();
            }
        }
    }

    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    @Override
    public Iterator<T> iterator() {
        List<T> alive = new ArrayList<>();
        for (PerkWeakReference<T> reference : references) {
            T referent = reference.get();
            if (referent != null) {
                alive.add(referent);
            }
        }
        return alive.iterator();
    }
}
