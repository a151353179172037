package kd.fi.fa.cache;

/**
 * The regions of the fixed-asset module's distributed cache.
 */
public enum CacheModule {
    /** 变更项目：折旧相关变更项等 */
    haschangeitem
}
