/*
 * Filters the world's bodies or joints by one measured property against bounds set at
 * construction, and reports each match to a handler or an attached script. The factory methods
 * choose which fields apply, the constructor rescales the bounds into the units of the compared
 * property, and matchChildren walks either one fixed target or every body or joint, routing each
 * through matchNode or matchObject. With collect on, a Vector remembers what currently matches, so
 * the handler fires when an item starts matching and the item is forgotten once it stops.
 */
package app.engine;

import java.util.Vector;

public class Selector
{
	// these select bodies by one of their properties
	public static final int TYPE_POINT = 0;		// position inside a rectangle
	public static final int TYPE_RADIUS = 1;		// squared length of the velocity
	public static final int TYPE_SCALAR_A = 2;	// angle
	public static final int TYPE_SCALAR_B = 3;	// angular velocity
	public static final int TYPE_EDGE = 4;			// direction of the links
	// these select joints
	public static final int TYPE_OBJECT = 10;		// impulse
	
	/**
	 * Chooses both the bound scaling in the constructor and the test in matchNode or matchObject;
	 * a value outside the listed constants matches nothing.
	 */
	private int type;
	
	int index = -1;
	private boolean collect = false;
	
	// range result filters
	private int minA, maxA;
	private int minB, maxB;
	
	private Agent target;
	private Polygon exclude;
	private Constraint targetObject;

	private Script listener;
	
	/**
	 * Non-null exactly when collect is true, since only setCollect assigns either field; addUnique
	 * and removeCollected are reached only with collect on.
	 */
	private Vector collected = null;
	
	// Create a node selector
	public static Selector createForNode(Agent target, Polygon exclude, int type,
			int minA, int maxA, int minB, int maxB)
	{
		return new Selector(target, exclude, null, type,
				minA, maxA, minB, maxB);
	}
	
	// Create an object selector
	public static Selector createForObject(Constraint targetObject, int type,
			int minA, int maxA)
	{
		// Only minA and maxA matter for joints; they go through the default scaling and are
		// compared against impulse after a 12-bit shift.
		return new Selector(null, null, targetObject, type,
				minA, maxA, 0, 0);
	}
	
	protected Selector(Agent target, Polygon exclude, Constraint targetObject, int type,
			int minA, int maxA, int minB, int maxB)
	{
		index = -1;
		this.type = type;
		
		switch (type)
		{
		case Selector.TYPE_RADIUS:
			// Bounds are squared and shifted to match lengthSquaredFixed, which keeps 12
			// fractional bits; e.g. minA 2 gives 4 << 12 = 16384, the value a velocity of (2 <<
			// 12, 0) yields. Bounds above 724 no longer fit in an int after this.
			this.minA = (minA * minA) << 12;
			this.maxA = (maxA * maxA) << 12;
			break;
		case Selector.TYPE_SCALAR_A:
		case Selector.TYPE_SCALAR_B:
			// Degrees to angle units in long arithmetic; 90 gives 26353589.
			this.minA = (int)(minA*52707178L/180);
			this.maxA = (int)(maxA*52707178L/180);
			break;
		default:
			// TYPE_POINT, TYPE_EDGE and TYPE_OBJECT take whole units moved to 12 fractional bits;
			// for TYPE_EDGE only whether each bound is positive is used later.
			this.minA = minA << 12;
			this.maxA = maxA << 12;
			this.minB = minB << 12;
			this.maxB = maxB << 12;
			break;
		}
		
		this.target = target;
		this.exclude = exclude;
		this.targetObject = targetObject;
	}
	
	/**
	 * Unbind scripts
	 */
	protected Selector(Selector item, World w)
	{
		// Zero bounds are passed so the constructor's rescaling yields nothing, then the source's
		// already-converted bounds are copied unchanged so they are not scaled twice.
		this(w.findBody(item.target), item.exclude, item.targetObject, item.type, 0, 0, 0, 0);
		minA = item.minA;
		maxA = item.maxA;
		minB = item.minB;
		maxB = item.maxB;
		// This creates a fresh empty collection, so the copy starts with no remembered matches;
		// the listener is not carried over.
		setCollect(item.collect);
	}
	
	protected Selector(int type)
	{
		this.type = type;
	}
	
	public Selector transform(World w)
	{
		return new Selector(this, w);
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}

	public void setListener(Script listener)
	{
		this.listener = listener;
	}
	
	protected void setTarget(Agent a)
	{
		target = a;
	}
	
	public Agent getTarget()
	{
		return target;
	}

	protected void setExclude(Polygon p)
	{
		exclude = p;
	}
	
	public Polygon getExclude()
	{
		return exclude;
	}

	protected void setTargetObject(Constraint targetObject)
	{
		this.targetObject = targetObject;
	}
	
	public Constraint getTargetObject()
	{
		return targetObject;
	}

	protected int getMinA()
	{
		return minA;
	}

	protected int getMaxA()
	{
		return maxA;
	}
	
	protected int getMinB()
	{
		return minB;
	}

	protected int getMaxB()
	{
		return maxB;
	}
	
