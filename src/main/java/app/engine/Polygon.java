/*
 * Describes a polygon shape in 12-bit fixed point, built from vertices or from the box, point and
 * regular factories. updateGeometry derives the non-parallel edge pairs, the bounding radius, the
 * area and the widths, and computeArea feeds updateMass. setMass converts a scale into inverse
 * mass and inverse inertia, and it depends on area already being set, which the constructor
 * ensures by calling updateGeometry before setScale. A single vertex is treated as a disc whose
 * radius is that vertex's distance from the origin.
 */
package app.engine;

import java.util.Vector;
import app.geom.FixedVec;
import app.geom.Transform2;

public class Polygon
{
  // Geometry
  protected FixedVec [ ] vertices;
  /**
   * Edge index pairs (h, i), one pair per kept edge direction, followed by -1 once the kept edges
   * run out.
   */
  int [ ] pairs;
  int pairCount = 0;
  private int radius, minWidth;
  int maxWidth, radiusFixed, maxSpeed;

  private long area = 0;
  protected int density = 0x400, restitution = 0;
  int scaledMass = 0x1000, massValue = 0x1000;
  int rotationIndex = -1;
  /**
   * 0x1000000 is what setMass gives for the default mass 0x1000.
   */
  long invMass = 0x1000000L, invInertia = 0x1000000L;
  public static final int INVALID_MASS = 0x1000001;

  public static Polygon createBox (int width, int height)
  {
    // Whole units become 12-bit fixed point, and the box is centred on the origin.
    width <<= 12;
    height <<= 12;
    FixedVec [ ] verts = new FixedVec [ 4 ];
    verts [ 0 ] = new FixedVec(-width / 2, -height / 2);
    verts [ 1 ] = new FixedVec(-width / 2, height / 2);
    verts [ 2 ] = new FixedVec(width / 2, height / 2);
    verts [ 3 ] = new FixedVec(width / 2, -height / 2);
    return new Polygon(verts);
  }

  public static Polygon createPoint (int width)
  {
    FixedVec [ ] verts = new FixedVec [ 1 ];
    // A single vertex at distance width from the origin, which later code treats as a disc of that
    // radius.
    verts [ 0 ] = new FixedVec(0, width << 12);
    return new Polygon(verts);
  }

  public static Polygon createRegular (int radius, int edges)
  {
    FixedVec [ ] verts = new FixedVec [ edges ];
    FixedVec baseVec = new FixedVec(0, radius << 12), v;
    Transform2 m;
    for (int i = 0; i < edges; ++i)
    {
      // angle of the i-th vertex, 2*pi in 24-bit fixed point
      long rads = 105414356L*((i<<1)+1)/(edges<<1);
      m = Transform2.fromAngle ( (int) rads);
      v = m.apply( baseVec );
      verts[edges-1-i] = v;
    }
    return new Polygon(verts);
  }

  public Polygon (FixedVec [ ] vertices)
  {        
    // With more than 12 vertices the constructor returns early, leaving vertices null and no
    // geometry derived.
    if (vertices.length > 12)
    {
      return;
    }
    this.vertices = vertices;

    this.updateGeometry();
    this.setScale(1);
  }

  protected void updateGeometry()
  {
    if (vertices.length == 1)
    {
      pairs = new int[0];
      pairCount = 0;
    }
    else
    {
      pairs = new int [ vertices.length << 1 ];
      Vector candidates = new Vector();
      for (int h = 0, i = vertices.length - 1; h < vertices.length; i = h, ++h)
      {
        FixedVec e = new FixedVec(vertices [ h ]);
        e.subtract(vertices [ i ]);
        e.normalize();

        // skip edges parallel to one already collected
        boolean suitable = true;
        for (int k = 0; k < candidates.size(); ++k)
        {
          FixedVec other = (FixedVec) candidates.elementAt(k);
          long dot = Math.abs(e.dot(other));

          // An absolute dot above 0xfff-7 marks the edges as parallel within about 7/4096. For a
          // box only 2 of the 4 edges are kept, so pairCount is 4.
          if (dot > 0xfff - 7)
          {
            suitable = false;
            break;
          }

        }

        if (suitable)
        {
          pairs [ candidates.size() << 1 ] = h;
          pairs [ (candidates.size() << 1) + 1 ] = i;
          candidates.addElement(e);
        }
      }
      pairCount = candidates.size() << 1;

      for (int i = candidates.size() << 1; i < pairs.length; ++i)
      {
        pairs [ i ] = -1;
      }
    }

    radius = 0;
    for (int i = 0; i < vertices.length; ++i)
    {
      FixedVec v = vertices [ i ];
      int r = v.lengthSquared();
      if ( r > (radius) * (radius))
      {
        // Radius is kept in whole units, truncated, and radiusFixed shifts it back.
        radius = v.approxLength()>>12;
      }
    }
    radiusFixed = radius<<12;
    computeArea();
    computeMinMax();
  }

