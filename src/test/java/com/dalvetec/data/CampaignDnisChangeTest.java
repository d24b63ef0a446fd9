/*
 * Checks that a CampaignDnisChange's retry key is built from its dnis and campaign ids: 42 and 7
 * give "CampaignDnisChange:42:7", and the number set on it stays out.
 */
package com.dalvetec.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CampaignDnisChangeTest {

    @Test
    void retryKeyIsMadeOfDnisAndCampaign() {
        CampaignDnisChange change = new CampaignDnisChange();
        change.setDnisId(42);
        change.setCampaignId(7);
        change.setNumber("5551234");
        Retryable retryable = change;
        assertEquals("CampaignDnisChange:42:7", retryable.toRetryKey());
    }
}
