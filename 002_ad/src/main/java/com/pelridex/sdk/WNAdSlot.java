package com.pelridex.sdk;

/** The slot a host loads an ad for. Orientation 0 plays in landscape, any other in portrait. */
public class WNAdSlot {
    private final String slotId;
    private final int orientation;

    public WNAdSlot(String slotId, int orientation) {
        this.slotId = slotId;
        this.orientation = orientation;
    }

    public String getSlotId() {
        return slotId;
    }

    public int getOrientation() {
        return orientation;
    }
}
