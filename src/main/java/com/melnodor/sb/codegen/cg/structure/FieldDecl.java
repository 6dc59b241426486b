/*
 * Represents a field of a generated class as a variable declaration that also carries modifiers
 * and annotations, and emits it as a Janino field declaration when the enclosing class is built.
 * It produces statements and expressions that read or assign the field through an explicit object,
 * a static type or a redirected instance. Each of these has a refactor hook that forwards to the
 * expressions it holds, skipping those already refactored. The Builder collects modifiers through
 * a ModifierBuilder and an optional initial value.
 */
package com.melnodor.sb.codegen.cg.structure;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.IAnnotateable;
import com.melnodor.sb.codegen.cg.IAssignable;
import com.melnodor.sb.codegen.cg.IBuilder;
import com.melnodor.sb.codegen.cg.IClassPart;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.util.Util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class FieldDecl extends VarDecl implements IClassPart, IAssignable, IAnnotateable
{
    public static final FieldDecl[] EMPTY_FIELD_DECL_ARRAY = new FieldDecl[0];

   /**
    * list of all the annotations of this field
    */
   private final Set<Type> annos = new LinkedHashSet<>();
   private final int modifiers;

   public FieldDecl(Class<?> clazz,String name,int modifiers){
      this( clazz, name, modifiers, null );
   }
    public FieldDecl(Class<?> clazz, String name, int modifiers, Expr value ){
        this(Type.forClass( clazz ), name, modifiers, value);
    }

   public FieldDecl(Type type,String name,int modifiers){
       this(type,name,modifiers,null);
    }

    public FieldDecl(Type type,String name,int modifiers, Expr value){
        super( type , name, value);
        // A null name is accepted; otherwise the name must be a valid identifier without a colon,
        // checked only when assertions run.
        assert name == null || (Util.isValidIdentifier( name ) && !name.contains( ":" )) : 
            MessageFormat.format( "\"{0}\" is not a valid field", name );
        this.modifiers = modifiers;
    }

    public int getModifiers()
    {
        return modifiers;
    }

    @Override
    public FieldDecl copyDeclaration(){
        // The copy keeps type, name and modifiers but not the initial value or the annotations.
        return new FieldDecl( this.getType(), this.getName(), this.modifiers );
    }

   /**
    * assigns the field that is given through the object parameter with the expression the parameter is set with
    * @param object
    * @param expr
    * @return
    */
    public Stmt assign( final Expr object, final Expr expr )
    {
       assert object != null;
       return new Stmt(){

           @Override
           public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException
           {
               // Produces object.name = expr, evaluating object as an rvalue and qualifying the
               // field access with it.
               return new Java.ExpressionStatement( new Java.Assignment( getLocation(),
                                                                         FieldDecl.this.createLValue( object, opCtxt ),
                                                                         "=",
                                                                         expr.createRValue( opCtxt ) ));
           }

            @Override
            protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic)
            {
                // Only sub-expressions not yet refactored are refactored, so an expression shared
                // between statements is handled once.
                if (!object.isRefactored())
                    object.doRefactorStatement( context, type, ins, isStatic );
                if (!expr.isRefactored())
                    expr.doRefactorStatement( context, type, ins, isStatic );
            }};}

    public Stmt assign( final Type staticClass, final Expr expr)
    {
        return new Stmt(){
           @Override
           public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException
           {
               // Qualifies the field with the type's fully qualified name, for example
               // pkg.Cls.name = expr.
               return new Java.ExpressionStatement( new Java.Assignment( getLocation(),
                                                                         FieldDecl.this.createLValue( staticClass, opCtxt ),
                                                                         "=",
                                                                         expr.createRValue( opCtxt ) ));
           }

           @Override
           protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic)
           {
               // The type is not an expression, so only the assigned value can need refactoring.
               if (!expr.isRefactored())
                   expr.doRefactorStatement( context, type, ins, isStatic );
               
           }};}
    
   /**
    * creates and returns an lvalue of this field, accessed through the redirected instance if one is set
    */
   @Override
   public Java.Lvalue createLValue( OptimizationContext opCtxt ) throws CompileException
   {
       final Java.Rvalue rvalue;
       // With a redirected instance this yields instance.name; otherwise it yields a bare name
       // that Janino resolves in scope.
       if( getRedirectedInstance() != null )
           rvalue = createLValue( getRedirectedInstance(), opCtxt );
       else
           rvalue = new Java.AmbiguousName( getLocation(), new String[]{ getName() } );

       // Both AmbiguousName and FieldAccessExpression are Janino lvalues, so the cast holds on
       // either branch.
       return (Java.Lvalue) rvalue;
   }

    private Java.Lvalue createLValue( final Expr object, final OptimizationContext opCtxt ) throws CompileException
    {
        return new Java.FieldAccessExpression( getLocation(), object.createRValue( opCtxt ), getName() );
    }

    private Java.Lvalue createLValue( final Type type, final OptimizationContext opCtxt ) throws CompileException
    {
        return new Java.FieldAccessExpression( getLocation(), type.getFullyQualifiedTypeName( opCtxt ), getName() );
    }

   public VarDecl ref(final Expr obj){
      assert obj != null : "ref object is null";
      // Repeats the assertion as a real check, so a null object fails even when assertions are
      // disabled.
      if (obj == null)
         throw new UnsupportedOperationException("obj is null");

      final Expr object = obj;
      // The returned variable reads and writes obj.name. Its refactor hook forwards to obj,
      // because that is the only expression it holds.
      return new VarDecl( getType() ) {
          @Override
          public Java.Rvalue createRValue( OptimizationContext opCtxt) throws CompileException
          {
            return createLValue( opCtxt );
          }

          @Override
          protected void refactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic)
          {
              if (!object.isRefactored())
                  object.doRefactorStatement( context, type, ins, isStatic );
          }

          @Override
          public Java.Lvalue createLValue( OptimizationContext opCtxt) throws CompileException
          {
              return  new Java.FieldAccessExpression( getLocation(), object.createRValue( opCtxt ), FieldDecl.this.getName() );
          }
      };
   }
   boolean isStatic(){
      return Modifier.isStatic( modifiers );
   }

    @Override
    public void addToDeclaration( Java.AbstractTypeDeclaration decl ,final OptimizationContext opCtxt) throws CompileException
    {
      assert decl instanceof Java.AbstractClassDeclaration;

      final Java.AbstractClassDeclaration cdecl = (Java.AbstractClassDeclaration) decl;

      final Java.FieldDeclaration field = new Java.FieldDeclaration( getLocation(),
                                                                     null,
                                                                     JaninoUtil.convertModifiersAndAnotations((
                                                                             (isFinal() ? Modifier.FINAL : 0) | modifiers ), getAnnotations(), opCtxt, getLocation() ),
                                                                             JaninoUtil.convertType( getType(), opCtxt ),
                                                                             new Java.VariableDeclarator[]{super.getVariableDeclarator( opCtxt )} );
      cdecl.addFieldDeclaration( field );
    }
    /**
     * Returns an ArrayRef expression referring to the element of this field's array, accessed through
     * the given expression, specified by the index expression.<br>
     * <br>
     * The field {@link #getType() type} is assumed to be of an array type.
     *
     * @param expression expression holding this field
     * @param indexExpr index into the array
     *
     * @return ArrayRef of the expression and the current array index.
     */
    public Op.ArrayRef arrayElement( final Expr expression, final Expr indexExpr )
    {
        assert expression != null;
        // Example: for an int[] field named values, the object expression obj and the index i,
        // this yields obj.values[i].
        return new Op.ArrayRef( ref(expression), indexExpr );
    }

    /**
    * returns true if this field or the super field is final
    */
   @Override
   public boolean isFinal()
   {
      // True if either the inherited declaration is final or the modifiers include FINAL.
      return super.isFinal()||Modifier.isFinal( modifiers );
   }

   /**
    * adds an annotation to this field
    *
    * @param clazz
    */
   @Override
   public void addAnnotation( final Class<? extends Annotation> clazz )
   {
      annos.add( Type.forClass( clazz ) );
   }

   /**
    * returns a list containing all the annotations of this field
    *
    * @return
    */
   @Override
   public List<Type> getAnnotations()
   {
       // Returns a fresh list in insertion order; the set has already collapsed duplicate
       // annotation types.
       return new ArrayList<>(annos);
   }

    /**
     * Field declaration builder
     */
   public static class Builder extends VarDecl.AbstractVarDeclBuilder implements IBuilder<FieldDecl>
   {
       /**
        * Starts from the mask of modifiers that are legal on a field.
        */
       private final ModifierBuilder modifierBuilder = new ModifierBuilder(Modifier.fieldModifiers());
       private Expr value;

       public Builder(final Type type, final String name)
       {
           super(type, name);
       }

       public Builder withModifiers(final Consumer<ModifierBuilder> builderConfiguration)
       {
           builderConfiguration.accept(modifierBuilder);
           return this;
       }

       public Builder withDefault(Expr defaultValue)
       {
           // Only one default may be set; a second call fails the assertion.
           assert this.value == null;
           this.value = defaultValue;
           return this;
       }

       @Override
       public FieldDecl build()
       {
           // Without withDefault, the value stays null and the field is built without an initial
           // value.
           return new FieldDecl(super.getType(), super.getName(), modifierBuilder.getModifier(), value);
       }
   }
}
