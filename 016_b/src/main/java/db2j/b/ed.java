package db2j.b;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Abstract base class for expression nodes.
 */
public abstract    class   ed    extends eo
{
	private static final	String	COPYRIGHT = "(c) Copyright Sample Works 2001. All Rights Reserved.";
	public static final int	CODE_0 = 0;
	public static final int	CODE_1 = 1;
	public static final int	CODE_2 = 2;
	public static final int	CODE_3 = 3;
	protected	db2j.dh.j	typeDescriptor;
	private	db2j.dh.i					typeId;
	private	db2j.ea.a		typeCompiler;
	protected int nodeLevel = 0;

	boolean		flagged;

	public ed() {}

	public void		init
	( Object typeId, Object precision, Object scale, Object isNullable, Object maximumWidth )
	throws db2j.em.b
	{
		// precision, scale and maximumWidth must be Integers and isNullable a Boolean; a null in
		// any of them fails on unboxing.
		setTypeDescriptor( new db2j.dh.j( (db2j.dh.i) typeId, ((Integer) precision).intValue(), 
												 ((Integer) scale).intValue(), ((Boolean) isNullable).booleanValue()
		                    ,((Integer) maximumWidth).intValue()
		                    ) );
	}

	/* the first argument is not used */
	ed( Object unusedArg, Object typeId,  Object isNullable, Object maximumWidth ) throws db2j.em.b
	{
		setTypeDescriptor	(
			new db2j.dh.j
			(
				(db2j.dh.i) typeId, ((Boolean) isNullable).booleanValue(), ((Integer) maximumWidth).intValue()
			)
			);
	}

	public	String			toString() { return ""; }

	/** Get the type descriptor of this expression */
	public	db2j.dh.j		getTypeDescriptor() { return typeDescriptor; }

	/** Get the type id of this expression */
	public	db2j.dh.i							getTypeId() { return typeId; }

	/** Get the data value factory */
	protected final	db2j.dh.d	getDataValueFactory() { return gt_().getDataValueFactory(); }

	/** Get the type compiler for this expression, cached after the first lookup */
	public	db2j.ea.a				getTypeCompiler()
	{
		if ( typeCompiler == null )
		{
			typeCompiler = getTypeCompiler( getTypeId() );
		}

		return typeCompiler;
	}

	/**
	 * Set the type descriptor for this expression
	 *
	 * @param typeDescriptor		The type descriptor for this expression
	 */
	public	void setTypeDescriptor(db2j.dh.j typeDescriptor)
	{
		this.typeDescriptor = typeDescriptor;
		
		// A null descriptor leaves typeId null, and getTypeId then returns null.
		if ( typeDescriptor == null )
		{
			typeId = null;
		}
		else
		{
			typeId = typeDescriptor.getTypeId();
		}

		// reset cached type compiler info
		typeCompiler = null;
	}

	/** Replace the type descriptor of this expression */
	public	void		overrideTypeDescriptor( db2j.dh.j dtd ) { setTypeDescriptor( dtd ); }

	public	an getResultColumn() { return null; }
	public int getNodeLevel()
	{
		return nodeLevel;
	}

	public void setNodeLevel(int nodeLevel)
	{
		this.nodeLevel = nodeLevel;
	}

	/**
		Set the flag.
	*/
	void setFlagged() {
		flagged = true;
	}
	/**
		Get the flag.
	*/
	boolean isFlagged() {
		return flagged;
	}

	public ed bindExpressions(r fromList, ar subQueryList,
									Vector aggregateVector) throws db2j.em.b
								{
		return this;
	}
	public ed toSystemBuiltInType() throws db2j.em.b
	{
		cq castNode = (cq ) _e45().getNode(
			28,
			this,
			_i45()  );
		
		ed newCast = (ed) _e45().getNode(
			36,
			castNode,
			_i45()  );

		// The outer node's type comes from castNode._a14(), not from this node's type.
		newCast.setTypeDescriptor( db2j.dh.j.getSQLDataTypeDescriptor(castNode._a14()) );

		return	newCast;
	}
	
	public ed resolveWith(int fromListIndex, r probe,
											ar outerSubQueryList,
											cz onClause)
										throws db2j.em.b
											{
		return this;
	}

	/**
	 * Return this node unchanged, or this node compared with FALSE
	 * when it is under a NOT.
	 *
	 * @param		underNotNode		Whether or not we are under a NotNode.
	 *
	 * @return		The modified expression
	 *
	 * @exception StandardException			Thrown on error
	 */
	ed eliminateNots( boolean underNotNode ) throws db2j.em.b
	{
		if (!underNotNode)
		{
			return this;
		}

		return wrapEqualsFalse();
	}

