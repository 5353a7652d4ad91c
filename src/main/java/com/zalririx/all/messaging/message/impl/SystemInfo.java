/*
 * Mutable holder for producer system details; MetadataBuilder.addSystemInfo throws when producer
 * or application ID is null and writes host ID only when it is set.
 */
package com.zalririx.all.messaging.message.impl;

/**
 * A helper class used to define producer (source) system information
 *
 */
class SystemInfo {
    private String producer;
    private String hostID;
    private String applicationID;

    public SystemInfo() {

    }


    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    /**
     * Leaves applicationID null, so setApplicationID must be called before addSystemInfo, or that
     * method throws.
     */
    public SystemInfo(String producer, String hostID) {
        this.producer = producer;
        this.hostID = hostID;
    }

    public  String getProducer() {
        return producer;
    }

    public String getHostID() {
        return hostID;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    public void setHostID(String hostID) {
        this.hostID = hostID;
    }

}
