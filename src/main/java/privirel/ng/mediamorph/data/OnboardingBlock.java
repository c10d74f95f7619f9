/*
 * HAL block for an onboarding screen with its own block id, a title, a description and a mobile
 * marketing image. Two flags say whether to show login and a language selector, and both are false
 * unless assigned.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class OnboardingBlock extends Block {

    private String blockId;
    private boolean showLogin;
    private boolean showLanguageSelector;
    private String title;
    private String description;
    private Link marketingImageMobile;

    public String getBlockId() {
        return blockId;
    }

    public boolean isShowLogin() {
        return showLogin;
    }

    public boolean isShowLanguageSelector() {
        return showLanguageSelector;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Link getMarketingImageMobile() {
        return marketingImageMobile;
    }
}
