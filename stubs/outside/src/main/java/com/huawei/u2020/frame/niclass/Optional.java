/* Stand-in replacement for the outside ASN.1 message framework (com.huawei.u2020.frame.niclass), written for this project from its call sites. */
package com.huawei.u2020.frame.niclass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link BaseFStruct} as OPTIONAL. An absent field is null, or -1 for an int.
 * With {@code tagClass} 0 the field keeps its universal tag {@code value}, which only serves to
 * test its presence; otherwise it is written as {@code [value] IMPLICIT} in that tag class.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Optional {
    /**
     * @return the tag number
     */
    int value();

    /**
     * @return the tag class: 0 universal, 1 application, 2 context, 3 private
     */
    int tagClass();
}
