/*
 * Single-method contract for objects that can hand out a Helper.
 */
package unnamed;

public interface HelperProvider {
    Helper getHelper();
}
