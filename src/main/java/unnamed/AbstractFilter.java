/*
 * Abstract Filter base that adds no members or behavior of its own.
 */
package unnamed;

public abstract class AbstractFilter implements Filter {
}
