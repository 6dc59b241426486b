package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SerializableObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A FilteredSubscribe predicate implementation manager, 
 * using SBRuntime evaluators and parsers from an EvaluatorFactory. 
 */
public class FSPredicateManager {
    private final RuntimeExpr.EvaluatorFactory _evaluatorFactory;

    /**
     * Copy-on-write list: writers publish a new list under _predicateListLock. The volatile field
     * lets readers take a consistent snapshot without locking.
     */
    private volatile List<FSPredicateImpl> _predicateList;
    private final SerializableObject _predicateListLock;

    /*
     * Cache FSPredicateImpl so we only parse and instantiate each one once.
     */
    private final Map<String, Object/*Placeholder|FSPredicateImpl*/> _implCache = new HashMap<String, Object>();
    
    /*
     * Class loader handed to the evaluator factory.
     */
    private final ClassLoader _loader;
    private final RuntimeEnv _runtimeEnv;
    
    /**
     * Create an FSPredicateManager which will use <code>ef</code> and <code>module</code> to
     * parse and instantiate predicates as evaluators.
     *
     * @param ef EvaluatorFactory for parsing and instantiating the predicate
     * @param module Module for internal references and resolution
     */
    public FSPredicateManager(RuntimeExpr.EvaluatorFactory ef, com.melnodor.sb.runtime.Module module) {
        // The module's own class loader is used to resolve references in generated evaluators.
        this(ef, module.getEnv(), module.getClass().getClassLoader());
    }
    
    /**
     * Create an FSPredicateManager which will use <code>ef</code> and <code>env</code> to
     * parse and instantiate predicates as evaluators.
     *
     * @param ef EvaluatorFactory for parsing and instantiating the predicate
     * @param env RuntimeEnv
     * @param loader ClassLoader for internal references and resolution
     */
    public FSPredicateManager(RuntimeExpr.EvaluatorFactory ef, RuntimeEnv env, ClassLoader loader) {
        _evaluatorFactory = ef;
        _predicateList = new ArrayList<FSPredicateImpl>(2);
        _predicateListLock = new SerializableObject();
        _runtimeEnv = env;
        _loader = loader;
    }

    /**
     * For internal use
     *
     * @return current list of registered FSPredicateImpls
     */
    public List<FSPredicateImpl> getTempPredicateImplList() {
        // Returns the current snapshot. Register and unregister replace the list instead of
        // changing it, so the returned list never reflects later changes.
        return _predicateList;
    }
    
    /**
     * Creates an FSPredicate for <code>expression</code>.
     *
     * @param expression Expression
     * @return FSPredicate
     * @throws ExprException if parsing or linking the predicate fails.
     */
    public FSPredicate create(String expression) throws ExprException, CompilationException {
        FSPredicateImpl impl = createImpl(expression);
        return new FSPredicate(this, impl);
    }

