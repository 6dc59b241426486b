/*
 * Collects the parts of a generated Java class (fields, methods, constructors, initializers and
 * inner classes) as an ordered list and turns them into a Janino type declaration. The subclass
 * builds the empty declaration, and then each part adds itself in list order. Slots 0 and 1 of the
 * list are reserved by placeholders at construction. After refactor has split any method or inner
 * class, it fills slot 0 with a public field pointing at this instance and slot 1 with one
 * pointing at the outer instance, or at this for a top class. The builder helpers configure a
 * builder through a callback, build the part and pass it through add, which enforces the
 * interface-constant rule and records the constructor. The string-keyed property map also serves
 * as a registry of methods by name.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAnnotateable;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.CallConstructor;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.CompilerProperties;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.commons.compiler.Location;
import org.codehaus.janino.Java;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ClassDecl implements IAnnotateable{
    public static final int NOMINAL_MAX_CLASS_NESTING = 4;

    private static final Logger _LOGGER = LoggerFactory.getLogger(ClassDecl.class);
    private static final String _METHOD_PROPERTY_PREFIX = "_method";
    /**
     * No-op part whose addToDeclaration emits nothing, so a reserved slot that refactor never
     * fills leaves no trace in the generated class. One shared instance fills both reserved slots.
     */
    private static IClassPart PLACEHOLDER = (decl,opCtxt)->{};
    private final Type superclass;
    private final Type type;
    /**
     * Captured when the declaration is constructed; addComment only has an effect when this turns
     * out to be a StackFrameLocations.
     */
    private final Location location = JaninoUtil.getLocation();
    private final int modifiers;
    private final Set<Type> interfaces = new HashSet<Type>(2);
    private final int nestingDepth;
    /**
     * contains a list of all the elements of this class
     */
    private final List<IClassPart> elements = new ArrayList<IClassPart>(6);
    /**
     * Mirrors elements so that the duplicate assertion in add is a hash lookup. Once refactor
     * clears it, the assertion scans elements until the next add makes the set non-empty again,
     * holding only the parts added since.
     */
    private final Set<IClassPart> elementSet = new HashSet<IClassPart>(6);
    /**
     * properties can be arbitrarily set and retrieved from this class
     */
    private final Map<String,Object> properties = new HashMap<String,Object>(2);
    private final boolean isStatic;
    /**
     * the annotations of this class
     */
    private final List<Type> annos = new LinkedList<Type>();
    /*
     * keep a reference to the constructor to make it easier to find it for optimizations
     */
    private CtorMethodDecl ctorMethodDecl;
    private String description = null;

    public ClassDecl( Type type, int modifiers )
    {
        this( type, modifiers, null/*Object*/, 0 );
    }

    public ClassDecl( Type type, int modifiers, Type superclass, int nestingDepth )
    {
        this.type = type;
        this.modifiers = modifiers;
        this.isStatic = Modifier.isStatic( modifiers );
        // A null superclass stands for Object, which is what the two-argument constructor relies
        // on.
        this.superclass = (superclass != null ? superclass : Type.OBJECT);
        this.nestingDepth = nestingDepth;

        // Reserves indexes 0 and 1 so refactor can replace them with elements.set without shifting
        // the other parts. The set gets one entry because both slots hold the same instance.
        elements.add(PLACEHOLDER);
        elements.add(PLACEHOLDER);
        elementSet.add(PLACEHOLDER);

        addComments();
    }

    private void addComments()
    {
        // A blank comment line comes first; the refactoring settings follow only when refactoring
        // is enabled.
        addComment("");

        final boolean refactoring = CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING;
        if( refactoring )
        {
            addComment( "Refactoring:     enabled" );
            addComment( "Refactoring:     maximum statement limit is " + CompilerProperties.getInstance().CODEGEN.STATEMENTS_LIMIT );
            // Reports the method-name system property, or the fixed text when the property is
            // unset.
            addComment( "Refactoring:     " + System.getProperty( "streambase.codegen.broken-method-names", "no explicit methods" ) );
        }
    }

    /**
     * refactors the methods and inner classes of this class
     *
     * @return true if anything has been refactored
     */
    public boolean refactor( LinkedList<TopClassDecl> newClassDecls, RefactorContext.CurrentLocation curLoc )
    {
        assert CompilerProperties.getInstance().CODEGEN.ALLOW_REFACTORING : this;

        _LOGGER.debug( "Refactoring class {}{}",
                       getName(),
                       getDescription() == null ? "" : " | " + getDescription() );

        // After this clear, the duplicate check in add falls back to scanning elements until the
        // set is refilled.
        elementSet.clear();

        // Iterates over a snapshot because the refactor context is given this class. Any part
        // added to elements during the loop neither disturbs the iteration nor gets visited.
        final List<IClassPart> before = new ArrayList<IClassPart>( elements );

        boolean hasRefactored = false;
        for (IClassPart cp : before)
        {
            // Constructors are skipped; each other method gets its own context carrying that
            // method's modifiers.
            if( cp instanceof MethodDecl && !(cp instanceof CtorMethodDecl) )
            {
                MethodDecl m = (MethodDecl) cp;
                // refactor + assign instance of current class
                final RefactorContext ctxt = new RefactorContext( newClassDecls, curLoc, this, m.getModifiers(), this );
                m.refactor( ctxt );
                hasRefactored |=ctxt.hasRefactored();
            }
            else if( cp instanceof CMethodDecl )
            {
                // A CMethodDecl wraps a MethodDecl, which is refactored the same way as a plain
                // method.
                CMethodDecl m = (CMethodDecl) cp;
                final MethodDecl method = m.getMethod();

                // refactor + assign instance of current class
                final RefactorContext ctxt = new RefactorContext( newClassDecls, curLoc, this, method.getModifiers(), this );
                method.refactor( ctxt );
                hasRefactored |= ctxt.hasRefactored();
            }
            else if( cp instanceof ClassDecl )
            {
                assert cp instanceof InnerClassDecl : cp;

                final ClassDecl innerClazz = (ClassDecl) cp;

                _LOGGER.debug( "Refactoring inner class {}{}",
                               innerClazz.toString(),
                               (description == null ? "" : " | " + description) );

                // Recurses into the inner class; its result is ORed in, so a split anywhere below
                // also makes this class fill its reserved slots.
                hasRefactored |= ((ClassDecl) cp).refactor( newClassDecls, curLoc );
            }
        }

        if( hasRefactored )
        {
            // Slot 0 becomes a public field of this class's own type, initialised with this. The
            // assertion fails if slot 0 was already filled, for instance by a second refactor that
            // also split something.
            IClassPart old = elements.set( 0, new FieldDecl( type, RefactorContext.getInstanceVarName(), Modifier.PUBLIC, new This() ) );
            assert old == PLACEHOLDER : "expected PLACEHOLDER but got "+ old;

            // adding outer class field
            if( !isStatic && this instanceof InnerClassDecl )
            {
                // Non-static inner class: slot 1 becomes a field of the outer type initialised
                // with the qualified Outer.this. A static inner class leaves slot 1 as the
                // placeholder.
                old =elements.set( 1,  new FieldDecl( ((InnerClassDecl)this).getOuter().type, RefactorContext.getOuterVarName(), Modifier.PUBLIC, new This( ((InnerClassDecl)this).getOuter().type ) ) );
                assert old == PLACEHOLDER : "expected PLACEHOLDER but got "+ old;
            }
            else if( this instanceof TopClassDecl )
            {
                // Top class: the outer-instance field also points at this, so outer references
                // resolve the same way at every level.
                old = elements.set( 1,  new FieldDecl( type, RefactorContext.getOuterVarName(), Modifier.PUBLIC, new This() ) );
                assert old == PLACEHOLDER : "expected PLACEHOLDER but got "+ old;
            }
        }

        return hasRefactored;
    }

    /**
     * returns the name of the class
     */
    public final String getName(){
        return type.getName();
    }
    /**
     * returns the description of this class, can be null
     * @return
     */
    public String getDescription()
    {
        return description;
    }
    /**
     * sets the description of this class
     * @param desc
     */
    public void setDescription(String desc)
    {
        this.description = desc;
    }

    /**
     * return true if this class already contains a field with this name otherwise returns false
     */
    public boolean hasField(final String fieldName)
    {
        // Linear scan that keeps only FieldDecl parts, so placeholders and other parts never
        // match.
        return elements.stream()
                .filter( p -> p instanceof FieldDecl )
                .map( FieldDecl.class::cast )
                .anyMatch( p -> p.getName().equals(fieldName) );
    }

    /**
     * returns the parameter that has been set for "key" or null if there is no parameter set
     */
    public Object getProperty(String key)
    {
        return properties.get(key);
    }

    /**
     * sets the parameter for "key"
     */
    public void setProperty(String key, Object value)
    {
        properties.put(key, value);
    }

    public void add( CMethodDecl part )
    {
        // The CMethodDecl must already name this class as its enclosing class.
        assert part.getEnclosingClass() == this;
        add( (IClassPart)part );
    }

    public final void add( IClassPart part )
    {
        assert part != null;
        // check for proper fields in an interface
        if (isInterface() && part instanceof FieldDecl ){
            // check that the field is static + final
            FieldDecl p = (FieldDecl) part;
            // In an interface, each FieldDecl must be both static and final or a RuntimeException
            // is thrown; other part kinds are not checked here.
            if ( !(p.isStatic() && (p.getModifiers() & Modifier.FINAL ) != 0 ))
            {
                throw new RuntimeException(MessageFormat
                    .format("Non-constants like {0} are not allowed in interfaces like {1}", p.getName(),
                            this.type.getName()));
            }
        }

        // keep a reference to the constructor of this class
        if (part instanceof CtorMethodDecl)
        {
            // Only the last CtorMethodDecl added is kept as the constructor reference.
            ctorMethodDecl = (CtorMethodDecl) part;
        }

        assert !elementSet.isEmpty() ? !elementSet.contains( part ) :
                                      !elements.contains( part ) : "item "+part+" already added to class "+type;

        elements.add( part );
        elementSet.add( part );
    }

    /**
     * Each part goes through add in turn, so a failure partway leaves the earlier parts already
     * added.
     */
    public void add( IClassPart[] parts )
    {
        for (IClassPart part : parts){
            add( part );
        }
    }

    public ClassDecl addImplements( Class<?> type )
    {
        // interfaces is a HashSet, so adding the same Type twice (by its equals) keeps one entry.
        interfaces.add( Type.forClass( type ) );
        return this;
    }

    public ClassDecl addImplements(Type type) {
        interfaces.add( type );
        return this;
    }

    public boolean isInterface()
    {
        return Modifier.isInterface( modifiers );
    }

    public abstract TopClassDecl getTopClassDecl();

    /**
     * Creates a type declaration from this class declaration, recursively expanding all of its statements.
     * @param opCtxt
     * @throws CompileException
     */
    Java.AbstractTypeDeclaration createTypeDeclaration(OptimizationContext opCtxt) throws CompileException
    {
        // The subclass supplies the empty declaration, then each part adds itself in element
        // order: the two reserved slots first, then the parts in insertion order.
        final Java.AbstractTypeDeclaration res = createTypeDeclarationImpl(opCtxt);
        for (final IClassPart cp : elements){
            cp.addToDeclaration( res ,opCtxt);
        }
        return res;
    }

    protected abstract Java.AbstractTypeDeclaration createTypeDeclarationImpl(
            OptimizationContext opCtxt) throws CompileException;

    /**
     * Adds a comment to this class.<br>
     * <br>
     * That is, if enabled the comment gets added to the
     * {@link JaninoUtil.StackFrameLocations}, which position information is
     * tracked while statements get created that are later to be added to this class.
     */
    public void addComment(final String comment)
    {
        // Silently does nothing unless the location captured at construction tracks stack frames.
        if (location instanceof JaninoUtil.StackFrameLocations)
        {
            final JaninoUtil.StackFrameLocations loc = (JaninoUtil.StackFrameLocations)location;
            loc.addComment(comment);
        }
    }

    public MethodDecl addSuperConstructorCall(){
        Class<?> superClass;
        try {
            superClass = superclass.toClass();
        } catch ( ClassNotFoundException e ) {
            throw new IllegalArgumentException("Can't create a superconstructor " +
                    "because superclass doesn't exist");
        }
        // maybe do the following with flexible number of args
        Constructor<?>[] constructors = superClass.getConstructors();
        // Requires exactly one public constructor; none, or several, throws.
        if (constructors.length != 1)
        {
            throw new IllegalArgumentException("Can't create a superconstructor because there is " +
                    "more than one super class constructor");
        }
        Constructor<?> c = constructors[0];
        Class<?>[] types = c.getParameterTypes();
        // if we're calling the constructor of an inner class that isn't static, skip
        // the enclosing class argument
        int startIndex = 0;
        // A non-static member class's constructor takes the enclosing instance as a hidden first
        // parameter, which is dropped. For example, parameters (Outer, int, String) yield
        // forwarded arguments (int, String).
        if ( superClass.isMemberClass() && ((superClass.getModifiers() & Modifier.STATIC) == 0 ) ){
            startIndex++;
        }
        VarDecl[] args = new VarDecl[types.length-startIndex];
        for (int i = startIndex; i< types.length; i++){
            args[i-startIndex] = new VarDecl( types[i] );
        }
        // Built as a plain MethodDecl named after the last component of this type, so add does not
        // record it as the CtorMethodDecl. It declares the super constructor's exceptions, and its
        // body forwards every parameter to super.
        final MethodDecl constructor = new MethodDecl(type.getLastComponent() , Modifier.PUBLIC, (Type)null, false, args);
        for ( Class<?> exType : c.getExceptionTypes())
        {
            constructor.addThrows( exType );
        }
        add(constructor);
        constructor.add( new CallConstructor.CallSuper( args ) );
        return constructor;
    }

    public void addAndRegisterMethod(MethodDecl method){
       add(method);
       // Stored under the prefix plus the method name, so a second method with the same name
       // replaces the first in the registry; both stay in elements.
       setProperty( _METHOD_PROPERTY_PREFIX+method.getName(), method );
    }

    public MethodDecl getRegisteredMethod(String methodName){
        // Returns null when nothing is registered under that name, and fails the cast if another
        // kind of value was stored under the same key.
        return (MethodDecl) getProperty( _METHOD_PROPERTY_PREFIX+methodName );
    }

    /**
     * returns the {@link CtorMethodDecl} added to this class if previously set otherwise null
     *
     * @return
     */
    public CtorMethodDecl getCtorMethodDecl()
    {
        return ctorMethodDecl;
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.cg.IAnnotateable#addAnnotation(java.lang.Class)
     */
    @Override
    public void addAnnotation( Class<? extends Annotation> clazz )
    {
        annos.add( Type.forClass( clazz ) );
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.codegen.cg.IAnnotateable#getAnnotations()
     */
    @Override
    public List<Type> getAnnotations()
    {
        // Returns the live list, so callers can add annotations directly.
        return annos;
    }

    public Type getSuperclass()
    {
        return superclass;
    }

    public Type getType()
    {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    public Set<Type> getInterfaces()
    {
        return interfaces;
    }

    int getNestingDepth()
    {
        return nestingDepth;
    }

    public FieldDecl addField(Class<?> cls, String name, Consumer<FieldDecl.Builder> fieldBuilderConsumer)
    {
        return addField(Type.forClass(cls),name,fieldBuilderConsumer);

    }
    public FieldDecl addField(Type type, String name, Consumer<FieldDecl.Builder> fieldBuilderConsumer)
    {
        return configuredBuildAndAdd(
                new FieldDecl.Builder(type, name),
                fieldBuilderConsumer
        );
    }

    public FieldDecl addField(Type type, String name)
    {
        return configuredBuildAndAdd(
                new FieldDecl.Builder(type, name),
                b->{}
        );
    }

    public CFieldDecl addField(CType type,Consumer<CFieldDecl.Builder> fieldBuilderConsumer)
    {
        final CFieldDecl.Builder builder = new CFieldDecl.Builder(type);
        fieldBuilderConsumer.accept(builder);
        CFieldDecl cFieldDecl = builder.build();
        // A CFieldDecl attaches itself through its own addTo rather than through the builder path
        // used for FieldDecl.
        cFieldDecl.addTo(this);
        return cFieldDecl;
    }

    public MethodDecl addMethod(String method, Consumer<MethodDecl.Builder> methodBuilderConsumer)
    {
        return configuredBuildAndAdd(
                new MethodDecl.Builder(method,this),
                methodBuilderConsumer
        );
    }
    public MethodDecl addConstructor(Consumer<MethodDecl.Builder> builderConsumer)
    {
        return configuredBuildAndAdd(
                new MethodDecl.Builder(this),
                builderConsumer
        );
    }
    public MethodDecl addMethodWithBody(String method, BiConsumer<MethodDecl, Block> methodConsumer)
    {
        // The callback receives the method and its body block through the builder's withBody.
        return addMethod(method,b->b.withBody(methodConsumer));
    }

    /**
     * The callback configures the builder before build, and the result goes through add, so the
     * interface check, constructor tracking and duplicate assertion all apply.
     */
    private <T extends IClassPart, B extends IBuilder<T>> T configuredBuildAndAdd(B classPartIBuilder, Consumer<B> configurator)
    {
        configurator.accept(classPartIBuilder);
        T classPart = classPartIBuilder.build();
        add(classPart);
        return classPart;
    }
}
