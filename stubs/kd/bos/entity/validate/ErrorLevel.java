/*
 * Stand-in for the host platform's validation message levels. Either level leaves the entity out
 * of the rest of the operation.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
