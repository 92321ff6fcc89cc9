/*
 * Java base class for Kotlin function references. It records an arity, passes an optional bound
 * receiver up to CallableReference, and reports itself as its own reflected KCallable. equals
 * compares owner, name, signature and bound receiver, and for any other KFunction it defers to
 * that object's equals. hashCode uses owner, name and signature only. toString falls back to text
 * saying Kotlin reflection is unavailable when no other reflected form exists.
 */
package unnamed;

import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KCallable;
import kotlin.reflect.KFunction;

/**
 * A function reference that carries its arity and an optional bound receiver. KFunction's
 * isInline/isExternal/isOperator/isInfix are left to subclasses.
 */
public abstract class FunctionReference extends CallableReference implements FunctionBase, KFunction {
    /**
     * Number of parameters the referenced function takes, fixed at construction.
     */
    private final int arity;

    public FunctionReference(int arity, Object receiver) {
        super(receiver);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    protected KCallable computeReflected() {
        // Reflection.function takes only the stdlib's own FunctionReference; without kotlin-reflect it
        // hands the reference itself back, so this reference is its own reflected form.
        return this;
    }

    @Override
    public boolean equals(Object other) {
        boolean result;
        if (other == this) {
            result = true;
        } else {
            if (other instanceof FunctionReference) {
                FunctionReference that = (FunctionReference)other;
                // Owners match when both are null or equal; names and signatures must then be
                // equal, and bound receivers must match under the null-safe Intrinsics.areEqual.
                result = !(this.getOwner() == null ? that.getOwner() != null : !this.getOwner().equals(that.getOwner())) && this.getName().equals(that.getName()) && this.getSignature().equals(that.getSignature()) && Intrinsics.areEqual(this.getBoundReceiver(), that.getBoundReceiver());
            } else {
                if (other instanceof KFunction) {
                    // For a foreign KFunction the comparison is handed to that object, against
                    // this reference's reflected form, which computeReflected makes this reference
                    // itself.
                    return other.equals(this.compute());
                }

                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The bound receiver is left out, which keeps hashing consistent with equals because equal
        // references share owner, name and signature. With a null owner the result is name hash ×
        // 31 + signature hash.
        return ((this.getOwner() == null ? 0 : this.getOwner().hashCode() * 31) + this.getName().hashCode()) * 31 + this.getSignature().hashCode();
    }

    @Override
    public String toString() {
        KCallable reflected = this.compute();
        // compute returns computeReflected's result, which is this object unless a subclass
        // overrides it, so the fallback text is used. The name "<init>" yields the constructor
        // text; a name such as "play" yields "function play (Kotlin reflection is not available)".
        if (reflected != this) {
            return reflected.toString();
        } else {
            return "<init>".equals(this.getName()) ? "constructor (Kotlin reflection is not available)" : "function " + this.getName() + " (Kotlin reflection is not available)";
        }
    }
}