	protected void setBounds(int minA, int maxA, int minB, int maxB)
	{
		// Stores bounds as given, with no unit conversion, unlike the constructors.
		this.minA = minA;
		this.maxA = maxA;
		this.minB = minB;
		this.maxB = maxB;
	}
	
	public void setCollect(boolean collect)
	{
		this.collect = collect;
		if (collect)
		{
			collected = new Vector();
		}
		else
		{
			collected = null;
		}
	}
	
	public boolean isCollect()
	{
		return collect;
	}
	
	/**
	 * Match the children in the context of the world
	 * 
	 * @param w world
	 * @param h handler notified of each match
	 * @return true if anything matched
	 */
	public boolean matchChildren(World w, Handler2 h)
	{
		boolean result = false;
		
		switch (type)
		{
		case TYPE_POINT:
		case TYPE_RADIUS:
		case TYPE_SCALAR_A:
		case TYPE_SCALAR_B:
		case TYPE_EDGE:
			// if a target is set, just take the one
			if (target != null)
			{
				// A fixed target is tested alone, even if the world holds other bodies.
				result = matchNode(w, target, h);
			}
			else
			{
				// Check every body
				for (int iA = 0; iA < w.bodyCount; iA++)
				{
					// The |= keeps evaluating every body after the first match, so each one is
					// still handled and its collected state updated.
					result |= matchNode(w, w.bodies[iA], h);
				}
			}
			break;
		case TYPE_OBJECT:
			if (targetObject != null)
			{
				result = matchObject(targetObject, h);
			}
			else
			{
				for (int iA = 0; iA < w.jointCount; iA++)
				{
					result |= matchObject(w.joints[iA], h);
				}
			}
			break;
		}
		
		return result;
	}
	
	private final boolean matchNode(World w, Agent body, Handler2 h)
	{
		// Identity comparison on the body's shape; an excluded body neither matches nor changes
		// the collection.
		if (exclude != null && body.shape == exclude)
		{
			return false;
		}
		
		boolean pass = false;
		
		switch (type)
		{
		case TYPE_POINT:
			// The bounds pair up by position, not by name: minA..minB bound x and maxA..maxB bound
			// y.
			if ((minA <= body.position.x && body.position.x <= minB)
					&& (maxA <= body.position.y && body.position.y <= maxB))
			{
				pass = true;
			}
			break;
		case TYPE_SCALAR_A:
			if (minA <= body.angle && body.angle <= maxA)
			{
				pass = true;
			}
			break;
		case TYPE_SCALAR_B:
			if (minA <= body.angularVelocity && body.angularVelocity <= maxA)
			{
				pass = true;
			}
			break;
		case TYPE_RADIUS:
			{
				int r2 = body.velocity.lengthSquaredFixed();
				if (minA <= r2 && r2 <= maxA)
				{
					pass = true;
				}
			}
			break;
		case TYPE_EDGE:
			{
				Contact[] links = body.getLinks();
				for (int iA = 0; iA < links.length; iA++)
				{
					if (links[iA] == null)
					{
						// The links array ends at its first null entry.
						break;
					}
					
					// Each positive bound turns on one direction test of the link's scratchA point
					// against the body: minA below in y, maxA beyond in x, minB above in y, maxB
					// before in x; one passing link is enough.
					if ((minA > 0 && links[iA].scratchA.y < body.position.y)
							|| (maxA > 0 && links[iA].scratchA.x > body.position.x)
							|| (minB > 0 && links[iA].scratchA.y > body.position.y)
							|| (maxB > 0 && links[iA].scratchA.x < body.position.x))
					{
						pass = true;
						break;
					}
				}
			}
			break;
		}
		
		if (pass)
		{
			// collect
			// if not unique, then we don't have to run.
			if (!collect || addUnique(body))
			{
				if (listener == null)
				{
					h.handle(this, body);
				}
				else
				{
					// A set listener replaces the handler and receives the body and world instead.
					listener.attach(body, w);
				}
			}
		}
		else if (collect)
		{
			// Dropping a body that no longer matches lets it trigger the handler again the next
			// time it passes.
			removeCollected(body);
		}
		
		return pass;
	}
	
	private final boolean matchObject(Constraint object, Handler2 h)
	{
		switch (type)
		{
		case TYPE_OBJECT:
			{
				int impulse = object.getImpulse();
				if (minA <= impulse && impulse <= maxA)
				{
					// collect
					// if not unique, then we don't have to run.
					if (!collect || addUnique(object))
					{
						// Joints have no listener path; only the handler is called.
						h.handle(this, object);
					}
					// Reports a match even when the joint was already collected and the handler
					// did not run.
					return true;
				}
				else if (collect)
				{
					removeCollected(object);
				}
			}
			break;
		}
		
		return false;
	}
	
	// of course, this is O(n)
	private boolean addUnique(Object x)
	{
		if (collected.contains(x))
		{
			return false;
		}

		collected.addElement(x);
		return true;
	}

	private void removeCollected(Object x)
	{
		collected.removeElement(x);
	}
}
