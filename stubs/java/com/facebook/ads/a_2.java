/* Stand-in for Audience Network's Ad under its short name a_2, which the banner view f implements. */
package com.facebook.ads;

public interface a_2 extends Ad {
}
