// Stand-in for Realm Java's io.realm.annotations.Required: marks a field that may not be null
// when the object is copied into the in-memory Realm of this folder.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Required {
}