	/** Compare this ValueNode with FALSE */
	 public	ed		wrapEqualsFalse() throws db2j.em.b
	{
		db2j.ay.i	nodeFactory = _e45();
		ed	test;

		test = (bk) nodeFactory.getNode
		(
			41,
			this,
			(cf) nodeFactory.getNode( 38, Boolean.FALSE, _i45() ),
			_i45()  
		);
		// Needs a bound type descriptor; the BOOLEAN result is nullable exactly when this node is.
		boolean	nullable = typeDescriptor.isNullable();
		test.setTypeDescriptor
			( new db2j.dh.j( db2j.dh.i.BOOLEAN_ID, nullable ) );

		return test;
	}
	/** Wrap this ValueNode in a null check with a non-nullable BOOLEAN type */
	public	ed		wrapNotNullCheck() throws db2j.em.b
	{
		bh	check;
		
		check = (bh) _e45().getNode
		(
			25,
			this,
			_i45()  
		);
		// The null check always yields a non-nullable BOOLEAN.
		db2j.dh.j	baseType = new db2j.dh.j( db2j.dh.i.BOOLEAN_ID, false );
		check.setTypeDescriptor( baseType );

		return check;
	}

	boolean	isCheckable() { return true; }

	/** Wrap this node in an AND with TRUE. */
	public ed		wrapInAndTrue() throws db2j.em.b
	{
		db2j.ay.i	nodeFactory = _e45();
		fg	andNode = (fg) nodeFactory.getNode
		(
			39,
			this,
			nodeFactory.getNode( 38, Boolean.TRUE, _i45() ),
			_i45()
		);
		andNode._n14();

		return andNode;
	}
	
	public boolean isCompileTime()
	{
		return true;
	}

	public	ed	withNullability( boolean nullability ) throws db2j.em.b { return this; }

	public	boolean		isPushable() { return true; }

	public boolean checkPredicate(db2j.l.w referencedTabs, boolean simplePredsOnly)
		throws db2j.em.b
	{
		return true;
	}

	/** Schema name of this expression; null by default */
	public	String		getSchemaName() { return null; }
	/** Name string of this expression; null by default */
	public	String		getNameString() { return null; }
	/** Column name of this expression; null by default */
	public	String		getColumnName() { return null; }

	/** Visit this tree and return the bit set collected from it */
	db2j.l.w	collectReferencedColumns() throws db2j.em.b
	{
		dg				collector = new dg( new db2j.l.w(0) );

		accept( collector );

		return	collector._v27();
	}

	public	boolean	isUntyped() { return false; }

	public	ed	findMatch() throws db2j.em.b { return null; }
	public	void		copyTypeFrom(ed that) 
	{ 
		// Assigns both fields directly rather than through setTypeDescriptor, so typeCompiler is
		// not reset here.
		this.typeDescriptor = that.getTypeDescriptor();
		this.typeId = that.getTypeId();
	}

	public	ed		normalize()  throws db2j.em.b { return this; }

	public boolean isConstant()
	{
		return false;
	}

	public boolean		matchesSelf(cz that) {return false; }

	/** Throw an error if this expression is banned in the context of the current statement */
	public	void		checkReliability( String operator, int ban )
		throws db2j.em.b
	{
		// ban is a bit mask: any bit shared with the current reliability raises the error, and a
		// ban of 0 never does.
		if ( (_u59().getReliability() & ban) != 0 )
		{
			throwReliabilityError( operator );
		}
	}
	/** Same check, with the operator text looked up by message id */
	public	void		checkReliability( int ban, String messageID )
		throws db2j.em.b
	{
		if ( (_u59().getReliability() & ban) != 0 ) { throwReliabilityError( db2j.dd.c.getTextMessage( messageID ) ); }
	}
	private void		throwReliabilityError( String thing ) throws db2j.em.b
	{
		String		snippet;
		
		// Only an exact reliability of 168 selects 42Y84; every other value, including other
		// combinations of those bits, uses 42Y39.
		if ( _u59().getReliability() ==
			 168 )
		{
			snippet = "42Y84";
		}
		else
		{
			snippet = "42Y39";
		}
		
		throw db2j.em.b.newException( snippet, thing );
	}
	
	/**
	 * Return the precedence of this node; 0 by default.
	 */
	protected	int	getPrecedence() throws db2j.em.b { return 0; }

