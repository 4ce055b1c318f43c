package db2j.b;

public class eg
	extends ed
{
	private	static	final	String	COPYRIGHT = "(c) Copyright Sample Works 2001. All Rights Reserved.";

	ch		source;
	an		resultColumn;
	int									columnPosition;
	boolean									referenced = false;

    
	public	void		init( Object source_, Object resultColumn_, Object columnNumber_ )
	{
		an	resultColumn = (an) resultColumn_;

		this.source = (ch) source_;
		this.resultColumn = resultColumn;
		
		columnPosition = (Integer) columnNumber_;
		// resultColumn must be non-null; this node takes its type at init and does not follow
		// later changes.
		setTypeDescriptor( resultColumn.getTypeDescriptor() );
	}

	public	void		initLevel(int level) {}

	public ch getSourceNode()
	{
		return	source;
	}

	public an getColumn()
	{
		return resultColumn;
	}

	public an getResultColumn()
	{
		return resultColumn;
	}

	void markReferenced() { referenced = true; }
	boolean getReferenced() { return referenced; }

	public boolean	isUntyped()	{ return true; }
 
	/**
	 * Generate the code for the referenced result column.
	 *
	 * @param ecb	The ExpressionClassBuilder for the class being built
	 * @param mb	The method the expression will go into
	 *
	 * @exception StandardException		Thrown on error
	 */
	public void generateCode
    (
        db2j.dx.b ecb,
        db2j.as.b mb
    )
		throws db2j.em.b
	{
		int								register;

		register = resultColumn._yy();

		// When ad_() is true the column's expression is generated inline; otherwise the value is
		// read through the register and cast to the column's interface type.
		if ( resultColumn.ad_() )
		{
			resultColumn._zh().generateCode( ecb, mb );
		}
		else
		{
            ecb._e106
                (
                    mb, register, resultColumn.ac_()
                );
            mb.cast( resultColumn.getTypeCompiler().interfaceName() );
		}
	}
	
	protected	int	getPrecedence() throws db2j.em.b { return resultColumn.getPrecedence(); }
}
