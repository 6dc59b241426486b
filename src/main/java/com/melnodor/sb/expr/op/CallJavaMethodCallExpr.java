package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Try;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

/**
 * An aggregate expression node representing a call to a static method on an external java class.
 * 
 */
public class CallJavaMethodCallExpr extends InstanceNamedCFunction {
    private final Class callee;
    
    private final CallJavaUtil.JavaMethodDescriptor method;
    
    private final String methodName;

    /**
     * Construct and type-check a method call.
     * 
     * @param callee          the class containing the called method
     * @param method          the name of the method that is called
     * @param children        the expressions that yield values for the arguments
     * @throws ExprException  
     *             if class or method is not visible to java library
     *             if type checking fails
     */
    public CallJavaMethodCallExpr(Location loc, Class callee, String method,
    		AggregateExpr [] children) throws ExprException {
        // The method is resolved here against the children, before the delegated constructor
        // applies the package check.
        this(loc, callee, method, children, CallJavaUtil.resolveMethod(loc, callee, method, children));
    }
    
    /**
     * Construct and type-check a method call with a pre-resolved method descriptor.
     * 
     * @param callee          the class containing the called method
     * @param method          the name of the method that is called
     * @param children        the expressions that yield values for the arguments
     * @param m 			  a descriptor of the method to call, previously returned by 
     * 						  CallJavaUtil.resolveMethod
     * @throws ExprException  
     *             if class or method is not visible to java library
     *             if type checking fails
     */
    public CallJavaMethodCallExpr(Location loc, Class callee, String method,
    		AggregateExpr [] children, CallJavaUtil.JavaMethodDescriptor m) throws ExprException {
        super(method, loc, m.getReturnCType(), children);
        
        // Check to make sure that we are not calling a method in this package
        CallJavaUtil.checkForPackage(loc, callee);
        
        this.callee = callee;
        
        this.methodName = method;
        
        this.method = m;
    }

    /**
     * Construct an ExprNode representing a call to a method. Only static methods are accepted.
     *
     * @param callee          the class containing the called method
     * @param methodName      the name of the method that is called
     * @param children        the expressions that yield values for the arguments
     * @return the method call expression
     * @throws ExprException  if the method can't be resolved or is not static
     */
    public static CallJavaMethodCallExpr makeMethodCallOp(Location loc, 
                                                            Class callee, 
                                                            String methodName,
                                                             AggregateExpr[] children) 
                                                            throws ExprException {
        CallJavaUtil.JavaMethodDescriptor mm = CallJavaUtil.resolveMethod(loc, callee, methodName, children);
        Method method = mm.getMethod();
        // Only static methods are accepted because the generated call is always a StaticMethodCall
        // on callee.
        if(Modifier.isStatic(method.getModifiers())) {
            return new CallJavaMethodCallExpr(loc, callee, methodName, children, mm);
        }
        else {
            //we only allow static methods.
            throw new ExprException(loc, Msg.format(
            		"Java method {0}({1}) is not static", methodName,
            		Arrays.asList(method.getParameterTypes())));
        }
    }

    @Override
    protected String getStringRepImpl() {
        StringBuilder ret;
        ret = new StringBuilder("calljava('" + callee.getName() + "', '" + getFunctionName() + "'");
        
        AggregateExpr[] args = getChildrenArray();
        for(int i = 0; i < args.length; i++) {
            ret.append(", " + args[i].getStringRep());
        }
        ret.append(")");
        return ret.toString();
    }
    
    private Expr convertArg(Expr original, CValue exprValue, Class<?> paramClass) {
        // Conversion applies only when the value's class cannot be assigned to the parameter. List
        // values that are not assignable are returned unchanged, as is any assignable value.
        if(!paramClass.isAssignableFrom(exprValue.getType().getValueClass())) {
            // Convert to a Java byte array
            if(paramClass == byte[].class) {
                // A byte[] parameter gets its value through EvalUtil.stringToBytes.
                return new StaticMethodCall(EvalUtil.class, "stringToBytes", original);
            }
            
            else if (paramClass == Timestamp.class ||
                     paramClass == ByteArrayView.class ||
                     paramClass == Object.class) {
                // These classes need only a cast; null stays a typed null rather than failing the
                // cast.
                return new Op.Ternary(exprValue.nullExpr(),
                        CG.Null.cast(paramClass),
                        original.cast(paramClass));
            }
            else if (!exprValue.getType().isList()) {
                // Return null if arg is null
                New newExpr = new New(paramClass, original);
                // Other classes are built by passing the value to their constructor, guarded so a
                // null argument passes null instead of constructing.
                return new Op.Ternary(exprValue.nullExpr(),
                        CG.Null.cast(paramClass),
                        newExpr);
            } 
        } 
        return original;
    }
    
