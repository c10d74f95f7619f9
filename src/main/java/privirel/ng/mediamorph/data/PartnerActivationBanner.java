/*
 * HAL block for a partner activation banner with button texts, description, color, service, image
 * and dialog texts. Three getters drop the mobile prefix of their fields, so getButtonText,
 * getCancelButtonText and getDescription return the mobile values. getMarketingImageLink returns
 * the marketingImage field.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class PartnerActivationBanner extends Block {

    private String mobileButtonText;
    private String mobileCancelButtonText;
    private String mobileDescription;
    private String bannerColor;
    private Service service;
    private Link marketingImage;
    private String dialogTitle;
    private String confirmationDialogDescription;

    public String getButtonText() {
        return mobileButtonText;
    }

    public String getCancelButtonText() {
        return mobileCancelButtonText;
    }

    public String getDescription() {
        return mobileDescription;
    }

    public String getBannerColor() {
        return bannerColor;
    }

    public Service getService() {
        return service;
    }

    public Link getMarketingImageLink() {
        return marketingImage;
    }

    public String getDialogTitle() { return dialogTitle; }

    public String getConfirmationDialogDescription() { return confirmationDialogDescription; }
}
