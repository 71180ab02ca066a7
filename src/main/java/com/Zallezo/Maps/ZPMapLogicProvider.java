package com.Zallezo.Maps;

import com.Zallezo.Model.ZPZallezoModel;

/**
 * Factory that keeps callers tied to ZPMapLogicInterface rather than to the concrete ZPMapLogic.
 */
public class ZPMapLogicProvider {

    /**
     * Gets the default map logic.
     *
     * @param mode             The mode
     * @param model            the model
     * @param mapLogicListener the output callback
     * @return the default map logic
     */
    public static ZPMapLogicInterface getDefaultMapLogic(
            int mode,
            ZPZallezoModel model,
            ZPMapLogicInterface.MapLogicOutput mapLogicListener) {
        // Every call builds a fresh logic instance; nothing is cached or shared between callers.
        return new ZPMapLogic(mode, model, mapLogicListener);
    }
}
