/*
 * Models a generated method or constructor, namely its name, modifiers, return type, parameters,
 * thrown types and a Block of statements, and emits it as a Janino method or constructor
 * declarator. A null return type or Type.NULL marks a constructor, which is never refactored and
 * must be added to a named class of the same name. The static override factories mirror a
 * reflected method as a public declaration with parameters p_0, p_1 and so on. The nested Builder
 * chooses between constructor, override and plain method lazily and caches the result. refactor
 * hands the parameters, thrown types and block to a RefactorContext before the block refactors
 * itself.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.RefactorException;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.IStatementContainerVisitor;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.BitOps;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodDecl implements IClassPart, IStmtContainer {
	private static final Logger _LOGGER = LoggerFactory.getLogger(MethodDecl.class);
	
	/**
	 * Never null after construction; a null varargs array becomes an empty one.
	 */
	private final VarDecl[] args;
	private final int modifiers;
	private final String name;
	private final Type retType;
	private final Block block;
	/**
	 * A set, so adding the same thrown type twice declares it once.
	 */
	private final Set<Type> exceptions = new HashSet<Type>(1);
	/**
	 * Can only be switched off after construction, through disableRefactoring.
	 */
	private boolean allowRefactoring;
	/**
	 * Captured when the declaration is created; comments are recorded only if this is a
	 * StackFrameLocations.
	 */
	private Location location = JaninoUtil.getLocation();

	public MethodDecl(String name, int modifiers, Class<?> ret) {
		this(name, modifiers, ret, true, new VarDecl[0]);
	}
	
	public MethodDecl(String name, int modifiers, Class<?> ret, boolean allowRefactoring) {
		this(name, modifiers, ret, allowRefactoring, new VarDecl[0]);
	}

	public MethodDecl(String name, int modifiers, Class<?> ret, VarDecl... args) {
		this(name, modifiers, ret, true, args);
	}
	
	public MethodDecl(String name, int modifiers, Class<?> ret, boolean allowRefactoring, VarDecl...args) {
		this(name, modifiers, ret == null ? null : Type.forClass(ret), allowRefactoring, args);
	}
	
	public MethodDecl(String name, int modifiers, Type ret, VarDecl... args) {
		this(name, modifiers, ret, true, args);
	}

	public MethodDecl(String name, int modifiers, Type ret, boolean allowRefactoring, VarDecl...args) {
		this.name = name;
		this.modifiers = modifiers;
		this.retType = ret;
		this.args = args == null ? new VarDecl[0] : args;
		// The block receives the method name and return type, so it holds the same return type as
		// the method.
		this.block = new Block(name, retType);
		this.allowRefactoring = allowRefactoring;
		// Runs over this.args, so a null args array skips the loop; each element must be non-null
		// when assertions are on.
		for (int i = 0; i < this.args.length; i++) {
			assert args[i] != null : "got null value for method params at index " + i;
		}
		// Records an empty line and the refactoring flag on the location; addComment drops both
		// unless the location collects comments.
		addComment("");
		addComment("Allow refactoring:  " + this.allowRefactoring);
	}

	public static MethodDecl override(Class<?> clazz, String method) {
		return override(clazz, method, true, 0);
	}
	
	public static MethodDecl override(Class<?> clazz, String method, boolean allowRefactoring) {
		return override(clazz, method, allowRefactoring, 0);
	}
	
	/**
	 * Looks the name up across the class, its superclasses and its direct interfaces, and expects
	 * exactly one match, so an overloaded name fails the assertion.
	 */
	private static MethodDecl override(Class<?> clazz, String method, boolean allowRefactoring, int mods) {
		List<Method> methodList = MethodMapCache.getMethodList(clazz, method);
		assert methodList.size() == 1 : "Attempting to override " + clazz.getName() + "#" + method
				+ " but method list size is: " + methodList.size();
		return override(methodList.get(0), allowRefactoring, mods);
	}

	public static MethodDecl override(Class<?> clazz, String method, Class<?>...args) {
		try {
			// getDeclaredMethod finds only methods declared on clazz itself, matched by exact
			// parameter types; a lookup failure is rethrown unchecked.
			Method over = clazz.getDeclaredMethod(method, args);
			return override(over, true, 0);
		} catch (SecurityException | NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parameters are named by position (p_0, p_1, ...) and the modifiers are PUBLIC ORed with mod,
	 * e.g. mod STATIC gives public static; the reflected method's thrown types are copied.
	 */
	private static MethodDecl override(Method m, boolean allowRefactoring, int mod) {
		Class<?>[] args = m.getParameterTypes();
		VarDecl[] decls = new VarDecl[args.length];
		for (int i = 0; i < args.length; i++) {
			String name = "p_" + i;
			decls[i] = new VarDecl(args[i], name);
		}
		MethodDecl decl = new MethodDecl(m.getName(),
										 Modifier.PUBLIC | mod,
										 m.getReturnType(),
										 allowRefactoring,
										 decls);
		for (Class<?> ex : m.getExceptionTypes()) {
			decl.addThrows(ex);
		}
		return decl;
	}
	
	public Block getBlock() {
		return block;
	}

	public VarDecl getArg(int i) {
		return args[i];
	}
	
	public boolean allowRefactoring() {
		return allowRefactoring;
	}
	
	public void disableRefactoring() {
		allowRefactoring = false;
	}

	@Override
	public void doRefactorStatement(RefactorContext context, Type type,
			Expr ins, boolean isStatic) {
		// Skips a block that is already refactored, so the block is refactored at most once
		// through this path.
		if (!block.isRefactored()) {
			block.doRefactorStatement(context, type, ins, isStatic);
		}
	}

	/**
	 * Callback method used by splitting logic in case it needs to split out some multiple statement logic from the method
	 * @param ctxt
	 */
	public void refactorWithPreparedContext(RefactorContext ctxt) {
		// Unlike refactor, this does not push the method's parameters or thrown types and passes a
		// null name to setTop.
		RefactorContext subMethodContext = ctxt.setTop(null, block);
		subMethodContext.initializeRefactoringMarkers(this);
		block.refactor(subMethodContext);
	}

	public void refactor(RefactorContext ctxt) {
		assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;
		// Disabled methods and constructors return quietly with only a debug log.
		if (!canRefactor()) {
			_LOGGER.debug("Refactoring not supported for method " + getMethodDetails());
			return;
		}
		try {
			_LOGGER.debug("Refactoring method " + getMethodDetails());
			// The context receives this method's parameters, thrown types and name before the
			// block is refactored; a RefactorException is rethrown with the method signature
			// added.
			RefactorContext methodRefactoringContext = ctxt.push(args, exceptions, name).setTop(name, block);
			methodRefactoringContext.initializeRefactoringMarkers(this);
			block.refactor(methodRefactoringContext);
		} catch (RefactorException e) {
			throw new RefactorException("Error refactoring method " + getMethodDetails(), e);
		}
	}
	
	private boolean canRefactor() {
		if (!allowRefactoring) {
			return false;
		}
		// constructors (no return type) are not refactored
		return retType == null || retType == Type.NULL ? false : true;
	}

	public MethodDecl addThrows(Class<?> clazz) {
		return addThrows(Type.forClass(clazz));
	}
	
	public MethodDecl addThrows(Collection<? extends Type> throwables) {
		// Duplicates already present in the set are ignored.
		exceptions.addAll(throwables);
		return this;
	}

	public Set<Type> getThrows() {
		// Returns the live set, so adding to it changes the emitted throws clause.
		return exceptions;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Joins visibility, static and final in fixed order, then return type, name and argument list,
	 * e.g. PUBLIC|STATIC for method run gives "public static <type> run [<args>]"; a constructor
	 * starts its type part empty.
	 */
	public String getMethodDetails() {
		StringBuilder builder = new StringBuilder();
		if (BitOps.isSet(modifiers, Modifier.PUBLIC)) {
			builder.append("public ");
		}
		if (BitOps.isSet(modifiers, Modifier.PRIVATE)) {
			builder.append("private ");
		}
		if (BitOps.isSet(modifiers, Modifier.PROTECTED)) {
			builder.append("protected ");
		}
		if (BitOps.isSet(modifiers, Modifier.STATIC)) {
			builder.append("static ");
		}
		if (BitOps.isSet(modifiers, Modifier.FINAL)) {
			builder.append("final ");
		}
		builder.append(retType == null ? "" : retType);
		builder.append(" ");
		builder.append(name);
		builder.append(" ");
		builder.append(Arrays.toString(args));
		return builder.toString();
	}
	
	private MethodDecl addThrows(Type type) {
		exceptions.add(type);
		return this;
	}
	
	public MethodCall call(Expr obj) {
		// Builds only a call expression by name; nothing checks the arguments against the declared
		// parameters.
		return new MethodCall(obj, name);
	}

	public MethodCall call(Expr obj, Expr... exprs) {
		return new MethodCall(obj, name, exprs);
	}
	
	public void callSuper(Expr... exprs) {
		// Appends a super call with this method's name to the end of the block.
		block.add(new MethodCall.SuperMethodCall(name, exprs));
	}
	
	@Override
	public void addComment(String comment) {
		// Does nothing when the location does not collect comments.
		if (location instanceof JaninoUtil.StackFrameLocations) {
			JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations) location;
			loc.addComment(comment);
		}
	}
	
	@Override
	public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
		int adjustedModifiers = modifiers;
		// Methods placed in an interface declaration are made abstract, so no body is emitted.
		if (Modifier.isInterface(decl.getModifierFlags())) {
			adjustedModifiers |= Modifier.ABSTRACT;
		}

		// An abstract method must have an empty block, otherwise the assertion fails.
		if(Modifier.isAbstract(adjustedModifiers)) {
			assert block.isEmpty():
				MessageFormat.format("abstract method {0}.{1} has a non-empty block", decl, name);
		}

		List<Java.BlockStatement> body = new ArrayList<>();
		Java.ConstructorInvocation ci = null;
		// Splits out a CallConstructor, which must come first and appear at most once, from the
		// body; statements that convert to null are dropped.
		for(Stmt s: block.getStatements()) {
			if (s instanceof CallConstructor) {
				assert ci == null && body.isEmpty();
				ci = ((CallConstructor) s).createBlockStatement(opCtxt);
			} else {
				Java.BlockStatement bs = s.createBlockStatement(opCtxt);
				if (bs != null){
					body.add(bs);
				}
			}
		}
		
		// Varargs is read from the adjusted modifier bits, not from the parameter types.
		boolean isVarargs = JaninoUtil.isVarargs(adjustedModifiers);
		// Method path: a constructor call is not allowed here, and abstract methods get a null
		// body instead of an empty one.
		if (retType != null && retType != Type.NULL) {
			assert ci == null;
			Java.MethodDeclarator method = new Java.MethodDeclarator(location, CGUtil.buildComment(location),
					JaninoUtil.convertModifiersAndAnotations(adjustedModifiers), null, JaninoUtil.convertType(retType, opCtxt), name,
					JaninoUtil.convertToFormalParameters(location, args, opCtxt, isVarargs), JaninoUtil.convertTypes(exceptions, opCtxt),
					Modifier.isAbstract(adjustedModifiers) ? null : body);
			decl.addDeclaredMethod(method);
		} else {
			// Constructor path: decl must be a named class whose name equals this method's name,
			// and the constructor call becomes its explicit invocation.
			assert decl instanceof Java.NamedClassDeclaration;
			Java.NamedClassDeclaration classDecl = (Java.NamedClassDeclaration) decl;
			assert classDecl.getName().equals(name);
			Java.ConstructorDeclarator cons = new Java.ConstructorDeclarator(location, CGUtil.buildComment(location),
					JaninoUtil.convertModifiersAndAnotations(adjustedModifiers),
					JaninoUtil.convertToFormalParameters(location, args, opCtxt, isVarargs), JaninoUtil.convertTypes(exceptions, opCtxt), ci, body);
			classDecl.addConstructor(cons);
		}
	}
	
	@Override
	public <T extends Stmt> T add(T stmt) {
		return block.add(stmt);
	}

	@Override
	public void accept(IStatementContainerVisitor v) {
		// Visits the unexpanded statements, unlike getStatements, which returns the block's
		// expanded list.
		for (Stmt st : block.getUnExpandedStatements()) {
			v.visit(st);
		}
	}
	
	@Override
	public List<Stmt> getStatements() {
		return block.getStatements();
	}
	
	@Override
	public void insertFirst(Stmt stmt) {
		block.insertFirst(stmt);
	}
	
	@Override
	public boolean isEmpty() {
		return block.isEmpty();
	}
	
	public VarDecl[] getArgs() {
		return args;
	}
	
	public int getModifiers() {
		return modifiers;
	}
	
	public String getName() {
		return name;
	}
	
	public Type getRetType() {
		return retType;
	}

	/**
	 * Collects name, modifiers, arguments, return type and thrown types, then creates the
	 * MethodDecl once and caches it. Unless withReturnType or withArgs is called, a named builder
	 * overrides the superclass method of that name. Settings changed after the method exists have
	 * no effect on it.
	 */
	public static class Builder implements IBuilder<MethodDecl> {
		private final String name;
		/**
		 * Accepts only the bits in Modifier.methodModifiers(); others throw when added.
		 */
		private final ModifierBuilder modifierBuilder = new ModifierBuilder(Modifier.methodModifiers());
		private final ClassDecl classDecl;
		private final boolean constructor;
		private final List<Class<? extends Exception>> thrownExceptions = new ArrayList<>();
		private VarDecl[] arguments = VarDecl.NO_ARGS;
		private Type returnType = Type.VOID;
		private boolean allowRefactoring = true;
		/**
		 * Stays true until a return type or arguments are given, which means a custom signature.
		 */
		private boolean override = true;
		private MethodDecl method;

		Builder(String name, ClassDecl classDecl) {
			this(name, classDecl, false);
		}

		/**
		 * Constructor builder: the name stays null and the declaration is a CtorMethodDecl for the
		 * class.
		 */
		public Builder(ClassDecl classDecl) {
			this(null, classDecl, true);
		}

		private Builder(String name, ClassDecl classDecl, boolean constructor) {
			this.name = name;
			this.classDecl = classDecl;
			this.constructor = constructor;
		}

		private Builder noOverride() {
			this.override = false;
			return this;
		}

		public Builder withReturnType(Type returnType) {
			this.returnType = returnType;
			noOverride();
			return this;
		}

		public Builder withArgs(VarDecl... args) {
			this.arguments = args;
			noOverride();
			return this;
		}
		
		public Builder withArgs(List<VarDecl> args) {
			// Delegates to the array form, so it also turns off overriding.
			return withArgs(args.toArray(VarDecl.NO_ARGS));
		}
		
		public Builder withThrows(Class<? extends Exception> thrownException) {
			this.thrownExceptions.add(thrownException);
			return this;
		}

		public Builder noRefactoring() {
			// Asserts the method does not exist yet, since the flag is read only when the
			// declaration is created.
			checkMethodNotCreated();
			this.allowRefactoring = false;
			return this;
		}

		public Builder withModifiers(Consumer<ModifierBuilder> modifierBuilderConsumer) {
			modifierBuilderConsumer.accept(this.modifierBuilder);
			return this;
		}

		public String getName() {
			return name;
		}

		ModifierBuilder getModifierBuilder() {
			return modifierBuilder;
		}
		
		public boolean allowRefactoring() {
			return this.allowRefactoring;
		}
		
		private void checkMethodNotCreated() {
			assert method == null : "Cannot call this builder method when the MethodDecl oject is allocated";
		}

		/**
		 * Builds at most once: a constructor first, else an override of the superclass method by
		 * name with the builder's modifiers ORed with PUBLIC, else a plain method using return
		 * type and arguments.
		 */
		private MethodDecl doGetMethod() {
			if (this.method != null) {
				return this.method;
			}
			if (this.constructor) {
				this.method = new CtorMethodDecl(this.classDecl, this.modifierBuilder.getModifier(), this.arguments);
			} else if (override) {
				// Override mode needs a superclass that toClassNoLoad can resolve; the return type
				// and arguments set here are ignored.
				Optional<Class<?>> clsOpt = this.classDecl.getSuperclass().toClassNoLoad();
				assert clsOpt.isPresent() : this.classDecl.getName();
				this.method = override(clsOpt.get(), this.name, this.allowRefactoring, this.modifierBuilder.getModifier());
			} else {
				this.method = new MethodDecl(this.name, this.modifierBuilder.getModifier(), this.returnType, this.allowRefactoring, this.arguments);
			}
			// Runs only on first creation; the builder's thrown classes join any copied from the
			// overridden method.
			this.method.addThrows(thrownExceptions.stream().map(Type::forClass).collect(Collectors.toList()));
			return this.method;
		}

		public Builder implementGetterOf(Expr expr) {
			// Makes the body a single return of expr, which creates the method, so the signature
			// must be set first.
			return withBody(b -> b.add(new Return(expr)));
		}
		
		public Builder withBody(Consumer<Block> blockConsumer) {
			// Forces creation of the method, so modifiers, arguments and return type must be set
			// before the first withBody call.
			blockConsumer.accept(doGetMethod().getBlock());
			return this;
		}
		
		public Builder withBody(BiConsumer<MethodDecl, Block> blockConsumer) {
			MethodDecl methodDecl = doGetMethod();
			blockConsumer.accept(methodDecl, methodDecl.getBlock());
			return this;
		}

		@Override
		public MethodDecl build() {
			return doGetMethod();
		}
	}
}
