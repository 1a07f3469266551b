// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: marks the field whose value no two
// stored objects of a class may share (checked by the in-memory Realm of this folder).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
