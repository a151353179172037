/* Stand-in for the platform: MetadataDao. */
package kd.bos.metadata.dao;

public class MetadataDao {
}
