package com.welvofen.privirel.ng.model;

// NOTE: this is a synthesized API model class.
public final class PartnerActivationUtil$$ExternalSyntheticApiModelOutline0 {
}
