/* Stand-in for the Realm database's CompactOnLaunchCallback: asked when a realm file is opened with no other handle on it. */
package io.realm;

public interface CompactOnLaunchCallback {
    boolean shouldCompact(long totalBytes, long usedBytes);
}
