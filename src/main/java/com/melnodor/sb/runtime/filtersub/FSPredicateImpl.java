package com.melnodor.sb.runtime.filtersub;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.SerializableObject;

import java.io.Serializable;

/**
 * <p/>
 * Implementation of <code>FSPredicate</code>.
 */
public abstract class FSPredicateImpl implements Serializable {

    /**
     * Evaluates this predicate against <code>input</code>.
     */
    public abstract boolean process(DataClassBase input) throws
              EvalException;
    
    /**
     * The FSPredicateManager that owns this impl.
     */
    private final FSPredicateManager manager;

    /**
     * The expression of this FSPredicate.
     */
    private final String expression;

    /**
     * Whether this predicate is currently satisfied.
     */
    private boolean satisfied;

    /**
     * Reference counter to keep track of subscribers to this impl
     */
    private int refCount;
    /**
     * This is a serializable lock object because the class is Serializable and a plain Object
     * field would not serialize. It guards refCount.
     */
    private final SerializableObject refLock = new SerializableObject();

    /**
     * @param manager FSPredicateManager that owns me
     * @param expression Filter expression for me
     */
    public FSPredicateImpl(FSPredicateManager manager, String expression) {
        this.manager = manager;
        this.expression = expression;
    }

    /**
     * Adds a reference; the first one registers this impl with the manager.
     */
    void incRef() {
        synchronized (refLock) {
            refCount++;
            // Only the 0 to 1 transition registers the impl. The manager call is made while
            // holding refLock, so a concurrent decRef cannot interleave with it.
            if (refCount == 1) {
                manager.registerImpl(this);
            }
        } // synchronized (refLock)
    }

    /**
     * Drops a reference; the last one unregisters this impl from the manager.
     */
    void decRef() {
        synchronized (refLock) {
            refCount--;
            if (refCount == 0) {
                // Only the 1 to 0 transition unregisters. That also evicts the expression from the
                // manager's cache, so a later create generates a new impl.
                manager.unregisterImpl(this);
            }
        } // synchronized (refLock)
    }

    @Override
    public String toString() {
        return "FSPredicateImpl(" + expression + ")";
    }

    /**
     * @return expression
     */
    public String getExpression() {
        return expression;
    }

    /**
     * @return satisfied
     */
    public boolean isSatisfied() {
        return satisfied;
    }

    /**
     * <p/>
     * This is not thread safe, so better be externally synchronized
     * 
     * @param satisfied
     *            satisfied
     */
    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }
    
    public RuntimeEnv getEnv()
    {
        return manager.getEnv();
    }

}