    /**
     * Interns the predicate impl by expression, so each expression is generated
     * only once. This method is used by <code>create()</code>.
     *
     * @param expression expression of the predicate
     * @return FSPredicateImpl
     * @throws ExprException if generating the predicate for <code>expression</code> fails.
     */
    protected FSPredicateImpl createImpl(String expression)  throws ExprException, CompilationException {
        // A cache entry is in one of three states. If absent, this thread claims it with a
        // Placeholder and generates. If it holds an impl, that impl is returned. If it holds a
        // Placeholder, this thread waits and looks again.
        while (true) {
            FSPredicateImpl imp = null;
            synchronized (_implCache) {
                Object value = _implCache.get(expression);
                if (value == null) {
                    Placeholder ph = new Placeholder(expression);
                    // The placeholder makes concurrent requests for the same expression wait
                    // instead of generating it twice. Generation runs outside the lock, so other
                    // expressions are not blocked.
                    _implCache.put(expression, ph);
                    // Break out of here to generate the code
                } else if (value instanceof FSPredicateImpl) {
                    imp = (FSPredicateImpl) value;
                    // Break out of here and return the discovered implementation
                } else {
                    // Must have been a Placeholder. Wait for whoever's generating it to
                    // either succeed or fail, then try again.
                    try { _implCache.wait(); } catch (InterruptedException e) { /* ignore */ }
                    // After waking, the entry may now hold an impl, or it may be gone after a
                    // failure, in which case this thread claims it.
                    continue;
                }
            } // synchronized (_implCache)
            if (imp == null) {
                boolean success = false;
                try {
                    // If we get this far, we have to actually generate it.
                    Msg.debug2("Generating FSPredicateImpl for {0}", expression);
                    imp = createImplInternal(expression);
                    success = true;
                } finally {
                    if (success) {
                        synchronized (_implCache) {
                            _implCache.put(expression, imp);
                            _implCache.notifyAll();
                        } // synchronized (_implCache)
                    } else {
                        synchronized (_implCache) {
                            _implCache.remove(expression);
                            _implCache.notifyAll();
                        } // synchronized (_implCache)
                    }
                }
            }
            return imp;
        }
    }

    /**
     * Internal creation method. Subclasses can override to create different FSPredicateImpls.
     *
     * @param expression Expression for new FSPredicateImpl
     * @return FSPredicateImpl
     * @throws ExprException if the create fails
     */
    protected FSPredicateImpl createImplInternal(String expression) throws ExprException, CompilationException {
        // The factory's result must be an FSPredicateImpl subclass, or the cast throws
        // ClassCastException.
        FSPredicateImpl e = (FSPredicateImpl)_evaluatorFactory.createEvaluator(
                getEnv(), expression, "filtered subscribe expression", _loader, this, expression);
        return e;
    }
    
    /**
     * Registers a FSPredicateImpl. This method is called by FSPredicateImpl.
     * 
     * @param impl FSPredicateImpl to register
     */
    void registerImpl(FSPredicateImpl impl) {
        Msg.debug2("Registering {0}", impl);

        synchronized (_predicateListLock) {
            // Copy, modify, then publish, so readers never see a half-updated list.
            List<FSPredicateImpl> newList = new ArrayList<FSPredicateImpl>(_predicateList);
            newList.add(impl);
            _predicateList = newList;
        }

        Msg.debug2("Registered {0}", impl);
    }

    /**
     * Unregisters a FSPredicateImpl. This method is called by FSPredicateImpl.
     * 
     * @param impl FSPredicateImpl to unregister
     */
    void unregisterImpl(FSPredicateImpl impl) {
        Msg.debug2("Unregistering {0}", impl);

        synchronized (_predicateListLock) {
            int index = _predicateList.indexOf(impl);
            // Unregistering an impl that is not in the list throws IllegalArgumentException and
            // leaves the cache entry in place.
            if (index == -1) {
                throw new IllegalArgumentException(Msg.format("Cannot delete {0}: not present in predicate list", impl));
            }
            List<FSPredicateImpl> newList = new ArrayList<FSPredicateImpl>(_predicateList);
            newList.remove(index);
            _predicateList = newList;
        }

        // Evicting the expression means the next create for it generates a fresh impl instead of
        // reusing this one.
        synchronized (_implCache) {
            _implCache.remove(impl.getExpression());
            _implCache.notifyAll();
        }

        Msg.debug2("Unregistered {0}", impl);
    }

    /**
     * Marks an expression whose predicate impl is still being generated in the _implCache
     */
    private class Placeholder implements Serializable {
        private final String _expression;
        Placeholder(String expression) { _expression = expression; }
        @Override
        public String toString() { return "Placeholder(" +_expression +")"; }
    }
    
    /**
     * Returns the runtime environment.
     *
     * @return RuntimeEnv 
     */
    public RuntimeEnv getEnv()
    {
        return _runtimeEnv;
    }

}
