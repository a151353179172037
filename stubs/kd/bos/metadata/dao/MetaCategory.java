/* Stand-in for the platform: the kinds of design metadata (the stand-in has entities only). */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
