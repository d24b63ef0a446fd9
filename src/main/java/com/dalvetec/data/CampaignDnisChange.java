/*
 * Holds one change to the link between a campaign and a DNIS record: the number, whether the link
 * was deleted, its direction, an SMS flag and a modification time. It also carries an outcome flag
 * that callers set with markAsSuccess or markAsFailure. As a Retryable, it is identified by a key
 * built only from the DNIS and campaign ids.
 */
package com.dalvetec.data;

public class CampaignDnisChange implements Retryable {
    private long campaignId;
    private String campaignName;

    private boolean deleted;
    private long dnisId;
    private String number;
    private long modificationTime;
    /**
     * Starts false, so a change counts as failed until markAsSuccess is called; markAsFailure puts
     * it back to false.
     */
    private boolean success = false;
    private boolean sms;
    /**
     * Defaults to true, so a change that never gets setInbound is treated as inbound.
     */
    private boolean isInbound = true;

    public boolean isSms() {
        return sms;
    }

    public void setSms(boolean sms) {
        this.sms = sms;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(long campaignId) {
        this.campaignId = campaignId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public void setCampaignName(String campaignName) {
        this.campaignName = campaignName;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public long getDnisId() {
        return dnisId;
    }

    public void setDnisId(long dnisId) {
        this.dnisId = dnisId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * Zero means unset, so a real time of 0 also reads as absent.
     */
    public boolean hasModificationTime() {
        return modificationTime != 0L;
    }

    public boolean isSuccess() {
        return success;
    }

    public void markAsSuccess() {
        this.success = true;
    }

    public void markAsFailure() {
        this.success = false;
    }

    public boolean isInbound() {
        return isInbound;
    }

    public void setInbound(boolean inbound) {
        isInbound = inbound;
    }

    @Override
    public String toRetryKey() {
        // For dnisId 42 and campaignId 7 this gives "CampaignDnisChange:42:7". The deleted flag
        // and the number are left out, so an add and a delete for the same pair share one key.
        return this.getClass().getSimpleName() + ":" + dnisId + ":" + campaignId;
    }

    @Override
    public String toString() {
        // Labelled "DnisChange" and leaves out campaignName, sms and success.
        return "DnisChange [campaignId=" + campaignId + ", deleted=" + deleted + ", dnisId=" + dnisId + ", number="
                + number + ", modificationTime=" + modificationTime + ", inbound=" + isInbound + "]";
    }
}
