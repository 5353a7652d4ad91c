/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * The connection's stream to the server; an in-memory connection has none to switch, so it
 * carries nothing.
 */
package com.tibco.tibjms;

class TibjmsxStream {
}
