/*
 * Retrofit interface for messaging-config endpoints, each scoped by a domain id and a campaign id
 * in the path. It declares three calls: replace a campaign's settings, post its socials, and
 * delete one social. Each method only builds a Call; nothing is sent until the caller executes or
 * enqueues it.
 */
package com.syratec.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface MessageConfigService {
    @Headers("Content-Type: application/json")
    @PUT("/messaging-config/v1/domains/{domainId}/campaigns/{campaignId}")
    Call<Void> updateCampaign(@Path("domainId") Long domainId, @Path("campaignId") Long campaignId, @Body
            UpdatedCampaign updatedCampaign);

    @Headers("Content-Type: application/json")
    @POST("/messaging-config/v1/domains/{domainId}/campaigns/{campaignId}/socials")
    Call<String> updateSocials(@Path("domainId") Long domainId, @Path("campaignId") Long campaignId, @Body
            Socials socials);

    /**
     * Retrofit fills the {type} segment from the Channel value through its string conversion. No
     * body is sent, so no Content-Type header is declared.
     */
    @DELETE("/messaging-config/v1/domains/{domainId}/campaigns/{campaignId}/socials/{type}/{socialId}")
    Call<String> deleteSocial(@Path("domainId") Long domainId, @Path("campaignId") Long campaignId, @Path("type")
            Channel channel, @Path("socialId") String scialId);
}
