/*
 * Memoizes two values scaled by GameEngine.scaleLong under one key. Either getter recomputes both
 * values when the key differs from the stored one, so later calls with the same key ignore their
 * low1 and high1 arguments.
 */
package unnamed;

public final class CachedRange {
    public int low;
    public int high;
    /**
     * -1 means nothing is cached yet, so a first call with key -1 returns the zero defaults
     * without scaling.
     */
    public int key = -1;

    public final int getLow(int cacheKey, int low1, int high1) {
        if (cacheKey != this.key) {
            this.low = (int) GameEngine.scaleLong((long) low1, cacheKey);
            this.high = (int) GameEngine.scaleLong((long) high1, cacheKey);
            this.key = cacheKey;
        }
        return this.low;
    }

    public final int getHigh(int cacheKey, int low1, int high1) {
        if (cacheKey != this.key) {
            this.low = (int) GameEngine.scaleLong((long) low1, cacheKey);
            this.high = (int) GameEngine.scaleLong((long) high1, cacheKey);
            this.key = cacheKey;
        }
        return this.high;
    }

    public final boolean hasKey(int k) {
        return this.key == k;
    }
}
