package com.lge.conv.thingstv.utils;

/**
 * Flat set of consent flags, each false until set; nothing here enforces any dependency between
 * them.
 */
public class EulaState {
    boolean generalTermsAllowed;
    boolean takeOnAllowed;
    boolean thirdPartySharingAllowed;
    boolean chpAllowed;
    boolean voiceAllowed;
    boolean voice2Allowed;
    boolean remoteDiagAllowed;
    boolean cookiesAllowed;
    boolean additionalDataAllowed;
    boolean additional1Allowed;
    boolean additional2Allowed;
    boolean additional3Allowed;
    boolean additional4Allowed;
    boolean additional5Allowed;
    boolean acrAllowed;
    boolean acrAdAllowed;
    boolean acrOnAllowed;
    boolean acrGdprAllowed;
    boolean customAdAllowed;
    boolean customadsAllowed;
    boolean networkAllowed;
}
