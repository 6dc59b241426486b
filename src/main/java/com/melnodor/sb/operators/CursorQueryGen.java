/*
 * Generates query code against a QueryCursor by filling the cursor's match, no-match and after
 * blocks with code fragments. setupGenQuery must run first: it stores the cursor and decides the
 * outer-join and no-match output state that genQuery then reads. Plain queries emit outputs for
 * each matched row. Aggregate queries accumulate into bucket objects while matching and emit
 * results in the after block; when grouping, they use a hash map from key to bucket plus an
 * intrusive list of buckets. genNoMatchAggr reuses the bucket class and key fields set by the
 * aggregate generators, so it must run after them.
 */
package com.melnodor.sb.operators;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.While;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.invasive.InvLinkedList;
import com.melnodor.sb.qt.gen.PrimaryKeyUpdater;
import com.melnodor.sb.qt.gen.QueryCursor;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.QueryTypecheckInfoBase;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This query generator generates code based on the cursor model, through the interfaces defined in
 * {@link QueryCursor}.
 */
public class CursorQueryGen extends QueryGenerator {
    /**
     * Statements placed in the cursor's no-match block for non-aggregate queries; null when the
     * query aggregates or has no fallback values.
     */
    private Stmt		   noMatchOutput;
    private QueryCursor		  cursor;
    /**
     * Fallback field values from the typecheck info, used to populate the no-match path.
     */
    private NamedSimpleExprBindings	noMatchNamedExprs;
    /**
     * True for every non-aggregate query, and for aggregate queries only when fallback values
     * exist; it decides whether genNoMatchAggr runs.
     */
    private boolean		     outerJoin;

    /**
     * Key data class built from the group-by expression types; set only by genAggrGroupByQuery,
     * and read again by genNoMatchAggr and generateAggrOutput.
     */
    private DataClassGen	    groupByKeyClass;
    /**
     * State field holding a scratch key whose fields are overwritten from each row before the hash
     * lookup; when a bucket is created the key object passes to the hash entry and a fresh one
     * replaces it.
     */
    private FieldDecl	       findGroupKey;
    private DataClassWrapperGen     groupByBucketClass;
    /**
     * Bucket field holding the bucket's group key; created only for grouped queries and null
     * otherwise.
     */
    private FieldDecl	       gbbKeyField;
    /**
     * Bucket flag set on the first increment after an output and cleared when the bucket is
     * output, so aggregates are initialised once before increments and only buckets that received
     * rows are emitted.
     */
    private FieldDecl	       gbbInUse;

    private final QueryTypecheckInfoBase ti;
    /**
     * Modifiers for generated state fields; because isDtm is fixed to true, this is always
     * Modifier.PUBLIC.
     */
    private final int		    mods;

    public CursorQueryGen(QueryTypecheckInfoBase typecheckInfo) {
	ti = typecheckInfo;
	boolean isDtm = true;
	mods = isDtm ? Modifier.PUBLIC : Modifier.PRIVATE | Modifier.TRANSIENT;
    }

    @Override
    protected void genQuery(GenerationContext inputGenCtxt, CExpr limit) {
	// Cursor registration is removed for all three update cases before any query code is
	// generated.
	if (cursor instanceof PrimaryKeyUpdater) {
	    PrimaryKeyUpdater upd = (PrimaryKeyUpdater) cursor;
	    upd.genUnregisterCursor(PrimaryKeyUpdater.Case.UNCONDITIONAL);
	    upd.genUnregisterCursor(PrimaryKeyUpdater.Case.FOUND);
	    upd.genUnregisterCursor(PrimaryKeyUpdater.Case.NOT_FOUND);
	}
	// The aggregate generators call finishCursorSetup themselves, so the limit is passed through
	// instead of being applied here.
	if (ti.getAggTargets() != null) {
	    if (ti.getGroupByExprs() != null) {
		genAggrGroupByQuery(limit);
	    } else {
		genAggrQuery(limit);
	    }
	    // Must follow the generator above, which creates groupByBucketClass and, for grouped
	    // queries, findGroupKey and gbbKeyField.
	    if (outerJoin) {
		genNoMatchAggr();
	    }
	} else {
	    // Non-aggregate path: each matched row defines its fields at level 2, emits outputs and
	    // increments the rowNumber counter.
	    GenerationContext genCtxt = inputGenCtxt.push(cursor.matchBlock());
	    cursor.defineFields(genCtxt, 2);
	    callOutputs(genCtxt, ti.getOutputExprs());
	    QueryTypecheckInfo queryTypeCheckInfo = (QueryTypecheckInfo) getTypecheckInfo();
	    queryTypeCheckInfo.getCounter("rowNumber").increment(genCtxt);
	    // noMatchOutput was already built by setupGenQuery and is only attached here.
	    if (noMatchOutput != null) {
		cursor.noMatchBlock().add(noMatchOutput);
	    }
	    finishCursorSetup(limit);
	}
    }

