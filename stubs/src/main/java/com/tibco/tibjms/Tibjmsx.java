/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * Prints the client library's diagnostics.
 */
package com.tibco.tibjms;

final class Tibjmsx {

    private Tibjmsx() {
    }

    static void print(String text) {
        System.err.println(text);
    }
}
