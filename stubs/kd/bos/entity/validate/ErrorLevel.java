/* Stand-in for the platform: how grave a validation message is; Warning lets the entity pass. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
