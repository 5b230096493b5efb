package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.ClientType;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.TypeUtilities;
import com.sydalia.javaperf.util.Utilities;

import java.io.PrintWriter;
import java.io.Serializable;

/**
 * The instrumentation rule of an invocation pointed to from an instrumented method.
 * <p>
 * The rule is composed of two patterns that specify the class name and method names that this rule applies to. The
 * patterns respectively match against the name of the class declaring the method and the name of the method. The method
 * callees are matched against rule in the {@link InvokeInstrumentationPlan plan}.
 * 
 * @see InvokeInstrumentationPlan
 */

public final class InvokeRule
    extends Rule
    implements Serializable
{
    /** The serial version UID. */
    private static final long serialVersionUID = 1L;

    /**
     * Builds a rule for method name pattern and signature.
     * 
     * @param classNamePattern
     *            the precise pattern to be matched against the name of the class declaring the invocation.
     * @param methodNamePattern
     *            the precise pattern to be matched against the method name or <code>null</code>.
     * @param parameterTypes
     *            the method parameter types or <code>null</code> to match any signature. The array's values are fully
     *            qualified class names.
     * @param returnType
     *            the method return type or <code>null</code> to match any signature. The value is a fully qualified
     *            class name.
     * @param clientType
     *            the client type or <code>null</code> for either default or unspecified.
     */
    public InvokeRule(String classNamePattern, String methodNamePattern, String[] parameterTypes, String returnType,
        ClientType clientType)
    {
        // Parameter and return type names are folded into one internal signature string, which
        // then matches by prefix in matches.
        this(classNamePattern, methodNamePattern, TypeUtilities.toInternalSignatureFormat(parameterTypes, returnType),
            clientType);
    }

    /**
     * Builds a rule for method name pattern and signature.
     * 
     * @param classNamePattern
     *            the precise pattern to be matched against the name of the class declaring the invocation.
     * @param methodNamePattern
     *            the precise pattern to be matched against the method name or <code>null</code>.
     * @param signature
     *            the method signature or <code>null</code> to match any signature.
     * @param clientType
     *            the client type or <code>null</code> for either default or unspecified.
     */
    public InvokeRule(String classNamePattern, String methodNamePattern, String signature, ClientType clientType)
    {
        this(classNamePattern, methodNamePattern, signature, clientType, false);
    }

    /**
     * Builds a rule for method name pattern and signature.
     * 
     * @param classNamePattern
     *            the precise pattern to be matched against the name of the class declaring the invocation.
     * @param methodNamePattern
     *            the precise pattern to be matched against the method name or <code>null</code>.
     * @param signature
     *            the method signature or <code>null</code> to match any signature.
     * @param clientType
     *            the client type or <code>null</code> for either default or unspecified.
     * @param applyToSubtypes
     *            whether the rule applies to subtypes or not.
     */
    public InvokeRule(String classNamePattern, String methodNamePattern, String signature, ClientType clientType,
        boolean applyToSubtypes)
    {
        // Dotted class names become slash-separated so patterns and class names compared in
        // matches use the same internal form.
        if (classNamePattern.indexOf(".") >= 0)
        {
            // Every dot is replaced, so "java.sql.Statement" becomes "java/sql/Statement".
            classNamePattern = classNamePattern.replace('.', '/');
        }

        this.classNamePattern = new Pattern(classNamePattern);
        // methodNamePattern may be null here and is passed to Pattern unchanged; how a null
        // pattern matches is left to Pattern.
        this.methodNamePattern = new Pattern(methodNamePattern);
        this.signature = signature;
        this.clientType = clientType;
        this.appliedToSubtypes = applyToSubtypes;
    }

    // Object:

    /**
     * Returns the hash code.
     * 
     * @return the hash code.
     */
    public int hashCode()
    {
        // Client type and subtype flag are left out of the hash; equal rules still hash alike
        // because equals compares a superset of these fields.
        return classNamePattern.hashCode() ^ methodNamePattern.hashCode() ^ Utilities.hashCode(signature);
    }

    /**
     * Compares with another object.
     * <p>
     * The comparison is performed through {@link #equals(InvokeRule)}.
     * 
     * @param that
     *            the other object.
     * @return <code>true</code> if both objects are rules and denote the same rules; <code>false</code> otherwise.
     */
    public boolean equals(Object that)
    {
        if (that instanceof InvokeRule)
        {
            // Cast so the typed overload runs; without it this method would call itself again.
            return equals((InvokeRule)that);
        }
        // Non-InvokeRule objects fall back to the superclass comparison.
        return super.equals(that);
    }

    /**
     * Compares with another rule.
     * 
     * @param that
     *            the other rule.
     * @return <code>true</code> if both rules are the same; <code>false</code> otherwise.
     */
    public boolean equals(InvokeRule that)
    {
        if (that == this)
        {
            return true;
        }
        if (that == null)
        {
            return false;
        }
        // Client type is not compared, so two rules set by different clients with the same
        // patterns, signature and subtype flag are equal.
        return Utilities.equals(classNamePattern, that.classNamePattern)
            && Utilities.equals(methodNamePattern, that.methodNamePattern) && Utilities.equals(signature, that.signature)
            && appliedToSubtypes == that.appliedToSubtypes;
    }

    /**
     * Whether the provided class name, method and signature match this rule.
     * 
     * @param className
     *            the class name.
     * @param methodName
     *            the method name.
     * @param signature
     *            the method signature.
     * @return whether the provided class name and methond name match this rule.
     */
    public boolean matches(String className, String methodName, String signature, InstrumenterContext context)
    {
        // The same dot-to-slash conversion as the constructor, so a dotted class name still
        // matches a pattern written either way.
        if (className != null && className.indexOf('.') >= 0)
        {
            className = className.replace('.', '/');
        }
        
        if(!classNamePattern.matches(className))
        {
            return false;
        }

        if (!methodNamePattern.matches(methodName))
        {
            return false;
        }

        // A null rule signature accepts any signature.
        if (this.signature == null)
        {
            return true;
        }
        // Prefix match: a rule signature holding only the parameter part, such as
        // "(Ljava/lang/String;)", matches every return type. A null signature argument throws here
        // when the rule has a signature.
        return signature.startsWith(this.signature);
    }

    // Getters & Setters:

    /**
     * Returns the declaring method rule.
     * 
     * @return the declaring method rule (may be <code>null</code> if reading data from output file).
     */
    public MethodRule getMethodRule()
    {
        return methodRule;
    }

    /**
     * Sets the declaring method rule.
     * 
     * @param methodRule
     *            the declaring method rule.
     */
    public void setMethodRule(MethodRule methodRule)
    {
        this.methodRule = methodRule;
    }

    /**
     * Returns the pattern to be matched against the method declaring class name.
     * 
     * @return the precise pattern to be matched against the declaring class name.
     */
    public Pattern getClassNamePattern()
    {
        return classNamePattern;
    }

    /**
     * Returns the pattern to be matched against the method name.
     * 
     * @return the precise pattern to be matched against the method name.
     */
    public Pattern getMethodNamePattern()
    {
        return methodNamePattern;
    }

    /**
     * Returns the method signature that this rule applies to.
     * 
     * @return the method signature or <code>null</code> if any.
     */
    public String getSignature()
    {
        return signature;
    }

    /**
     * Returns whether the rule applies to subtypes or not.
     * 
     * @return whether the rule applies to subtypes or not.
     */
    public boolean isAppliedToSubtypes()
    {
        return appliedToSubtypes;
    }

    /**
     * Returns the client type for this rule.
     * 
     * @return the client type or <code>null</code> if unspecific.
     */
    public ClientType getClientType()
    {
        return clientType;
    }

    // Print:

    /**
     * Dumps a textual representation of this rule on the provided writer.
     * 
     * @param details
     *            whether to dump details or not.
     * @param out
     *            the writer to write on.
     * @param indent
     *            the indentation.
     */
    public void dumpOn(boolean details, PrintWriter out, String indent)
    {
        out.print("InvokeRule \"");
        out.print(classNamePattern);
        out.print("\", \"");
        out.print(methodNamePattern);
        out.print("\"");
        if (signature != null)
        {
            out.print(", \"");
            out.print(signature);
            out.print("\"");
        }
        // The declaring method rule is printed only in the short form.
        if (!details && methodRule != null)
        {
            out.print(" in ");
            methodRule.dumpOn(details, out, indent);
        }
        ClientType clientType = getClientType();
        out.print("set by ");
        // A null client type prints as "<default>".
        out.print(clientType != null ? String.valueOf(clientType) : "<default>");
    }

    // Fields:

    /**
     * The pattern to be matched against the name of the class declaring the invoked method.
     * 
     * @see #getClassNamePattern()
     */
    private final Pattern classNamePattern;

    /**
     * The pattern to be matched against the name of the method that this rule applies to.
     * 
     * @see #getMethodNamePattern()
     */
    private final Pattern methodNamePattern;

    /**
     * The signature of the method that this rule applies to.
     * 
     * @see #getSignature()
     */
    private final String signature;

    /**
     * The method rule declaring this rule.
     * 
     * @see #getMethodRule()
     */
    private MethodRule methodRule;

    /**
     * The client type that has set this rule.
     * 
     * @see #getClientType()
     */
    private final ClientType clientType;

    /**
     * Whether the rule applies to subtypes of the declaring class or not.
     * 
     * @see #isAppliedToSubtypes()
     */
    private final boolean appliedToSubtypes;
}
