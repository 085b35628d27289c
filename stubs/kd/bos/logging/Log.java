/*
 * Stand-in for the host platform's logger; LogFactory hands it on to slf4j.
 */
package kd.bos.logging;

public interface Log {

    void error(String format, Object... args);
}
