/*
 * Holds constants about depreciation methods; the class only carries static values and is never
 * instantiated.
 */
package kd.fi.fa.business.depreciation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 折旧方法
 */
public class DepreMethod {

    /**
     * 按日折旧的折旧方法类型（fa_depremethod.type 为 51、52）
     */
    public static final Set<String> DAYDEPRE_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("51", "52")));

    /**
     * Private so no instance can be made.
     */
    private DepreMethod() {
    }
}
