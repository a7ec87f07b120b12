package unnamed;

/**
 * A map region of the table in slot 1555 (the region-status task updates its levels):
 * a named box left/top/right/bottom (top above bottom), its centre and largest zoom.
 */
public final class MapRegion {
   public String name;
   public long left;
   public long top;
   public long right;
   public long bottom;
   public String id;
   public long centerLon;
   public long centerLat;
   public int maxZoom;
   /** -1 leaves the region out of findAt. */
   public int state;
   public int bLevel;
   public int trend;

   public MapRegion(String name, long left, long top, long right, long bottom) {
      this.name = name;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   /** Reads the fields in the order BaseNode.loadFromXml writes them. */
   public MapRegion(Buffer in) {
      this(in.readString(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
      this.id = in.readString();
      this.centerLon = in.readLong();
      this.centerLat = in.readLong();
      this.maxZoom = in.readInt();
   }

   public final boolean contains(long lon, long lat) {
      return lon >= left && lon <= right && lat >= bottom && lat <= top;
   }
}
