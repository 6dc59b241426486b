/*
 * Collects the pieces of the module class being generated so that item generators can add code to
 * them: the class declaration, its start, resume and suspend methods, the shutdown block, the
 * profile state holder inner class and field, and the type-variable bindings. All of these are
 * fixed at construction and handed out as-is. The context also keeps two mutable caches that later
 * generators share: variable-declaration lists per schema, and create-tuple methods keyed by a
 * hash string. Requests for initialization blocks are forwarded to the AppGenerator.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.InitLevels;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemGenerationContext {
  private final AppGenerator appgen;
  private final ClassDecl clazz;
  private final MethodDecl resumeMethod;
  private final MethodDecl startMethod;
  private final MethodDecl suspendMethod;
  private final IStmtContainer shutdownBlock;

  private final InnerClassDecl profileStateHolderClazz;
  private final FieldDecl profileStateHolderField;

  /**
   * Keyed by whatever hash string the caller supplies; a lookup with no entry yields null, so
   * callers are expected to check with getCreateTupleMethod before calling addCreateTupleMethod.
   */
  private final Map<String, CMethodDecl> createTupleMethods = new HashMap<String, CMethodDecl>();
  /**
   * Keyed by Schema, so reuse depends on Schema's equals and hashCode; each list is built once and
   * the same list object goes to every caller.
   */
  private final Map<Schema, List<CVarDecl>> cvarDeclListCache = new HashMap<Schema, List<CVarDecl>>();
  /**
   * Stored as given and returned unchanged by getTypeBindings.
   */
  private final Map<String, Schema> typeBindings;

  public ItemGenerationContext(AppGenerator appgen,
                               ClassDecl clazz, 
                               InnerClassDecl profileStateHolderClazz,
                               FieldDecl profileStateHolderField,
                               IStmtContainer shutdownBlock,
                               MethodDecl startMethod,
                               MethodDecl resumeMethod,
                               MethodDecl suspendMethod,
                               Map<String,Schema> typeBindings) {
    this.appgen = appgen;
    this.clazz = clazz;
    this.profileStateHolderClazz = profileStateHolderClazz;
    this.profileStateHolderField = profileStateHolderField;
    this.resumeMethod = resumeMethod;
    this.startMethod = startMethod;
    this.shutdownBlock = shutdownBlock;
    this.suspendMethod = suspendMethod;
    this.typeBindings = typeBindings;
  }

  public List<CVarDecl> getCVarDeclList(Schema schema) {
    List<CVarDecl> ret = cvarDeclListCache.get(schema);
    // A cache miss converts the schema's fields to C types and then to variable declarations, and
    // stores the result. Later calls with an equal schema return that stored list.
    if (ret == null) {
      ret = CUtil.toVarDecls(CUtil.toCTypes(schema.getFields()));
      cvarDeclListCache.put(schema, ret);
    }
    return ret;
  }

  public ClassDecl getContainingModule() {
    return clazz;
  }
  
  public AppGenerator getAppgen() {
     return appgen;
  }


  public CMethodDecl getCreateTupleMethod(String hashString) {
    return createTupleMethods.get(hashString);
  }
  
  public void addCreateTupleMethod(String hashString, CMethodDecl createTupleMethod) {
		// Putting a second method under an existing key replaces the first one.
		createTupleMethods.put(hashString, createTupleMethod);
  }

  /** Returns the AppGenerator's corresponding initialization code block, suitable
   * for use by code that needs to add initialization code.
   * @param blockid The corresponding initialization block from AppGenerator.
   * @return The corresponding initialization block.
   */
  public IStmtContainer getInitBlock(InitLevels.Blocks blockid) {
     return appgen.getInitBlock(blockid);
  }

  public InnerClassDecl getProfileStateHolderClazz() {
    return profileStateHolderClazz;
  }

  public FieldDecl getProfileStateHolderField() {
    return profileStateHolderField;
  }
  
  /**
   * Builds a new access expression for each call. The This is typed as the containing class, so
   * the reference resolves to the profile holder field of the generated module instance.
   */
  public Expr getProfileStateHolderFieldRef() {
	 return profileStateHolderField.ref(new This(clazz.getType()));
  }

  public MethodDecl getResumeMethod() {
    return resumeMethod;
  }
  
  public IStmtContainer getShutdownBlock() {
    return shutdownBlock;
  }
  
  public MethodDecl getStartMethod() {
    return startMethod;
  }
  
  public MethodDecl getSuspendMethod() {
    return suspendMethod;
  }

  /** Return a map of type variables to their corresponding schemas. */
  public Map<String, Schema> getTypeBindings() {
      return typeBindings;
  }
}
