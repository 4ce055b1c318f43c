/*
 * Binds and generates code for a built-in string operation chosen by an index into parallel
 * tables: 0 is trim, 1 is locate, 2 is substring and 3 is like. init copies the operation's names
 * and types out of the tables. bindExpressions binds the operands, then a per-operation step types
 * untyped parameters, replaces user types with built-in ones, casts operands to VARCHAR where
 * needed and sets the result type. generateCode pushes the operands and calls the chosen method on
 * the first operand's value. The third operand may be null; the tree walks (setNodeLevel,
 * resolveWith, normalize, accept, checkPredicate, isConstant, matchesSelf) skip it when it is.
 */
package db2j.b;

import java.util.Vector;

/**
 * Node for the built-in trim, locate, substring and like functions.
 */
public class ee
				extends ed
{
	private	static	final	String	COPYRIGHT = "(c) Copyright Sample Works 2001. All Rights Reserved.";
	public static final int	CODE_0 = 0;
	public static final int	CODE_1 = 1;
	public static final int	CODE_2 = 2;
	public static final int	CODE_3 = 3;
	/**
	 * The four tables are parallel and indexed by opIndex, so an entry must sit at the same
	 * position in each; index 1, for example, gives LOCATE, locate, db2j.dh.g and the second
	 * signature row.
	 */
	static final	String[]	DISPLAY_NAMES =
		{
			"trim", "LOCATE", "substring", "like"
		};

	static	final	String[]	METHOD_NAMES =
		{
			"trim", "locate", "substring", "like"
		};

	static	final	String[]	CLASS_NAMES =
		{
			"db2j.dh.c",
            "db2j.dh.g",
            "db2j.dh.n",
            "db2j.dh.o"
		};
	
	/**
	 * Column 0 of a row is passed to the generated call only for substring. Column 1 is the type
	 * the second operand is up-cast to. Column 2 is the type the third operand is up-cast to, or
	 * the type of the null pushed for a substring without a length.
	 */
	static	final	String[][]  SIGNATURES =
		{
			new String[]
			{
				"db2j.dh.c",
                "db2j.dh.c",
                "java.lang.Integer"
			},
			new String[]
			{
				"db2j.dh.c",
                "db2j.dh.c",
                "db2j.dh.g"
			},
			new String[]
			{
				"db2j.dh.n",
                "db2j.dh.g",
                "db2j.dh.g"
			},
			new String[]
			{
                "db2j.dh.m",
                "db2j.dh.m",
                "db2j.dh.m"
			}
		};

	String		displayName;
	String		methodName;
	int						opIndex;
	ed			first;
	ed			second;
	ed			third;
	String				className;
	String				firstType;
	String				receiverType;
	String				secondType;
	/**
	 * Pushed as an argument only for trim; stays 0 when init gets null.
	 */
	int				widthArg;

	/**
	 * Pushed for trim and substring; stays false when init gets null.
	 */
	boolean flagArg;


	/**
	 * opIndex must be a non-null Integer from 0 to 3, or the unboxing or the table lookups throw;
	 * arg3, grabFlag and widthArg may be null.
	 */
	public void init
    (
        Object   arg1,
        Object   arg2,
        Object   arg3,
        Object   opIndex,
        Object   grabFlag,
        Object   widthArg
    )
	{
		this.first = (ed) arg1;
		this.second = (ed) arg2;
		this.third = (ed) arg3;
		this.opIndex = (Integer) opIndex;

		this.displayName = DISPLAY_NAMES[ this.opIndex ];
		this.methodName = METHOD_NAMES[ this.opIndex ];
		this.className = CLASS_NAMES[ this.opIndex ];
		this.firstType = SIGNATURES[ this.opIndex ][ 0 ];
		this.receiverType = SIGNATURES[ this.opIndex ][ 1 ];
		this.secondType = SIGNATURES[ this.opIndex ][ 2 ];
		if (grabFlag != null) { this.flagArg = (Boolean) grabFlag; }
		if (widthArg != null) { this.widthArg = (Integer) widthArg; }
	}

	public	String				toString() { return ""; }

	/**
	 * first and second must be set; only third may be null.
	 */
	public	void		setNodeLevel(int level)
	{
		super.setNodeLevel(level);
		first.setNodeLevel(level);
		second.setNodeLevel(level);
		if ( third != null ) { third.setNodeLevel(level); }
	}
	public void	initLevel(int level) {}

	/**
	 * Bind this expression.
	 */
	public	ed bindExpressions
    (
        r fromList, ar subQueryList, Vector aggregateVector
    )
		throws db2j.em.b
	{
		// first bind any argument values.
		first = first.bindExpressions( fromList, subQueryList, aggregateVector );
		second = second.bindExpressions( fromList, subQueryList, aggregateVector );
		if ( third != null ) { third = third.bindExpressions( fromList, subQueryList, aggregateVector ); }

		// Only trim, locate and substring have a bind step, so for like the operands are bound but
		// no result type is set here.
		if ( opIndex == CODE_0 ) { bindTrim(); }
		else if ( opIndex == CODE_1 ) { bindLocate(); }
		else if ( opIndex == CODE_2 ) { bindSubstring(); }

		return this;
	}

	public	ed	resolveWith
    (
        int fromListIndex, r probe, ar outerSubQueryList, cz onClause
    )
		throws db2j.em.b
	{
		first = first.resolveWith( fromListIndex, probe, outerSubQueryList, onClause);
		second = second.resolveWith( fromListIndex, probe, outerSubQueryList, onClause);
		if ( third != null ) { third = third.resolveWith( fromListIndex, probe, outerSubQueryList, onClause); }

		return this;
	}
	
	public void generateCode
    (
        db2j.dx.b acb, 
        db2j.as.b mb
    )
		throws db2j.em.b
	{
		// Stack order is first operand (the receiver), second operand, then the per-operation
		// extras; argCount counts only the values after the receiver. Trim pushes second, width,
		// field and flag, giving 4; locate pushes second, third and field, giving 3.
		int		argCount = 0;
		String	firstPrimitive = null;
		// The current value of this className-typed field is passed into the call, and the call's
		// result is stored back into it at the end.
		db2j.as.c fieldRef = acb._x105( 2, className );

		first.generateCode( acb, mb );
		second.generateCode( acb, mb );
		// The second operand is on top of the stack here, so this up-cast applies to it and not to
		// the receiver.
		mb.upCast( receiverType );

		if ( opIndex == CODE_0 )
		{
			mb.push( widthArg );
			mb.getField( fieldRef );
			mb.push( flagArg );
			argCount = 4;
		}
		else if ( opIndex == CODE_1 )
		{
			// Locate needs a third operand; its bind step reads it without a null check too.
			third.generateCode( acb, mb );
			mb.upCast( secondType );
			mb.getField( fieldRef );
			argCount = 3;
		}
		else if ( opIndex == CODE_2 )
		{
			if ( third != null )
			{
				third.generateCode( acb, mb );
				mb.upCast( secondType );
			}
			else
			{
				// A typed null stands in for the missing length, so the argument count stays 4.
				mb.pushNull( secondType );
			}
			
			mb.getField( fieldRef );
			mb.push( flagArg );
			argCount = 4;
			// Only substring passes column 0 of its signature row to the call; the other
			// operations pass null.
			firstPrimitive = firstType;
		}

		mb.callMethod
			(
            (short) 185, firstPrimitive, methodName, className, argCount );
		mb.putField( fieldRef );
	}

	
	
	public	void		setSecond(ed s ) { second = s; }
	public	ed				getSecond() { return second; }
	public	void				setThird(ed t) { third = t; }
	public	ed				getThird() { return third; }

	/**
	 * Each operand's check runs before being combined with &&, so all children are checked even
	 * after one returns false; the result is true only if every check is true.
	 */
	public	boolean		checkPredicate( db2j.l.w referencedTabs, boolean simplePredsOnly) throws db2j.em.b
	{
		boolean b = first.checkPredicate( referencedTabs, simplePredsOnly);
		boolean c = second.checkPredicate(referencedTabs, simplePredsOnly) && b;
		if (third != null)
			c = third.checkPredicate(referencedTabs, simplePredsOnly) && c;
		return c;
	}

	public	ed	normalize() throws db2j.em.b
	{
		first = first.normalize();
		second = second.normalize();
		if (third != null)
			third = third.normalize();
		return this;
	}

	/**
	 * A missing third operand counts as constant.
	 */
	public boolean		isConstant()
	{
		return first.isConstant() && second.isConstant() &&
			(third == null || third.isConstant());
	}

	public boolean		matchesSelf( cz that )	{
		return first.matchesSelf(that) && second.matchesSelf(that) &&
			(third == null || third.matchesSelf(that));
	}

	/**
	 * The node is visited before its children. Each child is replaced by the node its accept
	 * returns, and traversal halts early when the visitor asks.
	 */
	public db2j.ay.e accept(db2j.ay.b v)
		throws db2j.em.b
	{
		db2j.ay.e ret = v.visit(this);
		
		if (v.skipChildren(this))
			return ret;
		
		if (first != null && !v.stopTraversal())
			first = (ed) first.accept(v);
		if (second != null && !v.stopTraversal())
			second = (ed) second.accept(v);
		if (third != null && !v.stopTraversal())
			third = (ed) third.accept(v);
		return ret;
	}

	/**
	 * Untyped operands become nullable VARCHAR. User types left after resolveUserTypes are
	 * rejected with 42X25. Both operands are then cast to character, and the result is VARCHAR.
	 */
	private ed bindTrim() throws db2j.em.b
	{
		db2j.dh.i		varcharTypeID = db2j.dh.i.getBuiltInTypeId( java.sql.Types.VARCHAR );

		if ( first.isUntypedParam() )
		{
			( (w) first ).overrideTypeDescriptor( defaultCharType() );
		}

		if ( second.isUntypedParam() )
		{
			( (w) second ).overrideTypeDescriptor( defaultCharType() );
		}

		resolveUserTypes();
		
		// The first operand is cast to VARCHAR
		db2j.dh.i trimArgTypeID = first.getTypeId();
		if ( trimArgTypeID.userType() )
		{
			throwNotSupported( displayName, trimArgTypeID.getSQLTypeName() );
		}
		first = castToChar(first );

		// The second operand is cast to VARCHAR
		db2j.dh.i trimCharTypeID = second.getTypeId();
		if ( trimCharTypeID.userType() )
		{
			throwNotSupported( displayName, trimCharTypeID.getSQLTypeName() );
		}
		second = castToChar(second );

		setResultType( varcharTypeID );

		return this;
	}
	/**
	 * The result is always nullable, with the first operand's maximum width; callers cast first
	 * beforehand, so a source cast to VARCHAR of width 11 gives a result of width 11.
	 */
	private void setResultType( db2j.dh.i resultType ) throws db2j.em.b
	{
		setTypeDescriptor( new db2j.dh.j( resultType, true, first.getTypeDescriptor().getMaximumWidth() ) );
	}
	public	ed bindLocate() throws db2j.em.b
	{
		// An untyped first operand takes the default VARCHAR when the second is also untyped,
		// copies the second's descriptor when that is a string type, and otherwise keeps its type
		// here.
		if ( first.isUntypedParam() )
		{
			// override first argument if second is a string
			if ( second.isUntypedParam() ) { ( (w) first ).overrideTypeDescriptor( defaultCharType() ); }
			else
			{
				db2j.dh.i my2ndType = second.getTypeId();
				if ( my2ndType.isStringTypeId() )
				{
					( (w) first ).overrideTypeDescriptor( second.getTypeDescriptor() );
				}
			}
		}
		// Similar logic for the second argument
		if ( second.isUntypedParam() )
		{
			if ( first.isUntypedParam() ) { ( (w) second ).overrideTypeDescriptor( defaultCharType() ); }
			else
			{
				db2j.dh.i my1stType = first.getTypeId();
				if ( my1stType.isStringTypeId() )
				{
					( (w) second ).overrideTypeDescriptor( first.getTypeDescriptor() );
				}
			}
		}
		// An untyped third operand becomes nullable INTEGER; other non-numeric third operands are
		// cast to it below.
		if ( third.isUntypedParam() )
		{
			( (w) third ).overrideTypeDescriptor
				( new db2j.dh.j( db2j.dh.i.INTEGER_ID, true ) );
		}

		resolveUserTypes();
		
		first = castToChar( first );
		second = castToChar( second );
		
		if ( !third.getTypeId().isNumericTypeId() )
		{
			third = (ed) _e45().getNode( 60, third,
											new db2j.dh.j(
											db2j.dh.i.INTEGER_ID, true ), _i45() );
			((z ) third)._om(); 
		}

		// Check the type of the operands
		db2j.dh.i startOperandType = second.getTypeId();
		db2j.dh.i lengthOperandType = third.getTypeId();
		db2j.dh.i sourceOperandType = first.getTypeId();

		// The result is INTEGER, with nullability taken from the first operand alone.
		if ( sourceOperandType.isStringTypeId() && startOperandType.isStringTypeId() && 
											lengthOperandType.isNumericTypeId() ) 
		{
			setTypeDescriptor
				( new db2j.dh.j( db2j.dh.i.INTEGER_ID, first.getTypeDescriptor().isNullable() ) );
			return this;
		}

		// The message gets the operator name, then the types of the first, second and third
		// operands.
		throw db2j.em.b.newException ( "22015",
								displayName, sourceOperandType.getSQLTypeName(),
								startOperandType.getSQLTypeName(),
								lengthOperandType.getSQLTypeName() );
	}

	protected  ed  castToChar
				(
					ed  operand
				)
						throws db2j.em.b
	{
		// The width of the cast comes from the operand's own type compiler; string operands are
		// returned unchanged.
		db2j.ea.a		typeCompiler = operand.getTypeCompiler();

		if ( !( operand.getTypeId().isStringTypeId() ) )
		{
			ed  newCast = (ed ) _e45().getNode
				(
					60,
					operand,
					db2j.dh.j.getBuiltInDataTypeDescriptor
					(
						java.sql.Types.VARCHAR,
						true,
						typeCompiler.getCastToCharWidth( operand.getTypeDescriptor() )
					),
					_i45() );
			
			((z ) newCast)._om(); 
			return newCast;
		}
		return operand;
	} 

	/**
	 *
	 * @return	New or old value of the result node
	 * @exception StandardException		Thrown on error
	 */
	public	ed	bindSubstring() throws db2j.em.b
	{
		// The first operand is the string to take the substring from
		db2j.dh.i		resultTypeID = db2j.dh.i.getBuiltInTypeId( java.sql.Types.VARCHAR );
		// Unlike locate, substring gives untyped start and length parameters INTEGER and rejects
		// other non-numeric types instead of casting them.
		if ( first.isUntypedParam() )  { ( (w) first ).overrideTypeDescriptor( defaultCharType() ); }

		if ( second.isUntypedParam() )
		{
			( (w) second ).overrideTypeDescriptor
				( new db2j.dh.j( db2j.dh.i.INTEGER_ID, true ) );
		}

		if ( third != null && third.isUntypedParam() )
		{
			( (w) third ).overrideTypeDescriptor
				( new db2j.dh.j( db2j.dh.i.INTEGER_ID, true ) );
		}

		resolveUserTypes();
		
		if ( !second.getTypeId().isNumericTypeId() ) { throwNotSupported( displayName, second.getTypeId().getSQLTypeName() ); }
		if ( third != null && !third.getTypeId().isNumericTypeId() ) { throwNotSupported( displayName, third.getTypeId().getSQLTypeName() ); }

		db2j.dh.i sourceTypeId = first.getTypeId();
		// Binary sources give a VARBINARY result without a cast. Character sources keep VARCHAR.
		// OTHER and JAVA_OBJECT are rejected. Any other type, such as INTEGER, is cast to VARCHAR
		// first.
		switch ( sourceTypeId.getJDBCTypeId() )
		{
		case java.sql.Types.LONGVARBINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.BINARY:
		    resultTypeID = db2j.dh.i.getBuiltInTypeId( java.sql.Types.VARBINARY );
			break;

		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
			break;

		case java.sql.Types.OTHER:
		case java.sql.Types.JAVA_OBJECT:
			// throwNotSupported always throws, so control never falls through into the default
			// case.
			throwNotSupported( displayName, sourceTypeId.getSQLTypeName() );

		default:
			first = castToChar( first );
			break;
		}

		// The width comes from the first operand after any cast above.
		setResultType( resultTypeID );

		return this;
	}

	/** Return the first operand */
	public	ed	getFirst() { return first; }

	/** Throw a "not supported" error */
	private	void	throwNotSupported( String operatorName, String typeName )
		throws db2j.em.b
	{
		// Callers depend on this never returning normally.
		throw db2j.em.b.newException
			( "42X25", operatorName, typeName );
	}
	
	/** Resolve the operand types if they are user types */
	protected	void	resolveUserTypes()
		throws db2j.em.b
	{
		// This must run before the type checks in the bind steps, since those read getTypeId on
		// the replaced operands.
		if ( !first.getTypeId().systemBuiltIn() )  { first = first.toSystemBuiltInType(); }
		if ( !second.getTypeId().systemBuiltIn() )  { second = second.toSystemBuiltInType(); }
		if ( third != null && !third.getTypeId().systemBuiltIn() )  { third = third.toSystemBuiltInType(); }
	}

	private db2j.dh.j defaultCharType()
	{
		// No width is given here, unlike setResultType.
		return new db2j.dh.j( db2j.dh.i.getBuiltInTypeId( java.sql.Types.VARCHAR ), true );
	}


}
