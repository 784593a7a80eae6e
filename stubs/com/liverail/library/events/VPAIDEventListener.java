// Stand-in for LiveRail's ad SDK, an ad service that can't be had here: receives ad events.
package com.liverail.library.events;

public interface VPAIDEventListener {
    void onEvent(VPAIDEvent event);
}
