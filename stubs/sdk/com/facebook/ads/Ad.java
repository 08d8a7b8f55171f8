// Stand-in for the audience-network ad type passed to ad listeners.
package com.facebook.ads;

public interface Ad {
}
