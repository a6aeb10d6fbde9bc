// Stand-in for Facebook Audience Network's AdError: the app reads none of its members.
package com.facebook.ads;

public class AdError {
}
