package kd.fi.fa.business.mq;

/**
 * 卡片 MQ 的业务类型
 */
public enum FaMqBusyEnum {
    /** 卡片 */
    CARD,
    /** 折旧分摊设置 */
    SETUP
}
