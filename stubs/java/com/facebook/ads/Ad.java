/* Stand-in for Audience Network's Ad: the type of the ad that listener callbacks report on. */
package com.facebook.ads;

public interface Ad {
}
