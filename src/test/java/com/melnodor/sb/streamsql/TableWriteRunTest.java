package com.melnodor.sb.streamsql;

import static org.junit.Assert.assertEquals;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.AppRunner;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.ir.BoxIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.builder.EventFlowApplicationBuilder;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.NoMatchMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryOperation;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WhereMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteFailMode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.WriteType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs an application in a container: rows written into a table by one stream are read by a query
 * on another.
 */
public class TableWriteRunTest {

    @Test(timeout = 60000)
    public void rowWrittenByOneStreamIsReadByAnother() throws Exception {
        RuntimeEnv env = AppRunner.testEnv();
        env.getTypecheckEnv().setNowImpl(Now.IMPL_DEFAULT);
        EventFlowApplicationBuilder efb = EventFlowApplicationBuilder.makeWithModule("tw.WriteRead", b -> {
            b.addNamedSchema("Row", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            TableSchemaIr ts = b.addTableSchema("TS", t -> t.withSchema("Row").withPrimaryKey(IndexType.BTREE, "k"));
            DataConstructIr table = b.addQueryTable("T", ts);
            BoxIr put = b.addInputStream("Put", s -> s.addField("k", DataType.INT).addField("v", DataType.STRING));
            OperatorIr write = b.addQueryOperator("W", table, p -> p.withOperation(QueryOperation.WRITE)
                    .withWriteType(WriteType.INSERT).withWriteFailAction(WriteFailMode.UPDATE)
                    .withInsertTargetList(tl -> tl.withAll().fromInput())
                    .withUpdateTargetList(tl -> tl.withNone().fromInput().withInclude("v", "current.v + input.v"))
                    .withTargetList(tl -> tl.withNone().fromInput().withAll().fromNew()));
            b.chain(put, write, b.addOutputStream("Written"));
            BoxIr get = b.addInputStream("Get", s -> s.addField("a", DataType.INT));
            OperatorIr read = b.addQueryOperator("R", table, p -> p.withOperation(QueryOperation.READ)
                    .withWhere(WhereMode.PRIMARY_INDEX).withFieldSpec("k", "a").withFallbackMode(NoMatchMode.NULL)
                    .withTargetList(tl -> tl.withAll().fromInput().withAll().fromCurrent()));
            BoxIr out = b.addOutputStream("Out");
            b.chain(get, read, out);
        });
        AppRunner runner = new AppRunner(env, efb);
        try {
            List<Tuple> got = runner.collect("Out");
            runner.enqueue("Put", 1, "a");
            runner.enqueue("Put", 2, "b");
            runner.enqueue("Put", 1, "c"); // duplicate key: the update appends
            runner.enqueue("Get", 1);
            runner.enqueue("Get", 3);
            for (int i = 0; i < 100 && got.size() < 2; ++i) {
                Thread.sleep(50);
            }
            assertEquals(Arrays.asList(Arrays.<Object>asList(1, 1, "ac"), Arrays.<Object>asList(3, null, null)),
                    AppRunner.values(got));
        } finally {
            runner.stop();
        }
    }
}
