/*
 * Mutable holder for the persistence, version and split attributes of the metadata element,
 * defaulting to "true", "1.0" and "false"; MetadataBuilder skips persistence or split when null
 * but always writes version.
 */
package com.zalririx.all.messaging.message.impl;

/**
 * This class encapsulates metadata tag attributes
 *
 */
class MetadataAttributes {
    private String persistence = "true";
    private String version = "1.0";
    private String split = "false";

    MetadataAttributes() {
    }

    String getPersistence() {
        return this.persistence;
    }

    void setPersistence(String persistence) {
        this.persistence = persistence;
    }

    String getVersion() {
        return this.version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    String getSplit() {
        return this.split;
    }

    void setSplit(String split) {
        this.split = split;
    }
}
