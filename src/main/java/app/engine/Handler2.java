/*
 * Callback that receives a Selector and an arbitrary data object.
 */
package app.engine;

public interface Handler2 {
   void handle(Selector sensor, Object data);
}