	/** Coerce this expression tree to BOOLEAN, or throw if it is not boolean.
	 */
	public	ed	ensureBooleanType() throws db2j.em.b
	{
		ed	newTree = this;
		db2j.dh.i	parameterTypeID = this.getTypeId();
		
		// User types are converted first so the string and BOOLEAN tests below see a built-in type
		// id.
		if ( !parameterTypeID.systemBuiltIn() )
		{
			newTree = newTree.toSystemBuiltInType();
			parameterTypeID = newTree.getTypeId();
		}

		/* We promote strings */
		if ( parameterTypeID.isStringTypeId() )
		{
			// String operands are cast to a nullable BOOLEAN; any other non-BOOLEAN type is
			// rejected with 42X19.
			newTree = (ed) _e45().getNode
				(
				60,
				newTree,
				new db2j.dh.j( db2j.dh.i.BOOLEAN_ID, true ),
				_i45() );
			((z ) newTree)._om();
			parameterTypeID = newTree.getTypeId();
		}
		
		// reject any non-boolean expressions

		if ( !parameterTypeID.equals( db2j.dh.i.BOOLEAN_ID ) )
		{
			throw db2j.em.b.newException
				(
				"42X19",
				parameterTypeID.getSQLTypeName() );

		}
		
		return newTree;
	}

	Object getValue() throws db2j.em.b
	{
		return null;
	}

	/**
	 * Final entry point that delegates to generateCode().
	 *
	 * @exception StandardException		Thrown on error
	 */
	protected final void generateCodeFinal(db2j.dx.a ecb,
			db2j.as.b acb)
		throws db2j.em.b
	{
		generateCode(ecb, acb);
	}
	public void generate(db2j.dx.b acb, 
			db2j.as.b mb)
		throws db2j.em.b
	{
		generateCode(acb, mb);
	}

	public double estimateCost(db2j.ay.d costEstimate)
	{
		// Flagged nodes are estimated at 1.0 and all others at 0.5.
		if (flagged)
			return 1.0d;
		else return 0.5d;
	}

	void collectEquivalences(int        targetID,
							 boolean[]      foundEqual,
							 int[]          foundIndexes,
							 db2j.l.w[]      cols,
							 boolean        onlyEqual)
		throws db2j.em.b
	{
		ed                        node = this;

		// Walks a right-leaning chain of fg nodes: each step examines the left child (_u28) and
		// moves to the right child (_x28). The walk stops at the first node that is not an fg.
		// Only clauses whose _he() is 1 are considered.
		while (node instanceof fg)
		{
			fg        jcbop = (fg) node;
			ed                    clause = jcbop._u28();
			
			if (clause.isOperatorNode() &&
				((m) clause)._he() == 1)
			{
				dj   bop = (bk) clause;
				ed               leftOp = bop._u28();
				ed               rightOp = bop._x28();
				int                 foundPos = 0;

				// With onlyEqual, foundPos becomes the slot in foundIndexes holding targetID, or
				// foundIndexes.length when no slot holds it. Otherwise it is -1, which
				// recordEquivalence reads as "set the column in every bit set".
				if (onlyEqual)
				{
					while (foundPos < foundIndexes.length)
					{
						if (foundIndexes[foundPos] == targetID)
							break;

						foundPos++;
					}
				}
				else
					foundPos = -1;

				// If both operands are be nodes for targetID, only the left one is used. The
				// non-target side is always passed as leftOp, and the target column as rightOp.
				if ((leftOp instanceof be) &&
					(((be) leftOp).kq_() == targetID))
				{
					collectEquivalence(cols, foundEqual, foundIndexes, 
									   targetID, foundPos, rightOp, leftOp);
				}
				else if ((rightOp instanceof be) &&
						 (((be) rightOp).kq_() == targetID))
				{
					collectEquivalence(cols, foundEqual, foundIndexes, 
									   targetID, foundPos, leftOp, rightOp);
				}
			}

			node = jcbop._x28();
		}
	}

	/**
	 * Parse a date.
	 *
	 * @param value	date string
	 * @return The DATE
	 * @exception StandardException	Thrown on bad date string
     */
	public static Date parseDate( String value ) throws db2j.em.b
	{
		// Accepts yyyy-[m]m-[d]d; the IllegalArgumentException is rethrown as 42X45 carrying the
		// rejected string.
		try { return Date.valueOf(value); }
		catch (IllegalArgumentException e) {
			Object badDate = value;
			throw db2j.em.b.newException("42X45", badDate); }
	}

