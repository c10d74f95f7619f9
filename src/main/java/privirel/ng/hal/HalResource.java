package privirel.ng.hal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a model class that is read from HAL JSON by HalTypeAdapterFactory: its fields are filled
 * from the object's own members and from the members of its "_links" and "_embedded" objects.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface HalResource {
}
