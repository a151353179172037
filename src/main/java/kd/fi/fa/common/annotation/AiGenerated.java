/*
 * A source-retention marker for types and methods that records a tool name and a generation time
 * as strings. The compiler discards it, so it is not available through reflection at run time.
 */
package kd.fi.fa.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记由工具生成的代码：生成工具和生成日期
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AiGenerated {
    String tool();

    String generateTime();
}
