/*
 * Builds one shared operator table that maps expression tokens to operator implementations:
 * numeric arithmetic, unary, relational, logical, conditional, membership, and timestamp and
 * string overloads. The static block fills the timestamp/numeric type-pair arrays before the
 * singleton is constructed. The constructor then registers each entry, several under the same
 * token with different argument types. Child tables made through createChild point back to this
 * table as their parent instead of registering operators again.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprToken;
import com.melnodor.sb.expr.gen.ExprTokenTypes;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.StringFunctions;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.util.Location;

/**
 * Standard operators supported by StreamBase Expressions.
 */
public class CStandardOps extends COpTable<ExprToken> implements ExprTokenTypes {
	//===============================================
	// BEGIN: Static and Initialization Code
	//===============================================
	private static final CType[] BINARY_TIMESTAMP_TYPES = { CType.TIMESTAMP, CType.TIMESTAMP };

	// List of operations that can be carried out on timestamps and standard numeric types.
	// For example, timestamp X 123 is a valid expression.
	private static final CType[][] TIMESTAMP_NUMERIC = new CType[UNARY_NUMERIC_TYPES.length][2];
	/**
	 * Twice the length of the numeric list, because it holds both argument orders: timestamp
	 * first, then numeric first.
	 */
	private static final CType[][] TIMESTAMP_NUMERIC_COMMUTATIVE = new CType[2 * UNARY_NUMERIC_TYPES.length][2];

	static {
		//============================================================
		// Code for initializing  {TIMESTAMP_NUMERIC}
		//============================================================
		{
			// These locals are aliases of the static arrays, so writing through them fills the
			// final fields in place.
			CType[][] numTypes  = UNARY_NUMERIC_TYPES;
			CType[][] timeNum   = TIMESTAMP_NUMERIC;
			CType[][] numTime   = TIMESTAMP_NUMERIC_COMMUTATIVE;
			int        numPairs  = numTypes.length;

			for(int pairNum = 0; pairNum < numPairs;++pairNum) {
				timeNum[pairNum][0] = CType.TIMESTAMP;
				timeNum[pairNum][1] = numTypes[pairNum][0];
				numTime[pairNum][0] = CType.TIMESTAMP;
				numTime[pairNum][1] = numTypes[pairNum][0];
				// The second half holds the reversed pairs. With three numeric types, row 4 is
				// (numTypes[1][0], TIMESTAMP), the mirror of row 1.
				numTime[numPairs + pairNum][0] = numTypes[pairNum][0];
				numTime[numPairs + pairNum][1] = CType.TIMESTAMP;
			}
		}
	}
	
	/**
	 * Static initializers run in textual order, so this must stay below the static block. Placed
	 * above it, the constructor would register operators using the still-null rows of the
	 * timestamp arrays.
	 */
	private static final CStandardOps instance = new CStandardOps();
	
	/** The singleton instance. */
	public static final CStandardOps get() {
		return instance;
	}

	@Override
	protected COpTable<ExprToken> createChild() {
		// Returns a table linked to this one as parent and registers no operators of its own.
		return new CStandardOps(this);
	}
	
	private CStandardOps(COpTable<ExprToken> parent) {
		super(parent);
	}

	//===============================================
	// END: Static and Initialization Code
	//===============================================

