// Stand-in for the IM client library: io.rong.imlib.MessageTag, the message type annotation. It is
// kept at run time: the object name of a content class is read from it when the content is sent.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** The object name, e.g. "RCRTC:kick". */
    String value();

    /** Storage/count flags of the type; no code reads it. */
    int flag() default 0;
}
