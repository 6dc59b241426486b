package com.melnodor.sb.expr.util;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.stmt.StmtSequence;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A class that wraps <code>ByteOrderedDataOutput</code> for use in DSL.
 * Also houses some generalized code for self-describing tuple serialization.
 */
public final class DataOutputGen {

    /** The data output we wrap. */
    private final Expr out;

    /**
     * Constructor.
     *
     * @param byteOrderedDataOutput The data output to wrap.
     */
    public DataOutputGen(Expr byteOrderedDataOutput) {
        this.out = byteOrderedDataOutput;
    }

    /**
     * Generate code to write a tuple, along with schema description, into the contained
     * <code>ByteOrderedDataOutput</code>.
     * <p>
     * The first item written is the tuple ID, as an int.  This is referred to as the "header".
     * The next item is a null-mask fragment, indicating which fields are null.  nullmask is
     * big-endian, that is, the first bit corresponds to the first field of the tuple.
     * <p>
     * Then follows the content of the fields themselves.  Variable-width fields have an int-sized
     * length written before them, and are then padded so that they start
     * on a 4-byte word boundary in the output stream.  Then follows the "body."
     * <p>
     * When the mask is written into the output stream, the headers of the fields themselves are
     * formed by reference to the tuple we are about to write.  We also write the tuple ID
     * independently, to allow us to forward this data into subsequent operators' input queues.
     *
     * Fields are written in index order, with fields with values corresponding to the
     * <code>parentIsNotNull</code> expression (if it is not constant-false) always being written,
     * (with null bit set) to support serialization of <code>TupleValue</code>s that are null.
     *
     * @param block Statements will be added to this block.
     * @param init Initialization statements will be added to this block.
     * @param schema The schema of the tuple.  To serialize a tuple written to the stream by
     *  {@link #generateSerializeTuple(IStmtContainer, Schema, Expr, CValue[])}, this must be
     *  supplied a <code>Schema</code> identical to that supplied earlier.  A schema name is
     *  not required.
     * @param tupleid The tuple id of the tuple.
     * @param values An array of value expressions to serialize as the body of the tuple.
     *   Values corresponding to fields set to valid in the <code>parentIsNotNull</code>
     *   expression are expected to be set.
     * @param notNull Statements to retrieve the BigInt nullMask from the tuple.
     * @param parentIsNotNull An expression that is true if the object is to be serialized at all.
     *   This allows null <code>TupleValue</code>s to be serialized and deserialized.
     * @return The <code>Block</code> onto which the tuple serialization was added.
     */
    public Block generateSerializeTupleFlat(IStmtContainer block,
                                            StmtSequence init,
                                            Schema schema,
                                            Expr tupleid,
                                            CValue[] values,
                                            IStmtContainer notNull,
                                            Expr parentIsNotNull) {
        // Values may be longer than the schema. Only the first getFieldCount() entries are
        // serialized.
        assert schema.getFieldCount() <= values.length
            : schema.toHumanString() + ":" + values.length;

        // First, put our tupleid in.  //FIXME: Is this needed here?
        notNull.add(writeInt(tupleid));

        // The marker is declared in init but assigned in notNull. This keeps it in scope for the
        // back-patch inside the If below while sampling the position right after the tuple id.
        VarDecl nullMaskMarker = prepareMarker(init, notNull);
        // One zero-initialized mask byte is declared per 8 fields. The field writers below set
        // bits in them, and the bytes are written out only after the body.
        VarDecl[] nullMasks = generateNullMasks(block, schema);

        // Make room for the null mask and remember where we wrote it.
        notNull.add(advanceInternalPosition(CG.literal(schema.getNullMaskSize())));

        // Foreach field index...
        for (int i = 0; i < schema.getFieldCount(); i++) {
            // Each field's type writes its own data and records nulls in nullMasks.
            // parentIsNotNull is passed through so a null parent tuple still writes every field.
            values[i].getType().putDataToBuffer(block, init, schema,
                                                schema.getField(i), this, values[i], nullMasks,
                                                parentIsNotNull);
        }

        // The mask is back-patched only when the parent is not null. Otherwise the reserved mask
        // bytes are left as they are.
        If whereToPutItVal = new If();
        block.add(whereToPutItVal);

        // Callers add further code to this returned block, so that code also runs only when
        // parentIsNotNull holds.
        Block ifnull = whereToPutItVal.addCondition(parentIsNotNull);

        // Remember where we are in case this is an inner tuple.
        VarDecl endMarker = prepareMarker(ifnull);
        // Rewind and put in the tuple getNullMask().
        restoreMarker(ifnull, nullMaskMarker);
        // The order matters: record the body end, rewind to the reserved mask slot, write the
        // masks, then return to the end. Skipping the final restore would leave the position
        // inside the header, and later writes would overwrite the body.
        setNullMasks(ifnull, schema, nullMasks);
        // Back to where we were, body end.
        restoreMarker(ifnull, endMarker);

        return ifnull;
    }

