package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.LinkedHashMap;
import java.util.Map;

@ElementDescriptor(name="parameter-bindings")
public class ParameterBindingsIr extends ListIrObjs<ParameterBindingIr> {
    private static final ListDesc<ParameterBindingIr> PARAMETER_BINDINGS =
        ListDesc.create(ParameterBindingIr.class);

    public ParameterBindingsIr(LocatedItem location) {
        super(PARAMETER_BINDINGS, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptParameterBindings(this);
    }

    /**
     * Sets a parameter.  Creates a parameter-binding node bound to this node.
     * if no parameter exists with the given name.  
     * 
     * @param name the name of the parameter to set
     * @param value the value
     */
    public void setParam(String name, String value) {
        setParam(LocatedString.wrap(name, this), LocatedString.wrap(value, this));
        
    }
    
    /**
     * Sets a parameter.  Creates a parameter-binding node bound to this node.
     * if no parameter exists with the given name.  
     * 
     * @param name the name of the parameter to set
     * @param value the value
     */
    public void setParam(LocatedString name, LocatedString value) {
        // Lookup uses the plain name with the location ignored. An existing binding keeps its name
        // and location, and only its value changes.
        ParameterBindingIr binding = getParam(LocatedString.unwrap(name));
        if (binding == null) {
            binding = new ParameterBindingIr(getLocation());
            binding.name().set((Loc) name);
            add(binding);
        }
        binding.value().set((Loc) value);
    }
    
    /**
     * Gets the parameter-binding with the given name.
     * @param name the name
     * @return a ParameterBindingIr, or null if not found
     */
    public ParameterBindingIr getParam(String name) {
        for (ParameterBindingIr binding: this) {
            // A binding whose name is null never matches, and a null name argument throws
            // NullPointerException.
            if (name.equals(binding.name().get())) {
                return binding;
            }
        }
        return null;
    }

    public Map<LocatedString, LocatedString> toMapLocated() {
        LinkedHashMap<LocatedString, LocatedString> ret =
            new LinkedHashMap<LocatedString, LocatedString>();
        for (ParameterBindingIr binding: this) {
            // If two bindings share a name, the later one's value is kept, and map order follows
            // list order.
            ret.put(binding.name().getLocated(), binding.value().getLocated());
        }
        return ret;
    }

    public Map<String, String> toMap() {
        LinkedHashMap<String, String> ret =
            new LinkedHashMap<String, String>();
        for (ParameterBindingIr binding: this) {
            ret.put(binding.name().get(), binding.value().get());
        }
        return ret;
    }

    public Params toParams() {
        Params ret = new Params(getLocation());
        for (ParameterBindingIr paramBinding: this) {            
            LocatedString val = paramBinding.value().getLocated();
            // A binding with no value is passed to Params as an empty string at the value's
            // location, never as null.
            if (val == null) {
                val = LocatedString.wrap("", paramBinding.value().getLocation());
            }
            ret.addParam(paramBinding.name().getLocated(), val);
        }
        return ret;
    }

}
