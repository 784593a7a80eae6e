// Stand-in for LiveRail's ad SDK, an ad service that can't be had here: an ad event by its name.
package com.liverail.library.events;

public class VPAIDEvent {
    private final String type;

    public VPAIDEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
