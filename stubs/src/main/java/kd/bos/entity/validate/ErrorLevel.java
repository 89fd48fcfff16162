// Stand-in for the host platform: the level of an error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}