	private CStandardOps() {
		super("operator", "operand");
		// Hands this table to Concat before any other entry is added.
		Concat.initialize(new ExprToken(38), this);

		// Basic arithmetic for numeric types
		add(38, CArithOp.Plus.class, BINARY_NUMERIC_TYPES);
		add(39, CArithOp.Minus.class, BINARY_NUMERIC_TYPES);
		add(17, CArithOp.Times.class, BINARY_NUMERIC_TYPES);
		add(40, CArithOp.Div.class, BINARY_NUMERIC_TYPES);
		add(41, CArithOp.Mod.class, BINARY_NUMERIC_TYPES);

		// Unary operators
		add(38, CUnaryOp.Plus.class, UNARY_NUMERIC_TYPES);
		add(39, CUnaryOp.Minus.class, UNARY_NUMERIC_TYPES);
		// Not accepts only a BOOL operand, unlike unary plus and minus, which take any numeric
		// type.
		add(44, CUnaryOp.Not.class, toUnaryArgTypes(CType.BOOL));

		// Null-safe equals operator
		add(new ExprToken(32), CRelExpr.CNulSafeEqual.OP);

		// Relation operators on any combination of types
		add(new ExprToken(30), new CRelExpr.CRelOp("<internally generated op> eq", CRelExpr.Equal.class, 2));
		// Each relational operator is one object taking two arguments rather than one entry per
		// type pair.
		add(new ExprToken(29), new CRelExpr.CRelOp("<internally generated op> ne", CRelExpr.NotEqual.class, 2));
		add(new ExprToken(33), new CRelExpr.CRelOp("<internally generated op> lt", CRelExpr.LT.class, 2));
		add(new ExprToken(34), new CRelExpr.CRelOp("<internally generated op> le", CRelExpr.LE.class, 2));
		add(new ExprToken(35), new CRelExpr.CRelOp("<internally generated op> gt", CRelExpr.GT.class, 2));
		add(new ExprToken(36), new CRelExpr.CRelOp("<internally generated op> ge", CRelExpr.GE.class, 2));

		
		// Logical operators
		add(27, CLogicalOp.Or.class, toBinaryArgTypes(CType.BOOL));
		add(28, CLogicalOp.And.class, toBinaryArgTypes(CType.BOOL));
		
		// If operator
		add(new ExprToken(51), new CIfOp());

		// in (x, y, z, ... ) - ugly syntactic sugar
		add(new ExprToken(14, "in"), new CAnyListOp.ContainsFlipFunc());

		// special case: string in string
		add(new ExprToken(14, "in"), StringFunctions.InFunction.class, new CType[][] { { CType.STRING, CType.STRING } });
		
		// Special internal-use only case:  add or subtract two timestamps to
		// get a timestamp addend.
		
		add(new ExprToken(39), new CTypedOp("<internally generated op> minus", BINARY_TIMESTAMP_TYPES) {
			@Override
			public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
				throws ExprException {
				// CTypedOp.instantiate has already coerced both arguments to TIMESTAMP before this
				// runs.
				return new TimestampAddendCallOp.TimestampMinusCallOp(loc, args);
			}
		});

		add(new ExprToken(38), new CTypedOp("<internally generated op> plus", BINARY_TIMESTAMP_TYPES) {
			@Override
			public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args)
				throws ExprException {
				return new TimestampAddendCallOp.TimestampPlusCallOp(loc, args);
			}
		});

		// Multiplication of timestamps and numeric types, and repetition of strings.
		addMethodCallOp(new ExprToken(17), TimestampOps.class, "times", CType.TIMESTAMP, TIMESTAMP_NUMERIC_COMMUTATIVE);
		// Only string-first pairs are listed, so repetition accepts "string times int/long" but
		// not the reverse, unlike timestamp multiplication, which uses the two-order list.
		addMethodCallOp(new ExprToken(17), StringFunctions.class, "repeat", CType.STRING, new CType[][] { { CType.STRING, CType.INT }, { CType.STRING, CType.LONG } });

		// Dividing a timestamp by a number is registered for timestamp-first order only and yields
		// a timestamp.
		addMethodCallOp(new ExprToken(40), TimestampOps.class, "div", CType.TIMESTAMP, TIMESTAMP_NUMERIC);
		// Dividing one timestamp by another yields a DOUBLE ratio instead of a timestamp.
		addMethodCallOp(new ExprToken(40), TimestampOps.class, "div", CType.DOUBLE, COpTable.Purity.PURE, BINARY_TIMESTAMP_TYPES);
		addMethodCallOp(new ExprToken(41), TimestampOps.class, "mod", CType.TIMESTAMP, COpTable.Purity.PURE, BINARY_TIMESTAMP_TYPES);
		// Shares its token with the numeric unary Minus, adding a timestamp-operand overload.
		addMethodCallOp(new ExprToken(39), TimestampOps.class, "negate", CType.TIMESTAMP, toUnaryArgTypes(CType.TIMESTAMP));
	}

	/**
	 * Wraps an int key in an ExprToken so the registrations above can pass bare numbers.
	 */
	private void add(int key, Class<? extends AggregateExpr> opClass, CType[][] types) {
		add(new ExprToken(key), opClass, types);
	}
}
