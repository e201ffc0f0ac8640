/*
 * Declares numeric mode constants and the calls a handler answers: its kind, a Handler built from
 * a World, and acceptance.
 */
package app.engine;

public interface Handler
{
  public final static int
    MODE_NONE = 0,
    MODE_FIRST = 1,
    MODE_SECOND = 2,
    MODE_THIRD = 3,
    MODE_FOURTH = 4,    
    MODE_LIMIT = 10;

  public byte getKind ();

  public Handler withSettings(World world);
  public boolean accept(World w2, Agent whichFirst);
}
