package app.engine;

/**
 * One step of a Script: what it sets (kind), the values it sets and how many ticks it lasts.
 */
public class Keyframe {
   public int kind;
   public int x;
   public int y;
   public int duration;

   public Keyframe(int kind, int x, int y, int duration) {
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.duration = duration;
   }

   public Keyframe(Keyframe other) {
      this(other.kind, other.x, other.y, other.duration);
   }
}
