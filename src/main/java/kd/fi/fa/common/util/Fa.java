package kd.fi.fa.common.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 属性名拼接工具：拼出查询字段串、点分属性路径和基础资料 id 属性名
 */
public class Fa {

    private Fa() {
    }

    /**
     * 基础资料字段的 id 属性名，如 "org" -> "org_id"
     */
    public static String id(String key) {
        return key + "_id";
    }

    /**
     * 点分属性路径，如 ("org", "number") -> "org.number"
     */
    public static String dot(String... keys) {
        return join(".", keys);
    }

    /**
     * 逗号分隔的字段串，如 ("id", "org") -> "id,org"
     */
    public static String comma(String... keys) {
        return join(",", keys);
    }

    public static String join(String separator, String... keys) {
        return String.join(separator, keys);
    }

    /**
     * 短日期格式 yyyy-MM-dd（每次新建，线程安全）
     */
    public static DateFormat getDF() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
