/*
 * Contract for an element with start/stop hooks, a name, enabled and visible state, position
 * values and size measurement.
 */
package unnamed;

public interface Scrollable {
    void onStart();

    void onStop();

    String getName();

    boolean isEnabled();

    int getIndex();

    int getOffset();

    int getSize();

    int getCount();

    boolean isVisible();

    int measureWidth(int restriction);

    int measureHeight(int width);
}
