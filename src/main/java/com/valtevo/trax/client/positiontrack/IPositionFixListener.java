package com.valtevo.trax.client.positiontrack;

import com.valtevo.trax.shared.positiontrack.PositionUpdate;

/** Takes the fixes of a GenericPositionProvider; the update may be reused, so copy what is kept. */
public interface IPositionFixListener {

    void newPositionFix(GenericPositionProvider provider, PositionUpdate update);
}