    /**
     * Generate code to write a tuple, along with schema description, into the contained
     * <code>ByteOrderedDataOutput</code>.
     * <p>
     * The first item written is the tuple ID, as an int.  This is referred to as the "header".
     * The next item is a null-mask fragment, indicating which fields are null.  nullMask is
     * big-endian, that is, the first bit corresponds to the first field of the tuple.
     * <p>
     * Then follows the content of the fields themselves.  Variable-width fields have an int-sized
     * length written before them, and are then padded so that they start
     * on a 4-byte word boundary in the output stream.  Then follows the "body."
     * <p>
     * When the mask is written into the output stream, the headers of the fields themselves are
     * formed by reference to the tuple we are about to write.  We also write the tuple ID
     * independently, to allow us to forward this data into subsequent operators' input queues.
     *
     * @param block Statements will be added to this block.
     * @param schema The schema of the tuple.  The schema name should always be supplied.
     * @param tupleid The tuple id of the tuple.
     * @param values An array of value expressions to serialize as the body of the tuple.
     *  All fields are treated as valid.
     */
    public void generateSerializeTuple(IStmtContainer block,
                                       Schema schema,
                                       Expr tupleid,
                                       CValue[] values) {
        // Values may be longer than the schema. Only the first getFieldCount() entries are
        // serialized.
        assert schema.getFieldCount() <= values.length:
            schema.toHumanString() + ":" + values.length;

        // First, put our tupleid in.  //FIXME: Is this needed here?
        block.add(writeInt(tupleid));

        // The marker is taken right after the tuple id, at the start of the space reserved for the
        // null mask below.
        VarDecl nullMaskMarker = prepareMarker(block);
        VarDecl[] nullMasks = generateNullMasks(block, schema);

        // Make room for the null mask and remember where we wrote it.
        block.add(advanceInternalPosition(CG.literal(schema.getNullMaskSize())));

        // Foreach field index...
        for(int i=0; i<schema.getFieldCount(); i++) {
            Schema.Field field = schema.getField(i);
            // A null init block and a null parentIsNotNull make every field be written as a
            // present value.
            values[i].getType().putDataToBuffer(block, null, schema,
                                                field, this, values[i], nullMasks, null);
        }

         // Remember where we are in case this is an inner tuple.
        VarDecl endMarker = prepareMarker(block);
        // Rewind and put in the tuple getNullMask().
        restoreMarker(block, nullMaskMarker);
        // The masks are only known after every field has been written. They are therefore written
        // into the reserved slot afterwards, and the position must then be restored to the body
        // end so the next write does not land in the header.
        setNullMasks(block, schema, nullMasks);
        // Back to where we were, body end.
        restoreMarker(block, endMarker);
    }

    /**
     * Writes a nested tuple into a nested schema.
     *
     * @param block 	the block to write code in
     * @param outter 	the outer <code>DataOutputGen</code>-instance
     * @param field		the <code>Field</code> that is to be writen into a block
     * @param nullMasks	an array of <code>VarDecl</code>s
     * @param tuple		the <code>CValue</code> that represents our nested schema
     */
    private void generateNestedTupleSerialization(IStmtContainer block,
    												final DataOutputGen outter,
                                                  	Schema.Field field,
                                                  	VarDecl[] nullMasks,
                                                  	CValue tuple) {
        // Builds a method named after the field that takes one ByteOrderedDataOutput. It fills the
        // method body with the nested tuple's serialization through the outer generator, then adds
        // a call to it in block.
        assert field.getDataType().equals(DataType.TUPLE): field;
        assert tuple.getType().getDataType().equals(DataType.TUPLE): tuple;

        // create our nested serialization
    	VarDecl arg0 = new VarDecl(ByteOrderedDataOutput.class);
        MethodDecl method = new MethodDecl(
        									"serialize_" + field.getName(),
        									Modifier.PRIVATE,
                									Type.VOID,
            										new VarDecl[] { arg0 }
        									);

        // tuple-schema, write nested tuple by calling the method
        Schema schema = field.getSchema();
        assert schema != null: field;
        tuple.getType().putDataToBuffer(method, null, schema,
                                        field, outter, tuple, nullMasks, null);
        MethodCall call = new MethodCall(method.getName(), method.getArgs());

        block.add(call);
    }

