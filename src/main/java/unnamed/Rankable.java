/*
 * Ordering contract: rank compares this object against another Rankable.
 */
package unnamed;

public interface Rankable {
    int rank(Rankable other);
}
