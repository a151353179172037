/* Stand-in for the platform: EntryEntity. */
package kd.bos.metadata.entity;

public class EntryEntity {
}