    /**
     * Allocates one byte per started group of 8 fields. Zero fields give no bytes, 8 fields give
     * 1, and 9 fields give 2. Each byte starts at 0, so a field nobody marks keeps a 0 bit.
     */
    private VarDecl[] generateNullMasks(IStmtContainer block, Schema schema) {
        ArrayList<VarDecl> ret = new ArrayList<VarDecl>();
        for (int left = schema.getFieldCount(); left>0; left = left - 8) {
            VarDecl nullMask = new VarDecl(Type.BYTE, null, CG.literal(0));
            block.add(nullMask);
            ret.add(nullMask);
        }
        return ret.toArray(new VarDecl[ret.size()]);
    }

    private void setNullMasks(IStmtContainer block,
                              Schema schema,
                              VarDecl[] nullMasks) {
        // Writes the mask bytes in field-group order at the current position. Callers first rewind
        // to the slot reserved for them.
        for (int i=0; i < nullMasks.length; i++) {
            block.add(writeByte(nullMasks[i].ref()));
        }
    }

    /**
     * Generate and prepare a marker of the current write position.  Adds the declaration
     * of the marker's <code>VarDecl</code> to the block.
     *
     * @param block The block to add the statement to.
     * @return An <code>int</code>-type <code>VarDecl</code> containing the current write position.
     */
    public VarDecl prepareMarker(IStmtContainer block) {
        // The marker is a final local holding the write position at the point where this statement
        // runs in the generated code.
        VarDecl mark = new VarDecl(int.class, null, getPosition());
        mark.setFinal();
        block.add(mark);
        return mark;
    }

    /**
     * Prepare and {@link #restoreMarker(IStmtContainer, VarDecl) fill} a marker of the current write position.
     *
     * @param declBlock A block to add declaration statements to.
     * @param defBlock A block to add definition statements to.
     * @return An <code>int</code>-type <code>VarDecl</code> containing the current write position.
     */
    public VarDecl prepareMarker(StmtSequence declBlock, IStmtContainer defBlock) {
        // The marker is declared with 0 in declBlock so it is in scope wherever declBlock is. The
        // real position is captured only where defBlock runs, so the variable cannot be final.
        VarDecl mark = new VarDecl(int.class, null, CG.literal(0));
        declBlock.add(mark);
        defBlock.add(mark.assign(getPosition()));
        return mark;
    }

    /**
     * Restore the stream's write position to that saved previously.
     *
     * @param block A block to add the statement to.
     * @param mark The <code>VarDecl</code> of the marker.
     */
    public void restoreMarker(IStmtContainer block, VarDecl mark) {
        // Moves the write position back to the marker. Nothing written after the marker is erased;
        // it is only overwritten by later writes.
        block.add(setPosition(mark.ref()));
    }

    /**
     * Generate code to advance the write position to the next word boundary.
     *
     * @return The statement.
     */
    public Stmt advanceToWordBoundary() {
        return out.call("advanceToWordBoundary");
    }

    /**
     * Generate code to advance the write position by the given distance.
     *
     * @param distance The distance to advance the stream.
     * @return The statement.
     */
    public Stmt advanceInternalPosition(Expr distance) {
        // Only moves the position and writes no bytes. The skipped range keeps whatever the buffer
        // held until it is back-patched.
        return setPosition(Op.ADD(getPosition(), distance));
    }

    /**
     * Get a reference to the wrapped <code>ByteOrderedDataOutput</code>.
     *
     * @return The wrapped stream.
     */
    public Expr getDataOutput() {
        return this.out;
    }

    /**
     * Get a bytes-array expression representing the internal byte stream behind this
     * instance.
     *
     * @return An expression returning a <code>byte[]</code>.
     */
    public Expr getBytes() {
        return out.call("getBuffer");
    }

    // Private methods....

    private Stmt setPosition(Expr position) {
        return out.call("setPosition", position);
    }

    private Expr getPosition() {
        return out.call("getPosition");
    }

    // Code to forward specific method calls....

    public Stmt writeByte(Expr b) {
        return out.call("writeByte", b);
    }

    public Stmt writeBytes(Expr s) {
        return out.call("write", s);
    }

    public Stmt writeDouble(Expr d) {
        return out.call("writeDouble", d);
    }

    public Stmt writeInt(Expr i) {
        return out.call("writeInt", i);
    }

    public Stmt writeLong(Expr l) {
        return out.call("writeLong", l);
    }

}
