/*
 * Builds a switch statement on one condition as a list of groups, each holding case labels, a
 * default flag and its own Block body. addCase and addDefault append a group and return its block
 * for the caller to fill. Emission maps each group, in insertion order, to a Janino switch group.
 * Refactoring covers the condition and then each group's body, skipping parts already refactored.
 */
package com.melnodor.sb.codegen.cg.control;

import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

public class Switch extends Stmt {
    private final Expr condition ;
    /**
     * The order of groups is the order of the emitted case blocks, which matters for Java switch
     * fall-through between them.
     */
    private final List<SwitchGroupBlock> groups = new ArrayList<SwitchGroupBlock>() ;
    
    public Switch(Expr condition) {
        this.condition = condition ;
    }
    @Override
    public void refactorStatement(RefactorContext context, Type type,
            Expr ins, boolean isStatic) {
        if (!condition.isRefactored()) {
            condition.doRefactorStatement(context, type, ins, isStatic);
        }
        for (SwitchGroupBlock g : groups) {
            if (!g.block.isRefactored()) {
                g.block.doRefactorStatement(context, type, ins, isStatic);
            }
        }
    }
    public Block addCase(Expr oneCase) {
        // Each call creates a separate group with a single case label.
        return addSwitchGroup(Arrays.asList(oneCase), false) ;
    }
    public Block addDefault() {
        // A default group has no case labels, only the default flag.
        return addSwitchGroup(Collections.<Expr>emptyList(), true) ;
    }
    private Block addSwitchGroup(List<Expr> cases, boolean hasDefault) {
        SwitchGroupBlock sgb = new SwitchGroupBlock(cases, hasDefault) ;
        groups.add(sgb) ;
        return sgb.block ;
    }
    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) throws CompileException { 
        List<Java.SwitchStatement.SwitchBlockStatementGroup> jgroups = new ArrayList<Java.SwitchStatement.SwitchBlockStatementGroup>() ;
        for (SwitchGroupBlock sgb : groups) {
            jgroups.add(sgb.makeJaninoSwitch(opCtxt)) ;
        }
        return new Java.SwitchStatement(getLocation(), condition.createRValue(opCtxt), jgroups) ;
    }
    
    class SwitchGroupBlock {
        List<Expr> cases ;
        Block block = new Block() ;
        boolean hasDefault ;
        SwitchGroupBlock(List<Expr> cases, boolean hasDefault) {
            this.cases = cases ;
            this.hasDefault = hasDefault ;
        }
        Java.SwitchStatement.SwitchBlockStatementGroup makeJaninoSwitch(OptimizationContext opCtxt) throws CompileException { 
            List<Java.Rvalue> rvalues = new ArrayList<Java.Rvalue>() ;
            for (Expr expr : cases) {
                rvalues.add(expr.createRValue(opCtxt)) ;
            }
            List<Java.BlockStatement> jblocks = new ArrayList<Java.BlockStatement>() ;
            // The whole body block becomes the group's single statement.
            jblocks.add(block.createBlockStatement(opCtxt)) ;
            
            // getLocation here is the enclosing Switch's, so every group shares the switch's
            // location.
            return new Java.SwitchStatement.SwitchBlockStatementGroup(getLocation(), rvalues, hasDefault, jblocks);
        }
        
    }
}
