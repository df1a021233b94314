package pushx;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ParamName {

    /**
     * @return the name of the annotated parameter
     */
    String value();

}
