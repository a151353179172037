/* Stand-in for the platform: a multi-language text; the stand-in holds one language. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
