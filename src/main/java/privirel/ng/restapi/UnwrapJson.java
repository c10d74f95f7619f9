/*
 * Runtime-retained method annotation carrying one required string key that Retrofit converter
 * factories can read.
 */
package privirel.ng.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UnwrapJson {
    String value();
}
