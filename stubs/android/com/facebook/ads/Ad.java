// Stand-in for Facebook Audience Network's Ad: a marker for what the listener is handed.
package com.facebook.ads;

public interface Ad {
}
