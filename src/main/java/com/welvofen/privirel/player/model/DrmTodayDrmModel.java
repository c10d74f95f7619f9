/*
 * DRM model whose initialization does no work and reports completion at once.
 */
package com.welvofen.privirel.player.model;

public class DrmTodayDrmModel extends DrmModel
{
    @Override
    public void initialize(VideoModel videoModel, DrmInitializationListener listener)
    {
        listener.initializationComplete();
    }
}