    @Override
    public String toString() {
	return "CursorQueryGen [noMatchOutput=" + noMatchOutput + ", cursor=" + cursor + ", noMatchNamedExprs="
	       + noMatchNamedExprs + ", outerJoin=" + outerJoin + ", groupByKeyClass=" + groupByKeyClass
	       + ", findGroupKey=" + findGroupKey + ", groupByBucketClass=" + groupByBucketClass + ", gbbKeyField="
	       + gbbKeyField + ", gbbInUse=" + gbbInUse + ", ti=" + ti + "]->" + super.toString();
    }

    private void finishCursorSetup(CExpr limit) {
	// Registers the cursor in a level-0 method context, sets the limit only when one is given, and
	// then lets the cursor finish with the cursor context.
	GenerationContext methodContext = newGenerationContext(0);
	if (limit != null) {
	    cursor.setLimit(limit);
	}
	methodContext.add(cursor);
	cursor.finishSetup(getCursorContext());
    }

    private void genAggrQuery(CExpr limit) {
	// Ungrouped aggregation uses a single bucket held in a state field, so it needs no key, hash
	// or list.
	groupByBucketClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
	ClassDecl gbbInnerClass = groupByBucketClass.getClassDecl();

	gbbInUse = new FieldDecl(Type.BOOLEAN, "inUse", Modifier.PUBLIC);
	gbbInnerClass.add(gbbInUse);

	AggregateFunctionBase.setupInnerDataClass(ti.getAggTargets(), groupByBucketClass);
	groupByBucketClass.populate();

	FieldDecl gbb = new FieldDecl(groupByBucketClass.getType(), createName("groupByBucket"), mods, groupByBucketClass.New());
	addByReferenceAnnotationIfNeeded(gbb);
	getStateClassDecl().add(gbb);

	// Match block: define the row fields, then increment the bucket's aggregates for each row.
	GenerationContext genCtxt = newGenerationContext(0).push(cursor.matchBlock()).pushWindow(gbb);
	cursor.defineFields(genCtxt, 2);
	generateAggrIncr(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets());
	finishCursorSetup(limit);

	// After block: emit the aggregate output once, only if the bucket received rows, and reset the
	// bucket.
	genCtxt = newGenerationContext(0).push(cursor.afterBlock()).pushWindow(gbb);
	cursor.defineMetaData(genCtxt, 2, cursor.rowValue());
	generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(), null, null);
    }

    private void genNoMatchAggr() {
	// A separate bucket takes the fallback row, so its results stay apart from the buckets filled
	// by matches.
	FieldDecl gbb = new FieldDecl(groupByBucketClass.getType(), createName("noMatchBucket"), mods, groupByBucketClass.New());
	addByReferenceAnnotationIfNeeded(gbb);
	getStateClassDecl().add(gbb);
	GenerationContext genCtxt = newGenerationContext(0).push(cursor.noMatchBlock()).pushWindow(gbb);
	cursor.defineMetaData(genCtxt, 2, cursor.rowValue());
	// With no fallback values every field is defined as null; otherwise each binding supplies the
	// fields of its tuple.
	if (noMatchNamedExprs == null) {
	    tc.defineNullFields(genCtxt, 2);
	} else {
	    for (NamedSimpleExprBinding b : noMatchNamedExprs) {
		genCtxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
	    }
	}

	generateAggrIncr(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets());
	// For grouped queries the key is rebuilt from the fallback values and attached to the bucket
	// only for the output call, then set back to null.
	if (ti.getGroupByExprs() != null) {
	    groupByKeyClass.callSetFields(genCtxt, findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());
	    genCtxt.add(gbbKeyField.assign(gbb.ref(getStateClassRef()), findGroupKey.ref(getStateClassRef())));

	    generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(),
			       findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());
	    genCtxt.add(gbbKeyField.assign(gbb.ref(getStateClassRef()), CG.Null));
	} else {
	    generateAggrOutput(genCtxt, gbb.ref(getStateClassRef()), ti.getAggTargets(), null, null);
	}
    }

    /**
     * Generated per-row code fills findGroupKey from the row and looks it up in groupHash. On a
     * miss it recycles the list's first bucket if that bucket is idle; otherwise it allocates a
     * new one. A bucket that is not in use moves to the list end, and groupsInUse records the
     * first bucket marked in use since the last output. The after block walks from groupsInUse to
     * the list end, emitting and resetting each bucket that is in use.
     */
    private void genAggrGroupByQuery(CExpr limit) {
	// hash to find group by bucket
	FieldDecl groupHash = new FieldDecl(HashMap.class, createName("groupHash"), mods, new New(HashMap.class));
	addByReferenceAnnotationIfNeeded(groupHash);
	getStateClassDecl().add(groupHash);

	// create key to find group
	groupByKeyClass = DataClassCache.createSharedDataClass(CUtil.toCTypes(ti.getGroupByExprs()));

	// create groupbybucketclass and include aggregate fields
	groupByBucketClass = DataClassWrapperGen.createDataClassWrapper(getStateClassDecl(), null);
	ClassDecl gbbInnerClass = groupByBucketClass.getClassDecl();
	gbbInUse = new FieldDecl(Type.BOOLEAN, "inUse", Modifier.PUBLIC);
	gbbInnerClass.add(gbbInUse);
	gbbKeyField = new FieldDecl(groupByKeyClass.getType(), "groupKey", Modifier.PUBLIC);
	gbbInnerClass.add(gbbKeyField);

	AggregateFunctionBase.setupInnerDataClass(ti.getAggTargets(), groupByBucketClass);
	groupByBucketClass.populate();

	// list of groupbybuckets inuse
	InvLinkedList gbbList = new InvLinkedList(createName("GroupByList"), groupByBucketClass.getClassDecl(), mods,
		groupByBucketClass.isManaged());
	// The list orders buckets by when they last became in use, so its first element is the oldest
	// candidate for recycling.
	getStateClassDecl().add(gbbList.getState());

	// list head
	FieldDecl groupsInUse = new FieldDecl(groupByBucketClass.getType(), createName("groupsInUse"), mods, CG.Null);
	addByReferenceAnnotationIfNeeded(groupsInUse);
	getStateClassDecl().add(groupsInUse);

	// groupkey object used to find current row
	findGroupKey = new FieldDecl(groupByKeyClass.getType(), createName("findGroupKey"), mods, groupByKeyClass.New());
	addByReferenceAnnotationIfNeeded(findGroupKey);
	getStateClassDecl().add(findGroupKey);

	// get based on hash for incoming record
	GenerationContext genCtxt = newGenerationContext(0).push(cursor.matchBlock());
	cursor.defineFields(genCtxt, 2);
	genCtxt.add(new Comment("find group key in hashmap"));
	groupByKeyClass.callSetFields(genCtxt, findGroupKey.ref(getStateClassRef()), ti.getGroupByExprs());
	VarDecl gbb = new VarDecl(gbbInnerClass.getType(), "gbb");
	genCtxt.add(gbb);
	Expr gbbLookup = groupHash.ref(getStateClassRef()).call("get", findGroupKey.ref(getStateClassRef()))
		.cast(gbbInnerClass.getType());
	genCtxt.add(gbb.assign(gbbLookup));

	// do we use that bucket (not found) or recycle a new one (perhaps)
	genCtxt.add(new Comment("if group not found, recycle oldest groupby bucket if not in use"));
	If ifNoHash = new If();
	genCtxt.add(ifNoHash);
	Block noHashBlock = ifNoHash.addCondition(new Op.Equal(gbb.ref(), CG.Null));
	If ifRecycle = new If();
	noHashBlock.add(ifRecycle);
	// Recycling needs a non-empty list with an idle head; if the head is in use, no bucket is
	// reused and a new one is allocated below.
	Block recycleBlock = ifRecycle.addCondition(new Op.And(new Op.Not(gbbList.isEmpty(getStateClassRef())), new Op.Not(gbbInUse
		.ref(gbbList.getFirst(getStateClassRef())))));
	recycleBlock.add(gbb.assign(gbbList.getFirst(getStateClassRef())));
	// remove old key from groupbyhash and set key of recycled bucket. add to new key.
	VarDecl tempKey = new VarDecl(groupByKeyClass.getType(), "tempKey", gbbKeyField.ref(gbb));
	recycleBlock.add(tempKey);
	recycleBlock.add(groupHash.ref(getStateClassRef()).call("remove", tempKey));
	recycleBlock.add(gbbKeyField.assign(gbb, findGroupKey.ref(getStateClassRef())));
	recycleBlock.add(groupHash.ref(getStateClassRef()).call("put", findGroupKey.ref(getStateClassRef()), gbb));
	recycleBlock.add(findGroupKey.ref(getStateClassRef()).assign(tempKey));

	// if groupby bucket not null then check if already in use. if not remove from list.
	// if null, allocate a new bucket and add it to hashmap for group key specified.
	genCtxt.add(new Comment("if groupby bucket available then remove from gbb list if not already in use"));
	If ifgbb = new If();
	genCtxt.add(ifgbb);
	// A found or recycled bucket that is idle is unlinked here, so the block below re-adds it at
	// the tail; a bucket already in use keeps its place.
	Block ifgbbBlock = ifgbb.addCondition(new Op.NotEqual(gbb.ref(), CG.Null));
	If ifNotInUse = new If();
	ifgbbBlock.add(ifNotInUse);
	Block ifNotInUseBlock = ifNotInUse.addCondition(new Op.Not(gbbInUse.ref(gbb)));
	ifNotInUseBlock.add(gbbList.remove(getStateClassRef(), gbb));
	ifgbb.getElseBlock().add(new Comment("if no groupby bucket then allocate new and add to hashmap"));
	ifgbb.getElseBlock().add(gbb.assign(groupByBucketClass.New()));
	ifgbb.getElseBlock().add(gbbKeyField.assign(gbb, findGroupKey.ref(getStateClassRef())));
	ifgbb.getElseBlock().add(groupHash.ref(getStateClassRef()).call("put", findGroupKey.ref(getStateClassRef()), gbb));
	// The scratch key now belongs to the hash entry, so it must be replaced; otherwise the next
	// row would overwrite a stored key.
	ifgbb.getElseBlock().add(findGroupKey.assign(getStateClassRef(), groupByKeyClass.New()));

	// if groupby bucket not already marked in use, then add to list
	genCtxt.add(new Comment("if groupby bucket not already in use then add to gbb list"));
	If ifNeedsInit = new If();
	genCtxt.add(ifNeedsInit);
	Block ifNeedsInitBlock = ifNeedsInit.addCondition(new Op.Not(gbbInUse.ref(gbb)));
	ifNeedsInitBlock.add(gbbList.addLast(getStateClassRef(), gbb));
	If ifFirstInUse = new If();
	ifNeedsInitBlock.add(ifFirstInUse);
	// Example: the first row after an output creates bucket A, so groupsInUse becomes A; a new
	// group B is then appended after A, and the after loop visits A and then B.
	Block ifFirstInUseBlock = ifFirstInUse.addCondition(new Op.Equal(groupsInUse.ref(getStateClassRef()), CG.Null));
	ifFirstInUseBlock.add(groupsInUse.assign(getStateClassRef(), gbb));

	// Incrementing sets the bucket's inUse flag, so the checks above treat it as in use from the
	// next row on.
	generateAggrIncr(genCtxt.push(cursor.matchBlock()).pushWindow(gbb), gbb, ti.getAggTargets());
	finishCursorSetup(limit);

	// ///// after code
	VarDecl outgbb = new VarDecl(groupByBucketClass.getType(), "outgbb", groupsInUse.ref(getStateClassRef()));
	cursor.afterBlock().add(outgbb);
	// The head is cleared before the loop, so the first bucket used after this output becomes the
	// new starting point.
	cursor.afterBlock().add(groupsInUse.assign(getStateClassRef(), CG.Null));
	While whileInUse = new While(new Op.NotEqual(outgbb, CG.Null));
	cursor.afterBlock().add(whileInUse);
	generateAggrOutput(genCtxt.push(whileInUse), outgbb.ref(), ti.getAggTargets(), gbbKeyField.ref(outgbb), ti.getGroupByExprs());
	// Buckets stay in the list after output; once idle they become candidates for recycling.
	whileInUse.add(outgbb.assign(gbbList.next(outgbb)));
    }

    /**
     * Emits code that sets inUse and initialises each non-simple aggregate on a bucket's first row
     * since its last output, then increments each non-simple aggregate in the bucket's window.
     * Simple expressions are skipped here and are computed later by calculate in
     * generateAggrOutput.
     */
    private void generateAggrIncr(GenerationContext genCtxt, Expr gbb, List<TargetedExpr> aggTargets) {
	If ifNeedsInit = new If();
	genCtxt.add(ifNeedsInit);
	Block ifNeedsInitBlock = ifNeedsInit.addCondition(new Op.Not(gbbInUse.ref(gbb)));
	ifNeedsInitBlock.add(gbbInUse.assign(gbb, CG.literal(true)));

	ifNeedsInitBlock.add(new Comment("init aggregates"));
	for (TargetedExpr agg : aggTargets) {
	    if (!agg.isSimpleExpr()) {
		agg.init(genCtxt.push(ifNeedsInitBlock).pushWindow(gbb));
	    }
	}

	genCtxt.add(new Comment("incr aggregates"));
	// The parking-spot flag is turned on only while increments are generated, and the value read
	// beforehand is written back afterwards.
	boolean oldVal = genCtxt.isParkingSpot();
	GenerationContext incrGen = genCtxt.pushWindow(gbb);
	incrGen.setIsParkingSpot(true);
	for (TargetedExpr agg : aggTargets) {
	    if (!agg.isSimpleExpr()) {
		agg.incr(incrGen);
	    }
	}
	// Clears the node marks made during the increments before the flag is restored.
	genCtxt.unmarkIncredNodes();
	genCtxt.setIsParkingSpot(oldVal);
	genCtxt.add(new Comment("DONE incr aggregates"));
    }

    /**
     * Emits output code guarded by the bucket's inUse flag and clears that flag first, so each
     * accumulation is emitted once; groupByKey and groupByExprs are both null for ungrouped
     * queries.
     */
    private void generateAggrOutput(GenerationContext genCtxt, Expr gbb, List<TargetedExpr> aggTargets, Expr groupByKey,
				    CExprList groupByExprs) {
	If ifInUse = new If();
	genCtxt.add(ifInUse);
	Block ifInUseBlock = ifInUse.addCondition(gbbInUse.ref(gbb));
	ifInUseBlock.add(gbbInUse.assign(gbb, CG.literal(false)));

	genCtxt = genCtxt.push(ifInUseBlock).pushWindow(gbb);
	genCtxt.add(new Comment("calculate aggregates and output"));

	// Setting group by expr variables for groupby fields used in having clause in place of
	// their aggregates.
	Map<String, CValue> groupByMap = new HashMap<String, CValue>();
	// Each key value is defined under the group-by expression's name, under its unwrapped form
	// when that differs, and under its inner field reference, so references to group-by columns
	// read the key and not per-row fields.
	if (groupByKey != null) {
	    CValue[] groupByValue = groupByKeyClass.getValues(groupByKey);
	    assert groupByValue.length == groupByExprs.size();
	    for (int i = 0; i < groupByValue.length; i++) {
		CExpr expr = groupByExprs.get(i);
		String groupByName = expr.getName().getValue();
		groupByMap.put(groupByName, groupByValue[i]);
		genCtxt.defineField(((QueryTypecheckInfo) getTypecheckInfo()).getQueryTable().getTupleHandle(), groupByName,
				    groupByValue[i]);

		// Adding group-by expr values to the generation context based on inner
		// field references (so that inner field references within the AST still hold).
		AggregateExpr unwrapped = expr.getUnwrappedVersion();
		String unwrappedName = unwrapped.getStringRep();
		if (!unwrappedName.equals(groupByName)) {
		    groupByName = unwrappedName;
		    groupByMap.put(groupByName, groupByValue[i]);
		    genCtxt.defineField(((QueryTypecheckInfo) getTypecheckInfo()).getQueryTable().getTupleHandle(), groupByName,
					groupByValue[i]);
		}

		TupleFieldRef innerFieldReference = groupByExprs.get(i).getInnerFieldReference();
		if (innerFieldReference != null) {
		    genCtxt.defineField(innerFieldReference.getTupleHandle(), innerFieldReference.getFieldName(), groupByValue[i]);
		}
	    }
	}

	List<CValue> values = new ArrayList<CValue>();
	for (TargetedExpr aggEntry : aggTargets) {
	    // Targets that match a group-by expression by name or unwrapped form reuse the key value;
	    // for example, grouping on sym and selecting sym gives the stored key, while sum(x) is
	    // calculated from the bucket.
	    CValue v = groupByMap.get(aggEntry.getName());
	    if (v == null) {
		if ((v = groupByMap.get(aggEntry.getUnwrappedVersion().getStringRep())) == null) {
		    v = aggEntry.calculate(genCtxt);
		}
	    }
	    values.add(v);
	}
	// With no output ports nothing is emitted, although inUse has already been cleared above.
	if (getOutputCount() > 0) {
	    CExprList exprs = new CExprList(values.toArray(new CExpr[values.size()]));
	    callOutputs(genCtxt, OUTPUT(0), exprs);
	}
    }

    @Override
    protected void setupGenQuery(QueryCursor cursor) {
	// Must run before genQuery, since it stores the cursor and sets the outer-join and no-match
	// state that genQuery reads.
	if (ti.doDelete()) cursor.setDeleteCursor();
	this.cursor = cursor;
	noMatchNamedExprs = ti.getFallbackValues();
	if (ti.isAggregate()) {
	    noMatchOutput = null;
	    outerJoin = !Util.isEmpty(noMatchNamedExprs);
	} else {
	    // Non-aggregate queries always take the outer-join path, but they build no-match output
	    // only when fallback values exist.
	    outerJoin = true;
	    if (Util.isEmpty(noMatchNamedExprs)) {
		noMatchOutput = null;
	    } else {
		Block noMatchBlock = new Block();
		GenerationContext ctxt = getInputEnv().push(noMatchBlock);

		// Metadata fields at level 2 are defined as typed null values, so outputs that read them
		// get nulls; the fallback bindings then supply the tuple fields.
		TupleItem metaDataTupleItem = tc.getPlannableTable().getMetaDataTupleItem(2);
		Schema metaDataSchema = metaDataTupleItem.getSchema();
		for (Schema.Field f : metaDataSchema.fields()) {
		    ctxt.defineField(metaDataTupleItem.getTupleHandle(), f.getName(), CUtil.toCType(f).createNullValue());
		}

		for (NamedSimpleExprBinding b : noMatchNamedExprs) {
		    ctxt.defineFields(b.getTupleItem().getTupleHandle(), b.getExprs());
		}

		callOutputs(ctxt, ti.getOutputExprs());
		noMatchOutput = noMatchBlock;
	    }
	}
    }
}
