/* Stand-in for the platform: SerializationUtils. */
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
