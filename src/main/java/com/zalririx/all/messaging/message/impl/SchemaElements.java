/*
 * Names the namespace and the element and attribute local names that MetadataBuilder uses to build
 * the metadata header block. The fields are static but not final, so any class in the package can
 * reassign one, and every message built afterwards would use the new name.
 */
package com.zalririx.all.messaging.message.impl;

/**
 * Holds constants (QNames, identifiers) related to the XML ESB Message schema
 *
 */
final class SchemaElements {
    /**
     * MetadataBuilder passes this prefix with every child element and declares it against NS_URI
     * on the metadata element, so the two must stay paired.
     */
    static String NS_PREFIX = "fnm";
    static String NS_URI = "http://www.zalririx.com/all";
    static String ELEM_METADATA = "metadata";
    static String ATTR_METADATA_PERSIST = "persist";
	static String ATTR_METADATA_SPLIT = "split";
    static String ATTR_METADATA_VERSION = "version";
    static String ELEM_PAYLOADID = "payloadIdentifier";
    /**
     * Attribute names are used in unqualified QNames, so they are written without the namespace
     * prefix.
     */
    static String ATTR_ID = "ID";
    static String ATTR_PAYLOADID_MASK = "mask";
    static String ATTR_NAME = "name";
    static String ELEM_EVENT_TYPE = "eventType";
    static String ELEM_ENTITY_TYPE = "entityType";
    static String ELEM_ENTITY_ID = "entityID";
    static String ELEM_CREDENTIAL = "credential";
    static String ELEM_CRED_EFF_USERID = "effectiveUserID";
    static String ELEM_CRED_INI_USERID = "initiatingUserID";
    /**
     * Shares the local name "source" with the exception source, so the two are told apart only by
     * their parent, credential or exception.
     */
    static String ELEM_CRED_SRC = "source";
    static String ELEM_CRED_SESSIONID = "sessionID";
    static String ELEM_SVC_STATUS = "serviceStatus";
    static String ELEM_SYSTEM_INFO = "system";
    static String ELEM_SYSTEM_PDCR = "producer";
    static String ELEM_SYSTEM_HOSTID = "hostID";
    static String ELEM_SYSTEM_APPID = "applicationID";
    static String ELEM_TRANSACTION = "transaction";
    static String ATTR_TRANSACTION_ID = "transactionID";
    static String ATTR_TRANSACTION_DOMAIN = "transactionDomain";
    static String ELEM_TRANS_MSG_ID = "messageID";
	static String ELEM_TRANS_TMSTMP ="timestamp";
	static String ELEM_TRANS_CORREL_ID = "correlationID";
    static String ELEM_PAYLOAD =  "payload";
    /**
     * Both the properties and routingProperties containers hold children named by ELEM_TAG_PROP,
     * each carrying its key in a name attribute.
     */
    static String ELEM_TAG_PROPS =  "properties";
    static String ELEM_ROUTING_PROPS =  "routingProperties";
    static String ELEM_TAG_PROP =  "property";
    static String ELEM_ANNOTATION = "annotation";
    static String ELEM_SVC_EXCEPTION = "exception";
    static String ELEM_SVC_EXCEPTION_SOURCE = "source";
    static String ELEM_SVC_EXCEPTION_STACK_TRACE = "stackTrace";
    static String ELEM_SVC_EXCEPTION_RENDER_ID = "renderID";
    static String ELEM_SVC_EXCEPTION_STATUS = "status";
    static String ELEM_SVC_EXCEPTION_CODE = "code";
    static String ELEM_SVC_EXCEPTION_MESSAGE = "message";
    static String ELEM_SVC_EXCEPTION_CNTXT_DATA = "contextData";
    static String ELEM_SVC_EXCEPTION_REPLYTO = "replyTo";

}
