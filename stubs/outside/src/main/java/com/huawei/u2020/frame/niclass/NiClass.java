/* Stand-in replacement for the outside ASN.1 message framework (com.huawei.u2020.frame.niclass), written for this project from its call sites. */
package com.huawei.u2020.frame.niclass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as an ASN.1 message type coded by {@link BaseFStruct} or {@link BaseFStructList}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface NiClass {
}
