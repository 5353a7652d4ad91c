/*
 * Stand-in for the vendor's JMS client library (TIBCO EMS), which no registry serves.
 * Writes trace lines, formatted with java.text.MessageFormat.
 */
package com.tibco.tibjms;

import java.text.MessageFormat;

final class TibjmsxTrace {

    private TibjmsxTrace() {
    }

    static void write(int target, String pattern, Object[] params) {
        System.out.println(MessageFormat.format(pattern, params));
    }
}