    /**
     * Convert argument i to the given parameter type, storing it in ret[i].
     * @param exprs
     * @param ret
     * @param i
     * @param lastParamType
     * @param block
     * @return false iff arrays are incompatible or the conversion fails
     */
    private boolean toExternalExprHelper(CValue[] exprs, Expr[] ret, int i, Class<?> lastParamType, GenerationContext block) {
        try {
            // A list argument is accepted as the whole vararg array only when it maps to a plain,
            // compatible Java array type.
            if (exprs[i].getType().isList()){
                if (!CListType.plainAndCompatibleArrays(
                        lastParamType, (CListType)exprs[i].getType()))
                        {
                    return false;
                }
            }
            ret[i] = exprs[i].toExternalExpression(block, lastParamType);                
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    @Override
    protected CValue calculateImpl(GenerationContext block) {
        // Create the return value expression
        CVarDecl ret = new CVarDecl(getLocation(), getType()).add(block);

        // Generate code to evaluate children
        int childCount = getChildCount();
        CValue[] exprs = new CValue[childCount];
        Expr[] values = new Expr[childCount];
        Type[] methodTypes = method.getMethod().getGenericParameterTypes();
        Class<?>[] methodArgs = method.getMethod().getParameterTypes();
        boolean isVararg = method.getMethod().isVarArgs();
        // For varargs only the fixed parameters are converted here; the last parameter is handled
        // below. For f(int a, String... rest) methodArgs.length is 2, so adjustedCount is 1,
        // whatever the child count.
        int adjustedCount = isVararg ? methodArgs.length - 1 : childCount;
        Expr anyNullExpr = null;
        int i = 0;
        for (i = 0; i < adjustedCount; i++) {
            exprs[i] = getChild(i).calculate(block);
            // Generic parameters such as List<String> convert with their full parameterized type,
            // so element types are known; other parameters use the raw class.
            if(methodTypes[i] instanceof ParameterizedType) {
                values[i] = exprs[i].toExternalExpression(block, (ParameterizedType) methodTypes[i]);
            }
            else {
                values[i] = exprs[i].toExternalExpression(block, methodArgs[i]);
            }
            // A primitive parameter cannot receive null, so its null check is ORed into
            // anyNullExpr. The method is then skipped and the result set to null.
            if (methodArgs[i].isPrimitive()) {
                if (anyNullExpr == null) {
                    anyNullExpr = exprs[i].nullExpr();
                } else {
                    anyNullExpr = Op.OR(anyNullExpr, exprs[i].nullExpr());
                }
            } else {
                // If parameter type is primitive wrapper, we'll need to
                // convert to that type here
                if (!methodArgs[i].isPrimitive()) {
                    // Reference parameters take null directly, but the value may still need
                    // wrapping to the exact parameter class.
                    values[i] = convertArg(values[i], exprs[i], methodArgs[i]);
                }
            }
        }
        
        if (isVararg) {
            // With f(int, String...), two children leave i at 1 == childCount - 1, giving this
            // single-argument branch. Three children, or only one, go to the else branch; one
            // child means an empty implicit array.
            if (i == childCount - 1) {
                // A single argument for the vararg parameter, possibly an array
                exprs[i] = getChild(i).calculate(block);
                Class<?> lastParamType = methodArgs[i];
                if (!toExternalExprHelper(exprs, values, i, lastParamType, block)) {
                    // If 
                    // a) an array literal CValue does not have a plain array type to convert to java, or
                    // b) the types do not match in a strict way that the compiler doesn't check
                    //    (e.g. the byte array to string array mapping),
                    // then convert to the component type and let the compiler complain about mismatch.
                    lastParamType = lastParamType.getComponentType(); // Array1 -> Array2
                    values[i] = exprs[i].toExternalExpression(block, lastParamType);
                }
                // This tests the argument's own external type, because lastParamType may be either
                // the array or its component type here.
                if (exprs[i].getType().getExternalExpressionType().isPrimitive()) {
                    // primitive values can't carry null
                    if (anyNullExpr == null) {
                        anyNullExpr = exprs[i].nullExpr();
                    } else {
                        anyNullExpr = Op.OR(anyNullExpr, exprs[i].nullExpr());
                    }
                } else {
                    values[i] = convertArg(values[i], exprs[i], lastParamType);
                }
            } else {
                // zero or several arguments for the vararg parameter
                Class lastParamType = methodArgs[i].getComponentType();
                // With a primitive component type every supplied element adds a null check, since
                // the implicit array cannot hold null.
                boolean isPrimitive = lastParamType.isPrimitive();
                // create implicit vararg array for the supplied args
                for ( ; i < childCount; i++) {
                    exprs[i] = getChild(i).calculate(block);
                    values[i] = exprs[i].toExternalExpression(block, lastParamType);
                    if (isPrimitive) {
                        if (anyNullExpr == null) {
                            anyNullExpr = exprs[i].nullExpr();
                        } else {
                            anyNullExpr = Op.OR(anyNullExpr, exprs[i].nullExpr());
                        }
                    } else {
                        values[i] = convertArg(values[i], exprs[i], lastParamType);
                    }
                }
            }
        }
        
        // Report a warning and yield null if a primitive argument is null
        GenerationContext mainBlock = block;
        // When any primitive argument is null, a warning is reported and the result is null. All
        // later code goes into the else block, so the method is never invoked.
        if (anyNullExpr != null) {
            If ifstmt = new If();
            block.add(ifstmt);

            IStmtContainer nullBlock = ifstmt.addCondition(anyNullExpr);
            ret.setNull(nullBlock);

            nullBlock.add(block.getRuntimeEnv().call("reportWarning",
                    new New(EvalException.class, CG.literal(
                            "in " + getLocation().toHumanReadableString()
                            + ", at expression \""
                            + getStringRep() + "\", nulls are passed as arguments to function "
                            + methodName + " which expects primitive types."
                            + " The result of this function call will be null"))));

            mainBlock = block.push(ifstmt.getElseBlock());
        }
        
        Class retType = method.getMethod().getReturnType();

        Expr methodCall = new StaticMethodCall(callee, methodName, values);
        
        Try wrappingTry = new Try();
        // Anything the called method throws, including errors, surfaces as an EvalException.
        wrappingTry.promoteException(Throwable.class, EvalException.class);
        // A return class with a direct CType mapping is assigned as is. Timestamp is excluded so
        // it takes the branch below, with its null check and unwrapping.
        if(CType.forClass(retType) != null && !Timestamp.class.equals(retType)) {
            // Return type is wrapped, so we can just assign directly into the return value
            VarDecl methodValue = new VarDecl(getType().getExternalExpressionType(), "methodReturnValue", methodCall);
            wrappingTry.getBlock().add(methodValue);

            mainBlock.add(wrappingTry);
            // The assignment is generated inside the try block so the variable declared there
            // stays in scope.
            mainBlock = mainBlock.push(wrappingTry.getBlock());
            ret.assignFrom(mainBlock, getType(), methodValue);
        } else {
            // Java returns a raw Java object (or Timestamp), which we probably need
            // to unpack into one of our CTypes
            VarDecl methodValue = new VarDecl(retType, null, methodCall);
            wrappingTry.getBlock().add(methodValue);
            
            // Do the try-catch
            mainBlock.add(wrappingTry);
            mainBlock = mainBlock.push(wrappingTry.getBlock());
            
            // If we got back null from the function, trigger the null handling code in the CValue
            
            If retNull = new If();
            mainBlock.add(retNull);
            
            // A null return from the Java method yields a null result instead of being unwrapped.
            IStmtContainer retNullBlock = retNull.addCondition(
                new Op.Equal(methodValue.ref(), CG.Null));
            ret.setNull(retNullBlock);
            
            mainBlock = mainBlock.push(retNull.getElseBlock());
            
            // Unwrap the result in the correct way.
            Expr valueExpr = CallJavaUtil.makeArgUnwrapper(methodValue, retType);
            
            // Assign the unwrapped result in
            ret.assignFrom(mainBlock, getType(), valueExpr);
        }

        return ret;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // The already resolved descriptor is reused, so the method is not resolved again against
        // the new children; the package check still runs in the constructor.
        return new CallJavaMethodCallExpr(getLocation(),
                callee,
                methodName,
                children.toArray(new AggregateExpr[children.size()]),
                method);
    }
}
