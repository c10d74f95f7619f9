/*
 * Maps a purchase failure to the string resource id shown for it, using one switch over the
 * PurchaseError enum declared beside it. The result is an Android resource id, not text, so the
 * caller still resolves it against a Context.
 */
package com.welvofen.privirel.ng.ui.vod;

import com.welvofen.privirel.tv.R;

public class TvodPurchaseHelper {

    /**
     * A null error throws NullPointerException at the switch, so callers must pass a value.
     */
    public static int getErrorMessage(PurchaseError error) {
        switch (error) {
            case InvalidPinCode:
                return R.string.purchase_error_invalid_pin;
            case DeviceRegistrationFailed:
                return R.string.error_popup_device_registration_failed_short;
            case PlaybackNotPossible:
                return R.string.error_popup_playback_not_possible;
            case CreditCardPaymentError:
                return R.string.purchase_error_credit_card_error;
            case CredibilityFailUnderage:
                return R.string.purchase_restricted_age;
            case CredibilityFailUnderSupervision:
                return R.string.purchase_restricted_under_supervision;
            case CredibilityFailUnpaidInvoices:
                return R.string.purchase_restricted_unpaid_invoices;
            case CredibilityFailGeneral:
                return R.string.purchase_restricted_general_credibility;
            // DeviceIdGenerationFailed and Unknown have no case of their own and land here with
            // the generic message.
            default:
                return R.string.purchase_error_generic;
        }
    }

    public enum PurchaseError
    {
        DeviceIdGenerationFailed,
        InvalidPinCode,
        DeviceRegistrationFailed,
        Unknown, PlaybackNotPossible,
        CreditCardPaymentError,
        CredibilityFailUnderage,
        CredibilityFailUnderSupervision,
        CredibilityFailUnpaidInvoices,
        CredibilityFailGeneral
    }
}
