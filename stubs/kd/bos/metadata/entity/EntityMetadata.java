/* Stand-in for the platform: EntityMetadata. */
package kd.bos.metadata.entity;

public class EntityMetadata {
}
