/*
 * Gives each input port of an operator a public method on the module class, whose arguments come
 * from that port's stream schema. Each method is declared to throw EvalException. Depending on
 * compiler settings, the constructor may also log the method's name and add lock-check code to its
 * body. As a stream consumer, consumeStream sends incoming values into the method for the port's
 * index by adding a pass-through call to the current generation context.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.cmethoddecl.CMethodArguments;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.cmethoddecl.MethodFactory;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.InputPort;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OperatorGen implements IStreamConsumer {
    private static final Logger _LOGGER = LoggerFactory.getLogger(OperatorGen.class);
    private final AppGenerator appGenerator;
    /**
     * Indexed by input port number; entry j belongs to op.getInput(j), which is the index
     * consumeStream looks up.
     */
    final CMethodDecl[] methods;
    
    /**
     * Construct an object that manages the generation of inputPorts for the current operator.
     * @param appgen current app generator
     * @param op Operator
     * @param opgen Operator generator for given operator
     * @throws TypecheckException
     */
    OperatorGen(AppGenerator appgen, Operator op, OpGenerator opgen) throws TypecheckException {
    	this.appGenerator = appgen;
        int inputCount = op.getInputCount();
        methods = new CMethodDecl[inputCount];
        for (int j = 0; j < inputCount; j++) {
        	String methodName = AppGenUtil.getInputMethodName(op, j);
            methods[j] = MethodFactory.newDecl(methodName, Modifier.PUBLIC,
                                               op.getInput(j).getStream().getSchema(),
                                               this.appGenerator.getModuleClass());
            methods[j].addThrows(EvalException.class);
            printOperatorMethodName(op, methodName, j);
            if(this.appGenerator.isCheckLocksEnabled()) {
                // Inserted while the method is being declared, before any operator logic is
                // generated into the body, and labelled with the operator name.
                this.appGenerator.addLockCheck(methods[j].getBody(), "Operator " + op.getName());
            }
        }
    }

    private void printOperatorMethodName(Operator op, String methodName, int index) {
        // Logging happens only when the APPGEN property is on; otherwise the method returns
        // without any output.
        if (!CompilerProperties.getInstance().APPGEN.PRINT_METHOD_NAMES) {
            return;
        }
        _LOGGER.info("Operator {} in module {} port {} is method {}.{}",
                        op.getName(), appGenerator.getApp().getFilename(), index,
                        appGenerator.getModuleClass().getType(), methodName);
    }

    @Override
    public void consumeStream(InputPort port, GenerationContext genCtxt,
                              Expr module, CMethodArguments values) {
        // Picks the method by the port's index and adds a call to it on the module expression with
        // the supplied values.
        genCtxt.add(methods[port.getIndex()].callPassThrough(genCtxt, module, values));
    }
}
