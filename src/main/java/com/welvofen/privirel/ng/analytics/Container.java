/*
 * Records where a piece of content was shown: a screen name plus id, name, type, content source
 * and experiment id, derived once from a Block through AnalyticsHelpers. Nothing changes the
 * fields after construction. AnalyticsHelpers.getDimensions reads them to fill the container
 * dimensions and to override the stored screen name.
 */
package com.welvofen.privirel.ng.analytics;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.io.Serializable;

import privirel.ng.mediamorph.data.Block;

public class Container implements Serializable
{
    private String screenName;
    private String id;
    private String name;
    private String type;
    private String contentSource;
    private String experimentId;

    public Container(Block block)
    {
        // Captures the application's screen name as it is now, so later changes to the stored name
        // do not affect this container.
        this(PrivirelApplication.getInstance().getScreenName(), block);
    }

    public Container(String screenName, Block block)
    {
        this.screenName = screenName;

        // A null block leaves every field except the screen name null, and getDimensions then puts
        // those nulls into the dimension map.
        if (block != null)
        {
            this.id = block.getId();
            this.name = AnalyticsHelpers.getBlockName(block);
            this.type = AnalyticsHelpers.getContainerType(block);
            this.contentSource = AnalyticsHelpers.getContentSource(block);
            this.experimentId = block.getExperimentId();
        }
    }

    public String getScreenName()
    {
        return screenName;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String getExperimentId()
    {
        return experimentId;
    }
}
