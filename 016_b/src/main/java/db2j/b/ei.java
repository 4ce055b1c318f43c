/*
 * Visitor that replaces each fi node with the result of its _v109 call, using the stored factory
 * and option; other nodes pass through unchanged. Traversal never stops early, and children are
 * skipped only below nodes of skipType.
 */
package db2j.b;

/**
 * Visitor that rewrites fi nodes using the given factory and option.
 */
public class ei implements db2j.ay.b
{
	private	static	final	String	COPYRIGHT = "(c) Copyright Sample Works 2001. All Rights Reserved.";

	private ef		factory;
	private Class		skipType;
	private int			option;

	public db2j.ay.e visit(db2j.ay.e  node)
		throws db2j.em.b
	{
		if (node instanceof fi)
			node = ((fi) node)._v109(factory, option);

		return node;
	}
	public boolean skipChildren(db2j.ay.e  node)
	{
		return (skipType == null) ? false : skipType.isInstance(node);
	}
	public boolean stopTraversal() { return false; }

	public ei(ef factory, int option) 
	{
		this.factory = factory;
		this.option = option;
	}
	/**
	 * This constructor leaves option at 0, and the other leaves skipType null, so nothing is
	 * skipped.
	 */
	public ei(ef factory, Class s) 
	{
		this.factory = factory;
		this.skipType = s;
	}
}
