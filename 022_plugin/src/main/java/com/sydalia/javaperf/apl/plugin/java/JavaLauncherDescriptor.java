package com.sydalia.javaperf.apl.plugin.java;

import com.sydalia.javaperf.apl.plugin.command.Parameters;
import com.sydalia.javaperf.apl.plugin.java.transformer.JavaTransformer;
import com.sydalia.javaperf.apl.plugin.java.transformer.Transformer;
import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Describes how a java launcher is chosen and set up: an optional class name, its parameters, and
 * an ordered list of java transformers (jvm-settings). It can also write itself back out as XML.
 */
public class JavaLauncherDescriptor
    implements XMLGenerator {


    /**
     * Creates a new JavaLauncherDescriptor.
     */
    public JavaLauncherDescriptor() {
        super();
        // The class name stays null and the transformer list stays empty until something is set or
        // added.
        parameters = new Parameters();
    }


    /**
     * Creates a new JavaLauncherDescriptor.
     *
     * @param xmlPath
     *          the path to this java launcher; assumed not null.
     * @param javaLauncherXPath
     *          the java launcher XPath; assumed not null.
     * @param javaTransformers
     *          the shared java transformers by id, used to resolve references;
     *          assumed not null.
     */
    public JavaLauncherDescriptor(XMLPath xmlPath, XPath javaLauncherXPath, Map javaTransformers) {
        super();

        // A missing "class" element leaves the class name null instead of failing.
        setJavaLauncherClassName(StringUtilities.trim(javaLauncherXPath.getStringIf("class")));

        parameters = new Parameters(xmlPath, javaLauncherXPath);

        // Inline jvm-settings and jvm-settings-ref elements are read in document order, and the
        // list keeps that order.
        Iterator xPathIterator = javaLauncherXPath.getIterator("jvm-settings|jvm-settings-ref");
        // Only inline jvm-settings elements count toward this index, so each one's XMLPath points
        // at the matching inline element even when references are mixed in.
        int index = 0;
        while (xPathIterator.hasNext()) {
            XPath javaTransformerRefXPath = (XPath)xPathIterator.next();
            String name = javaTransformerRefXPath.getString("name(.)");
            if ("jvm-settings".equals(name)) {
                JavaTransformer javaTransformer =
                    new JavaTransformer(new XMLPath(xmlPath, "jvm-settings", index++), javaTransformerRefXPath);
                this.javaTransformers.add(javaTransformer);
            }
            else {
                String id = StringUtilities.trim(javaTransformerRefXPath.getStringIf("id"));
                // A reference whose id is not among the shared transformers is skipped without any
                // error. A resolved reference adds the shared instance itself, not a copy.
                JavaTransformer javaTransformer = (JavaTransformer)javaTransformers.get(id);
                if (javaTransformer != null) {
                    this.javaTransformers.add(javaTransformer);
                }
            }
        }
    }


    /**
     * Creates a new JavaLauncherDescriptor.
     *
     * @param that
     *          the java launcher descriptor from which to create this new one;
     *          or null for an empty one.
     */
    public JavaLauncherDescriptor(JavaLauncherDescriptor that) {
        this(that, null);
    }


    /**
     * Creates a new, bound JavaLauncherDescriptor.
     *
     * @param that
     *          the java launcher descriptor from which to create this new one;
     *          or null for an empty one.
     * @param ruleContext
     *          the rule context used to bind entities within that; or null to
     *          copy them unbound.
     */
    private JavaLauncherDescriptor(JavaLauncherDescriptor that, RuleContext ruleContext) {
        super();

        // When binding, the class name is expanded through the rule context. Without a context it
        // is copied as it is.
        this.javaLauncherClassName = (that == null) ? null : (ruleContext == null) ? that.javaLauncherClassName : ruleContext.expand(that.javaLauncherClassName);

        // Each copy gets its own Parameters, either copied or bound, so changing the copy never
        // changes the parameters of that.
        parameters = (that == null) ? new Parameters() : (ruleContext == null) ? new Parameters(that.parameters) : that.parameters.bind(ruleContext);

        Iterator javaTransformerIterator = ((that == null) ? Collections.EMPTY_LIST : that.javaTransformers).iterator();
        while (javaTransformerIterator.hasNext()) {
            JavaTransformer javaTransformer = (JavaTransformer)javaTransformerIterator.next();
            if (ruleContext != null) {
                javaTransformer = javaTransformer.bind(ruleContext);
            }
            // addJavaTransformer stores a copy, so this descriptor never shares transformer
            // instances with that.
            addJavaTransformer(javaTransformer);
        }

        // Transformers are sorted most specific first only when bound. An unbound copy keeps its
        // source order.
        if (ruleContext != null) {
            Collections.sort(javaTransformers, Transformer.COMPARE_BY_SPECIFICITY_DESCENDING);
        }
    }


    /**
     * Answers the java launcher class name.
     *
     * @return
     *          the java launcher class name or null if none is set.
     */
    public String getJavaLauncherClassName() {
        return javaLauncherClassName;
    }


    /**
     * Sets the java launcher class name.
     *
     * @param javaLauncherClassName
     *          the java launcher class name or null to clear it.
     */
    public void setJavaLauncherClassName(String javaLauncherClassName) {
        this.javaLauncherClassName = javaLauncherClassName;
    }


    /**
     * Answers the parameters.
     *
     * @return
     *          the parameters; not null.
     */
    public Parameters getParameters() {
        return parameters;
    }


    /**
     * Answers a read-only list of the java transformers.
     *
     * @return
     *          the read-only list of the java transformers; not null.
     */
    public List getJavaTransformers() {
        // This is a live read-only view of the list, so later additions show up in it.
        return unmodifiableJavaTransformers;
    }


    /**
     * Adds a copy of the given java transformer.
     *
     * @param javaTransformer
     *          the java transformer to add; assumed not null.
     */
    public void addJavaTransformer(JavaTransformer javaTransformer) {
        // The caller's instance is not stored, so later changes to it do not affect this
        // descriptor.
        javaTransformers.add(new JavaTransformer(javaTransformer));
    }


    /**
     * Finds the most specific java transformer matching the given context and
     * mode.
     *
     * @param javaLauncherContext
     *          the java launcher context used to run the rules; assumed not
     *          null.
     * @param mode
     *          the mode to match.
     * @return
     *          the java transformer or null if not found.
     */
    public JavaTransformer findJavaTransformer(JavaLauncherContext javaLauncherContext, String mode) {
        // Every transformer is bound to the launcher's rule context before matching. The stored
        // list is left as it was.
        List javaLaunchers = new LinkedList();
        Iterator javaLauncherIterator = javaTransformers.iterator();
        while (javaLauncherIterator.hasNext()) {
            JavaTransformer javaTransformer = (JavaTransformer)javaLauncherIterator.next();
            javaLaunchers.add(javaTransformer.bind(javaLauncherContext.getRuleContext()));
        }
        // The most specific transformer is tried first, so when several match, the first match
        // wins.
        Collections.sort(javaLaunchers, Rule.COMPARE_BY_SPECIFICITY_DESCENDING);
        JavaTransformer found = null;
        javaLauncherIterator = javaLaunchers.iterator();
        while ((found == null) && javaLauncherIterator.hasNext()) {
            JavaTransformer javaTransformer = (JavaTransformer)javaLauncherIterator.next();
            if (javaTransformer.matches(javaLauncherContext, mode)) {
                found = javaTransformer;
            }
        }
        return found;
    }


    /**
     * Returns a new descriptor whose class name, parameters and transformers are all bound to the
     * given rule context. This descriptor is not changed.
     */
    public JavaLauncherDescriptor bind(RuleContext ruleContext) {
        return new JavaLauncherDescriptor(this, ruleContext);
    }


    /* (non-Javadoc)
     * @see com.sydalia.javaperf.lib.xml.XMLGenerator#generateXML(
     * com.sydalia.javaperf.lib.xml.XMLWriter) */
    public void generateXML(XMLWriter out) throws XMLWriterException, IOException, Exception {
        // Only the class and parameters are written out, not the transformers. The finally block
        // closes the java-launcher element even when writing fails partway.
        out.start("java-launcher");
        try {
            if (javaLauncherClassName != null) {
                out.start("class");
                out.print(javaLauncherClassName);
                out.end();
            }
            parameters.generateXML(out);
        }
        finally {
            out.end();
        }
    }


    private String javaLauncherClassName;

    private final Parameters parameters;

    private final List javaTransformers = new LinkedList();

    private final List unmodifiableJavaTransformers = Collections.unmodifiableList(javaTransformers);
}
