/*
 * Base for DRM handling that holds the entitlement and DRM device id pushed in by video models,
 * leaving initialize to subclasses.
 */
package com.welvofen.privirel.player.model;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Entitlement;

public abstract class DrmModel
{
    private static final String TAG = DrmModel.class.getSimpleName();

    private Entitlement entitlement;

    private String drmDeviceId;

    public void setDrmDeviceId(String drmId) {
        Utility.Log.d(TAG, "setDrmDeviceId: %s", drmId);
        this.drmDeviceId = drmId;
    }

    public Entitlement getEntitlement()
    {
        return entitlement;
    }

    /**
     * Subclasses report that setup is done through the listener passed in.
     */
    public abstract void initialize(VideoModel videoModel, DrmInitializationListener listener);

    public void setEntitlement(Entitlement entitlement)
    {
        this.entitlement = entitlement;
    }

    public interface DrmInitializationListener
    {
        void initializationComplete();
    }
}
