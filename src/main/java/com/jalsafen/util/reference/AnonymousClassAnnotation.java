package com.jalsafen.util.reference;

/**
 * Marks a class that stands in for an anonymous listener and holds its references weakly.
 */
public @interface AnonymousClassAnnotation {
}
