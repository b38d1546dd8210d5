// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.a.c.d): the kit types a kit depends on.
package io.a.a.a.a.c;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface d {
    Class[] a();
}
