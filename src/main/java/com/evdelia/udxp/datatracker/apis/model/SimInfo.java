/*
 * Carries one SIM's label, carrier, number, subscriber id and operator name for the dashboard's
 * SIM list; each field stays null until its setter runs, and getSubscriberId reads the id back.
 */
package com.evdelia.udxp.datatracker.apis.model;

/**
 * One active SIM as the dashboard lists it for selection.
 */
public class SimInfo {
    private String label;
    private String carrierName;
    private String number;
    /**
     * Null until setSubscriberId is called; getSubscriberId then returns it as stored.
     */
    private String subscriberId;
    private String operatorName;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