	/**
	 * Parse a time.
	 *
	 * @param value	time string
	 * @return The TIME
	 * @exception StandardException	Thrown on bad time string
	 */
	public static Time parseTime(String value) throws db2j.em.b
	{
		// Accepts hh:mm:ss; a rejected string is reported as 42X46.
		try { return Time.valueOf(value); }
		catch (IllegalArgumentException e) {
			Object badTime = value;
			throw db2j.em.b.newException("42X46", badTime); }
	}

	/**
	 * Parse a timestamp
	 *
	 * @param value	The timestamp as a String
	 * @return The TIMESTAMP
	 * @exception StandardException	Thrown on bad timestamp string
	 */
	public static Timestamp parseTimestamp(String value) 
		throws db2j.em.b
	{
		// Accepts yyyy-[m]m-[d]d hh:mm:ss[.f...]; a rejected string is reported as 42X47.
		try { return Timestamp.valueOf(value); }
		catch (IllegalArgumentException e) {
			Object badStamp = value;
			throw db2j.em.b.newException("42X47", badStamp); }
	}

	boolean	isColumnReference() { return false; }

	boolean isSubquery() { return false; }


	/**
	 * Generate the code for this node; does nothing by default.
	 *
	 * @param ecb method to put the expression in
	 * @param mb the activation 
	 * @exception StandardException		Thrown on error
	 */
	public void generateCode(db2j.dx.b ecb,
			db2j.as.b mb) throws db2j.em.b {}

	private void collectEquivalence(db2j.l.w[]     cols,
									boolean[]      foundEqual,
									int[]          foundIndexes,
									int            targetID,
									int            foundPos,
									ed              leftOp,
									ed              rightOp)
		throws db2j.em.b
	{
		// In this method rightOp is always the be node for targetID, so the casts of rightOp hold.
		// When the other side is a j or an untyped parameter, the target column is recorded at
		// foundPos.
		if ((leftOp instanceof j) ||
			leftOp.isUntypedParam())
		{
			recordEquivalence(cols, foundEqual, ((be) rightOp).ku_(), foundPos);
		}
		else if ((leftOp instanceof be) && 
				 (((be) leftOp).kq_() != targetID))
		{
			int         foundID = ((be) leftOp).kq_();
			int         fIndex = 0;
			int         thisID = ((be) rightOp).ku_();

			while (fIndex < foundIndexes.length)
			{
				if (foundID == foundIndexes[fIndex])
					break;
				fIndex++;
			}

			if (fIndex == foundIndexes.length)
				recordEquivalence(cols, foundEqual, thisID, foundPos);
			else if (cols != null)
				cols[fIndex].set(thisID);
		}
		else
		{
			// The other side is an expression. The first id in foundIndexes that the expression
			// references picks the bit set. That bit set is only updated when the expression does
			// not itself reference targetID.
			db2j.l.w     leftSet = leftOp.collectReferencedColumns();
			int         fIndex = 0;
			int         thisID = ((be) rightOp).ku_();

			while (fIndex < foundIndexes.length)
			{
				if (leftSet.get(foundIndexes[fIndex]))
					break;
				fIndex++;
			}

			if (fIndex == foundIndexes.length)
				recordEquivalence(cols, foundEqual, thisID, foundPos);
			else if ((cols != null) && (! leftSet.get(targetID)))
				cols[fIndex].set(thisID);
		}
	}

	/**
	 * Record an equivalent column.
	 *
	 * @param cols - bit sets to update, may be null
	 * @param foundEqual - flags to update, may be null
	 * @param colID - ID for the column we've discovered
	 * @param position - position to set in cols, or -1 for all of them
	 */
	private void recordEquivalence(db2j.l.w[] cols, boolean[] foundEqual, 
								   int colID, int position)
	{
		// foundEqual is indexed by column id, so it must be longer than the largest colID; cols
		// and foundEqual may each be null.
		if (foundEqual != null)
			foundEqual[colID] = true;

		if (cols != null)
		{
			if (position == -1)
			{
				for (int i = 0; i < cols.length; i++)
				{
					cols[i].set(colID);
				}
			}
			else
			{
				cols[position].set(colID);
			}
		}
	}
	
	
	public boolean isOperatorNode()
	{
		return false;
	}
	
	public boolean	isRowIndependent() { return false; }
	public boolean	isPartOfIndex(db2j.ay.d table, int columnPosition,
									  boolean includeExpressions)
										throws db2j.em.b
									{
		return false;
	}

	/** Is this a parameter node */
	
	public boolean	isUntypedParam() { return false; }
}
