/*
 * Runtime-retained method annotation selecting a milliseconds, seconds or default time style,
 * which Retrofit passes to converter factories.
 */
package privirel.ng.restapi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface TimeFormat {
    Style value() default Style.DEFAULT;

    enum Style {
        MILLISECONDS,
        SECONDS,
        DEFAULT
    }
}
