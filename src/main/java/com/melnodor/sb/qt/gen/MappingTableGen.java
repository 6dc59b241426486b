/*
 * Builds generated code that wraps an inner table's runtime table in a MappingProxyRuntimeTable,
 * so the inner table can be used under an outer table's hidden schema. generateMappingTable
 * returns the wrapped table unchanged when no mapping is needed. Otherwise it chooses a pair of
 * coercion option sets by captureRead and builds field transformers in both directions from shared
 * data classes. It also maps each outer index to an equivalent inner index through getIndexMap.
 * The proxy declaration is added to the caller's generation context and only a reference to it is
 * returned, so the context's statements must be emitted before that reference is used.
 */
package com.melnodor.sb.qt.gen;

import static com.melnodor.sb.SchemaUtil.CoercionOptions.*;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.runtime.TableIndex;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.List;

/**
 * Generator for a {@link MappingProxyRuntimeTable}. A mapping table converts between the hidden
 * schemas of an inner and outer table.
 * 
 */
public class MappingTableGen {

    /**
     * The four sets form two pairs chosen by captureRead. Within each pair, the to-inner set uses
     * one capture direction with SUBSET and SUPERSET, while the to-outer set uses the opposite
     * direction with SUPERSET only.
     */
    private static final EnumSet<CoercionOptions> EXPAND_READ_TO_INNER = EnumSet.of(
            CAPTURE_FLAT_TO_RAW, SUBSET, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    private static final EnumSet<CoercionOptions> EXPAND_READ_TO_OUTER = EnumSet.of(
            CAPTURE_RAW_TO_FLAT, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    /**
     * The capture-read sets swap the capture directions of the expand-read sets and keep the same
     * SUBSET and SUPERSET choices.
     */
    private static final EnumSet<CoercionOptions> CAPTURE_READ_TO_INNER = EnumSet.of(
            CAPTURE_RAW_TO_FLAT, SUBSET, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    private static final EnumSet<CoercionOptions> CAPTURE_READ_TO_OUTER = EnumSet.of(
            CAPTURE_FLAT_TO_RAW, SUPERSET, IGNORE_METADATA_FIELDS_FOR_CAPTURE);

    /**
     * Generates the mapping table for the existing table, or returns the table unchanged if the two
     * tables have the same hidden schema fields and no capture fields.
     */
    public static Expr generateMappingTable(AppQueryTable inner, AppQueryTable outer, Expr tableToWrap, 
    		Expr hostModule, CapturedSchemas capturedSchemas, boolean captureRead, GenerationContext ctxt) {

    	// The wrapper is skipped only when the field lists match and the inner hidden schema has
    	// no capture field; a capture field forces the mapping even for identical field lists.
    	if (inner.getHiddenSchema().sameFieldsAs(outer.getHiddenSchema()) && !SchemaUtil.hasCapture(inner.getHiddenSchema())) {
            return tableToWrap;
        }

        final EnumSet<CoercionOptions> toOuterOptions, toInnerOptions;
        if (captureRead) {
            toOuterOptions = CAPTURE_READ_TO_OUTER;
            toInnerOptions = CAPTURE_READ_TO_INNER;
        } else {
            toOuterOptions = EXPAND_READ_TO_OUTER;
            toInnerOptions = EXPAND_READ_TO_INNER;
        }

        DataClassGen innerDC = DataClassCache.createSharedDataClass(inner.getHiddenSchema());
        DataClassGen outerDC = DataClassCache.createSharedDataClass(outer.getHiddenSchema());

        // Each transformer is created on its target data class and takes the source data class as
        // argument, so toOuter converts inner rows to outer ones and toInner converts the reverse.
        FieldTransformerGen toOuterGen = outerDC.createFieldTransformer(innerDC, toOuterOptions, capturedSchemas);
        FieldTransformerGen toInnerGen = innerDC.createFieldTransformer(outerDC, toInnerOptions, capturedSchemas);

        final Expr toOuter = toOuterGen.New();
        final Expr toInner = toInnerGen.New();

        // Slot i holds the position of the inner index matching outer index i; for example {2, 0}
        // maps outer index 0 to inner index 2 and outer index 1 to inner index 0.
        final Expr [] indexExprs = new Expr [outer.getIndexCount ()];
        int i = 0;
        // The to-outer options are passed so getIndexMap can decide which side of each comparison
        // to transform.
        for (int j : getIndexMap (inner, outer.getIndexes(), inner.getIndexes(), capturedSchemas, toOuterOptions)) {
            indexExprs[i++] = CG.literal (j);
        }
        final Expr indexMapExpr = new NewArray(int [].class, indexExprs);
        // The proxy is built from a path looked up by the outer table's name, the host module, the
        // wrapped table, the outer schema and hidden schema, both transformers and the index map.
        final VarDecl tableDecl = new VarDecl (RuntimeTable.class, 
        		JaninoUtil.makeUniqueVariable ("mappingTable"),
        		new New (
        				MappingProxyRuntimeTable.class, new Expr []{
        						new MethodCall ("getPathUnchecked", CG.literal (outer.getName())),
        						hostModule,
        						tableToWrap,
        						CG.literal (outer.getSchema ()),
        						CG.literal (outer.getHiddenSchema ()),
        						toOuter,
        						toInner,
        						indexMapExpr
        				}));

        ctxt.add(tableDecl);
        return tableDecl.ref();
    }

    /**
     * For each outer index, scans the inner indexes in order and records the first position whose
     * index is sameAs the outer one, so duplicates resolve to the lowest position. An outer index
     * with no match throws a RuntimeException naming it. An empty outer list yields an empty
     * array.
     */
    private static int [] getIndexMap (AppQueryTable innerTable, List<TableIndex> outerIndexes, List<TableIndex> innerInexes, CapturedSchemas bindings, EnumSet<CoercionOptions> toOuterOptions) {
        final int [] ret = new int [outerIndexes.size ()];
        try {            
            outerLoop:
            for (int i = 0; i < ret.length; i++) {
                TableIndex outer = outerIndexes.get (i);
                // With CAPTURE_FLAT_TO_RAW in the to-outer set, the outer index is transformed
                // using CAPTURE_RAW_TO_FLAT alone instead of the full set.
                if (toOuterOptions.contains (CAPTURE_FLAT_TO_RAW)) outer = ImportQueryTable.transformIndex (innerTable.getName(), bindings, outer, EnumSet.of (CAPTURE_RAW_TO_FLAT), innerTable.getLocation());
                
                for (int j = 0; j < innerInexes.size(); j++) {
                    TableIndex inner = innerInexes.get (j);
                    // With CAPTURE_RAW_TO_FLAT in the to-outer set, each inner index is
                    // transformed with the full set instead; this repeats for every outer index.
                    // Each set passed by generateMappingTable holds exactly one capture direction,
                    // so exactly one of these two transforms runs.
                    if (toOuterOptions.contains (CAPTURE_RAW_TO_FLAT)) inner = ImportQueryTable.transformIndex (innerTable.getName(), bindings, inner, toOuterOptions, innerTable.getLocation());
                    if (inner.sameAs (outer)) {
                        ret [i] = j;
                        continue outerLoop;
                    }
                }
                throw new RuntimeException (MessageFormat.format ("No inner equivalent to outer index {0} found", outer));
            }
            return ret;
        } catch (SemanticValidationException e) {
            // Checked validation failures from transformIndex are rethrown unchecked, with the
            // original as cause.
            throw new RuntimeException (e);
        }
    }

}
