/*
 * Constants of the social-insurance file. The status validators implement it; nothing is read
 * from it yet, so it is empty.
 */
package kd.sit.hcsi.common.constants;

/**
 * 社保档案常量
 */
public interface SinsurFileConstants {
}
