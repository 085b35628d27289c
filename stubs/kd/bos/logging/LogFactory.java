/*
 * Stand-in for the host platform's logger factory: hands on to slf4j.
 */
package kd.bos.logging;

import org.slf4j.LoggerFactory;

public class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return LoggerFactory.getLogger(type)::error;
    }
}
