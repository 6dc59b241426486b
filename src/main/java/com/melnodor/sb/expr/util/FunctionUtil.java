package com.melnodor.sb.expr.util;

import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.Function;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.Set;

/**
 * Extra helpers for the generated Function implementation class.
 */
public class FunctionUtil {

    /**
     * Type-aware implementation of <code>compareTo</code>.
     * <code>Function</code> implements <code>Comparable</code>, so get using them as
     * <code>Comparable&lt;Function&gt;</code> will cause ClassCastExceptions.
     * This function allows comparison of these objects without casting.
     *
     * @param lhs The left operand.
     * @param rhs The object to compare to.
     * @return As <code>Comparable.compareTo</code>.
     * @see Comparable
     */
    public static int compareTo(FunctionBase lhs, FunctionBase rhs) {
        // Identity is checked first, so two nulls compare as 0.
        if (lhs == rhs) {
            return 0;
        } else if (lhs == null) {
            // Null sorts before any non-null function.
            return -1;
        } else if (rhs == null) {
            return 1;
        } else {
            return lhs.compareTo(rhs);
        }
    }

    /**
     * Type-aware implementation of <code>hashCode</code>.  If the <code>FunctionBase</code>
     * is <code>null</code>, return a negative number
     *
     * @param a The Function to hashcode.  May be null.
     * @return The hashcode of a, -559038737 if a is null.
     */
    public static int hashCode(FunctionBase a) {
        if (a == null) {
            // 0xDEADBEEF as an int is -559038737, the negative value promised for null.
            return 0xDEADBEEF;
        } else {
            return a.hashCode();
        }
    }

    public static FunctionBase compile(Function fun, 
    								   ClassLoader loader, 
    								   CaptureManager captureManager, 
    								   RuntimeEnv runtimeEnv,
    								   Set<FunctionGen.CompileOptions> options) throws ExprException {

        // An already compiled function returns its stored FunctionBase and is never recompiled.
        if (fun instanceof CompiledFunctionImpl) return ((CompiledFunctionImpl)fun).getFunctionBase();
        // The full string form takes precedence over the body when both are present, and isWhole
        // tells the compiler which of the two it receives.
        boolean isWhole = fun.getStringRep() != null;
        if (fun.getBody() == null && !isWhole) {
            throw new ExprException(Location.NOWHERE, "Missing function definition");
        }
        String stringRepOrBody = isWhole ? fun.getStringRep() : fun.getBody();
        
        // Create a function definition from the parameters provided.
        // assume our function is userfunction
        assert (fun instanceof AbstractFunction): fun;
        // With assertions disabled, a function that is not an AbstractFunction fails here with
        // ClassCastException.
        AbstractFunction userFun = (AbstractFunction) fun;
        
        // Get a compiled form of the function.
        try {
            FunctionBase ret = null;
            // A coerced function is compiled against its inner type. It is then wrapped with input
            // and output transformers parsed from the JSON coercion descriptions.
            if(userFun.isCoerced()) {
	        	// We create a coerced function.
	        	// setting up the inner function type
	        	FunctionBase inner = FunctionGen.compile(
	        				userFun.getName(),
	        				stringRepOrBody,
	        				userFun.getInnerType().getArgumentSchema(),
	        				userFun.getInnerType().getReturnType(),
	        				userFun.getEnvironmentBindings(),
	        				loader,
	        				captureManager,
	        				runtimeEnv,
	        				options,
	        				isWhole);
	        	
	        	FieldTransformer in = DataClassFactories.fieldTransformerFromJSON(
	        									userFun.getInputCoercion());
	        	FieldTransformer out = DataClassFactories.fieldTransformerFromJSON(
	        									userFun.getOutputCoercion());
	        	ret = inner.coerce(in, out, null, userFun.getInnerType());
            } else {
            	// Otherwise, we just compile the function
            	ret = FunctionGen.compile(userFun.getName(), 
            							  stringRepOrBody,
                                          userFun.getArgumentSchema(), 
                                          userFun.getReturnType(), 
                                          userFun.getEnvironmentBindings(),
                                          loader, 
                                          captureManager,
            							  runtimeEnv,
            							  options,
                                          isWhole);
            }
            return ret;
        } catch (StreamBaseException e) {
            // Compile failures surface as ExprException and keep the original location.
            throw new ExprException(e.getLocation(), e);
        }
    }
}