  public void recenter()
  {
    // Needs an area; with fewer than 3 vertices nothing moves.
    if (vertices.length < 3)
    {  
      return;
    }

    long sum0 = 0;
    long sum1 = 0;
    long signedArea2 = 0;
    int h, i;
    long cross;

    for (h = 0, i = vertices.length - 1; h < vertices.length; i = h, ++h)
    {
      cross = vertices [ h ].cross (vertices [ i ]);
      signedArea2 += cross;
      sum0 += (cross * (vertices [ h ].x + vertices [ i ].x))>>12;
      sum1 += (cross * (vertices [ h ].y + vertices [ i ].y))>>12;
    }
    // Centroid is the sum divided by 3 times twice the signed area. Subtracting it moves the
    // vertices in place, and updateGeometry then refreshes everything derived from them.
    long sx = ((sum0<<12)/(3 * signedArea2));
    long sy = ((sum1<<12)/(3 * signedArea2));
    FixedVec off = new FixedVec((int)sx, (int)sy);

    for (i = 0; i < vertices.length; ++i)
    {
      vertices [ i ].subtract(off);
    }
    updateGeometry();
  }

  public FixedVec [ ] getVertices() { return vertices; }
  public int getMaxRadiusSquared()   { return radius * radius; }
  protected int getRadius() { return radius; }
  public int getRadiusFixed() { return radiusFixed; }

  private final void computeMinMax()
  {
    // Both widths start at the diameter and are narrowed or widened by each kept axis.
    minWidth = maxWidth = radiusFixed<<1;      
    
    for (int i = 0; i < pairs.length; i += 2)
    {
      if (pairs [ i ] < 0)
      {
        break;
      }
      FixedVec a = new FixedVec(vertices [ pairs [ i ] ]);
      a.subtract(vertices [ pairs [ i + 1 ] ]);
      a.normalize();
      long min, max;
      // Projects every vertex onto the edge's perpendicular, and max-min is the polygon's extent
      // across that edge.
      min = max = vertices [ 0 ].cross(a);
      long m;
      for (int j = 1; j < vertices.length; ++j)
      {
        m = vertices [ j ].cross(a);
        if (m < min)
        {
          min = m;
        }
        else if (m > max)
        {
          max = m;
        }
      }

      if (maxWidth < (max-min))
      {
        maxWidth = (int)(max-min); 
      }
      if (minWidth > (max-min))
      {
        minWidth = (int)(max-min);
      }
    }
    // 1.5 times minWidth scaled by the inverse time step. With minWidth 8192 and an inverse time
    // step of 4096 this gives 12288.
    maxSpeed = (int)(((minWidth*World.inverseTimeStep*6144L)>>(12+12)));
  }

  /**
   * Percent to fixed point: 100 gives 4096.
   */
  public void setDensity(int density) { this.density = (density<<12)/100; }
  public void setDensityRaw(int density) { this.density = density; }
  public int getDensity() { return density; }
  /**
   * Percent to fixed point: 50 gives 2048.
   */
  public void setRestitutionPercent (int restitution) {  this.restitution = (restitution<<12)/100; }
  public void setRestitution (int restitution) {  this.restitution = restitution; }
  public int getRestitution () {  return this.restitution; }
  public final void setScale(int scale) { setMass(scale<<12); }
  public int getScale()  { return scaledMass>>12; }
  public int getScaledMass() { return scaledMass; }
  public int getRotationIndex()  { return rotationIndex; }
  public long getArea()  { return area; }

  private void computeArea() {
    if (vertices.length == 1)
    {
      // pi times radiusFixed squared. Radius 1 gives about 12868.
      area = ((52707178L*radiusFixed)>>24)*radiusFixed>>12;
    }
    else
    {
      area = 0L;
      for (int i = 0; i < vertices.length; ++i)
      {
        FixedVec u = vertices [ i ];
        FixedVec v = vertices [ (i + 1) % vertices.length ];
        area += v.cross(u);
      }
      // Shoelace sum of crosses gives twice the signed area, so it is halved and made positive.
      area = Math.abs(area / 2);
    }
    updateMass();
  }

  protected void transformVertices ( FixedVec transformOffset, Transform2 transformRotation, FixedVec [ ] intoVector)
  {
    // If the target array is too short, nothing is written.
    if (intoVector.length < vertices.length)
    {
      return;
    }

    for (int i = 0; i < vertices.length; ++i)
    {
      transformRotation.applyTo (vertices [ i ], intoVector [ i ]);
      intoVector [ i ].add (transformOffset);
    }
  }

  public final void setMass(int mass) {
    // A zero area yields INVALID_MASS and zero inverses, and scaledMass is left unchanged.
    if (this.area == 0) {
      massValue = INVALID_MASS;
      invMass = 0;
      invInertia = 0;
      return;
    }
    scaledMass = mass;
    // 2^36 divided by mass: scale 1 gives mass 4096 and invMass 2^24.
    invMass = 0x1000000000L / mass;
    updateMass();
  }

  private void updateMass() {
    // Mass here is scaledMass times area, shifted and divided by 6; a zero result gives the
    // largest int as inverse inertia instead of dividing.
    massValue = ((int) (scaledMass * area >> 12)) / 6;
    if (massValue == 0) {
      invInertia = 0x7fffffff;
      return;
    }
    invInertia = 0x1000000000L / massValue;
  }
}
