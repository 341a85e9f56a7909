/*
 * STAND-IN (stubs/): JDeveloper's marker of a class that an extension registers (by its extension id).
 */
package oracle.ide.extension;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface RegisteredByExtension {

  String value();
}
