package top.weldenix.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Mask the field on object conversion.
 *
 * @see ToString
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Masked {
    /**
     * 期望显示的起始字符长度
     */
    String start() default "";

    /**
     * 遮掩字符块
     */
    String mask() default "";

    /**
     * 期望显示的结尾字符长度
     */
    String end() default "";

    /**
     * 附加的字符前缀
     */
    String prefix() default "";

    /**
     * 附加的字符后缀
     */
    String suffix() default "";
}
