/* Stand-in for the platform: base of the data entities, carrying the primary key. */
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
