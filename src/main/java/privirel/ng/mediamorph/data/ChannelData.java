/*
 * Channel selection data for a product. It holds the full channel list, the customizable and
 * chargeable lists with their product-level variants, the selected counts for each group, the
 * allowed customizable count and the chargeable channel price.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class ChannelData implements Serializable {

    private List<Channel> channels;
    /**
     * Primitive counts default to 0 when absent.
     */
    private int selectedChargeableChannelCount;
    private int selectedCustomizableChannelCount;
    /**
     * Protected rather than private, so subclasses in or outside this package can set these two
     * lists directly.
     */
    protected List<Channel> customizableChannels;
    protected List<Channel> chargeableChannels;
    private List<Channel> productCustomizableChannels;
    private List<Channel> productChargeableChannels;
    /**
     * A long, with no unit stated in this class.
     */
    private long chargeableChannelPrice;
    private int customizableChannelCount;

    public int getCustomizableChannelCount() {
        return customizableChannelCount;
    }
    public long getChargeableChannelPrice() {
        return chargeableChannelPrice;
    }
    public List<Channel> getChannels() {
        return channels;
    }
    public List<Channel> getCustomizableChannels() {
        return customizableChannels;
    }
    public List<Channel> getChargeableChannels() {
        return chargeableChannels;
    }
    public int getSelectedCustomizableChannelCount() {
        return selectedCustomizableChannelCount;
    }
    public int getSelectedChargeableChannelCount() {
        return selectedChargeableChannelCount;
    }
    public List<Channel> getProductCustomizableChannels() {
        return productCustomizableChannels;
    }
    public List<Channel> getProductChargeableChannels() {
        return productChargeableChannels;
    }
}
