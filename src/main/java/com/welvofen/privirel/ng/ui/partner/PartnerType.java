/*
 * Partner kinds carried by PartnerData, which parcels them by ordinal.
 */
package com.welvofen.privirel.ng.ui.partner;

public enum PartnerType {
    Unknown,
    CMore,
}
