package db2j.b;

import java.util.Vector;

/**
 * Node for the internal throwExceptionIfFalse function.
 */
public	 class	eh	extends	ez
{
	private	static	final	String	COPYRIGHT = "(c) Copyright Sample Works 2001. All Rights Reserved.";
	private	String							firstArg;
	private	String							secondArg;
	private	String							thirdArg;

    /**
     * Set up the throwExceptionIfFalse function
     */
	public void init
    (
        Object schemaName, Object firstArg_,
        Object secondArg_, Object thirdArg_
    )
	{
		super.init( schemaName, "throwExceptionIfFalse" );
		this.firstArg = (String) firstArg_;
		this.secondArg = (String) secondArg_;
		this.thirdArg = (String) thirdArg_;
	}

    /**
     * Bind the internal function call, casting its argument to BOOLEAN if needed.
     */
	public	ed bindExpressions
    (
        r fromList, ar subQueryList,
        Vector aggregateVector
    )
		throws db2j.em.b
	{
		super.ok_( fromList, subQueryList, aggregateVector );

		//Make sure that the argument is a boolean.
		db2j.dh.i retType = h.getTypeDescriptor().getTypeId();
		// The test compares the SQL type name; anything not named BOOLEAN is wrapped in a cast to
		// nullable BOOLEAN.
		if (!retType.getSQLTypeName().equals("BOOLEAN"))
		{
			h = (ed) _e45().getNode
				(
					60,
					h,
					new db2j.dh.j( db2j.dh.i.BOOLEAN_ID, true ),
					_i45() 
				);
			((z ) h)._om(); 
		}

		// Runs after h may have been replaced by the cast.
		_g105();

		return this;
	}

    /**
     * Generate code: the argument, then the three strings, then the call.
     */
	public	void		generateCode( db2j.dx.b acb, db2j.as.b mb )
		throws db2j.em.b
	{
		// h's value is the receiver, and the three strings are the three counted arguments, in
		// this order.
		h.generateCode( acb, mb );
		mb.push( firstArg );
		mb.push( secondArg );
		mb.push( thirdArg );
		mb.callMethod( (short) 185, "db2j.dh.o", "throwExceptionIfFalse",
										"db2j.dh.o", 3 );
	}


}
