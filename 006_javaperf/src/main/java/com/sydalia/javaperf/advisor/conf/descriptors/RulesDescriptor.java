/*
 * Describes to Castor how a "rules" XML element, in a fixed namespace, maps onto the Rules class,
 * with a sequence holding one repeating "rule" child. The constructor builds the single field
 * descriptor and its handler, which reads the list through getRule, appends each parsed child with
 * addRule, clears with removeAllRule and creates fresh Rule objects. A field validator then
 * demands at least one rule. The Class objects for Rules and Rule are resolved lazily through
 * classForName and cached in static fields shared by every instance.
 */
package com.sydalia.javaperf.advisor.conf.descriptors;

import com.sydalia.javaperf.advisor.conf.Rule;
import com.sydalia.javaperf.advisor.conf.Rules;

import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;

/**
 * Classe de descrição para o <Rules> ... </Rules>
 * usada pelo Castor para gerar os descritores de XML
 * que contem as regras do advisor.
 * 
 */
public class RulesDescriptor extends XMLClassDescriptorImpl 
{


    /**
     * Field _elementDefinition
     */
    private boolean _elementDefinition;

    /**
     * Field _nsPrefix
     */
    private java.lang.String _nsPrefix;

    /**
     * Field _nsURI
     */
    private java.lang.String _nsURI =
        "http://www.veritas.com/indepth/j2ee/SmarTuneConfigurator";

    /**
     * Field _xmlName
     */
    private java.lang.String _xmlName = "rules";

    /**
     * Field _identity
     */
    private org.exolab.castor.xml.XMLFieldDescriptor _identity;

    /**
     * Field ruleClass
     */
    static java.lang.Class ruleClass;

	/**
	 * Field rulesClass
	 */
	static java.lang.Class rulesClass;
    
    
    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Method isElementDefinition
     */
    public boolean isElementDefinition()
    {
        return _elementDefinition;
    }

    /**
     * Method getNameSpaceURI
     */
    public java.lang.String getNameSpaceURI()
    {
        return _nsURI;
    }

    /**
     * Method getXMLName
     */
    public java.lang.String getXMLName()
    {
        return _xmlName;
    }

    /**
     * Method getIdentity
     */
    public org.exolab.castor.mapping.FieldDescriptor getIdentity()
    {
        return _identity;
    }

    /**
     * Method getJavaClass
     */
    public java.lang.Class getJavaClass()
    {
        // Resolves Rules on the first call and caches it in the shared static field; if the class
        // is absent, classForName raises NoClassDefFoundError here.
        return ( rulesClass == null) ? 
			(rulesClass = classForName( "com.sydalia.javaperf.advisor.conf.Rules" ) ) 
			: rulesClass;
    }

    /**
     * Method getNameSpacePrefix
     */
    public java.lang.String getNameSpacePrefix()
    {
        return _nsPrefix;
    }

    /**
     * Method getValidator
     */
    public org.exolab.castor.xml.TypeValidator getValidator()
    {
        // The descriptor itself is handed back as the type validator, relying on the validation
        // logic it inherits from XMLClassDescriptorImpl.
        return this;
    }

    /**
     * Method getAccessMode
     */
    public org.exolab.castor.mapping.AccessMode getAccessMode()
    {
        return null;
    }

    /**
     * Constructor
     */
    public RulesDescriptor()
    {
        super();
        // Makes isElementDefinition report true, so this descriptor stands for an element rather
        // than a type.
        _elementDefinition = true;
        // Child elements must follow declared order; the rule field is registered into this
        // sequence below.
        setCompositorAsSequence();
        
        XMLFieldDescriptorImpl  desc = null;
        org.exolab.castor.mapping.FieldHandler handler = null;
        org.exolab.castor.xml.FieldValidator fieldValidator = null;
        
        //-- initialize element descriptors
        
        //-- _rule
        desc = new XMLFieldDescriptorImpl( ruleClass == null ? ( ruleClass = classForName("com.sydalia.javaperf.advisor.conf.Rule")) : ruleClass, 
            "_ruleList", "rule", org.exolab.castor.xml.NodeType.Element);
        	handler = new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue( java.lang.Object object )
                throws IllegalStateException
            {
                Rules target = (Rules) object;
                // Used when writing XML: whatever getRule returns is what gets emitted as rule
                // children.
                return target.getRule();
            }
            public void setValue( java.lang.Object object, java.lang.Object value)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Rules target = (Rules) object;
                    // Each parsed rule element appends one Rule; any failure, including a wrong
                    // value type, resurfaces as IllegalStateException carrying only the cause's
                    // text.
                    target.addRule( (Rule) value);
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public void resetValue(Object object)
                throws IllegalStateException, IllegalArgumentException
            {
                try {
                    Rules target = (Rules) object;
                    // Resetting clears the entire list, not a single entry.
                    target.removeAllRule();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex.toString());
                }
            }
            public java.lang.Object newInstance( java.lang.Object parent ) {
                // Every rule element gets a new empty Rule, whatever the parent.
                return new Rule();
            }
        };
        desc.setSchemaType("com.sydalia.javaperf.advisor.conf.Rule");
        desc.setHandler(handler);
        desc.setNameSpaceURI("http://www.veritas.com/indepth/j2ee/SmarTuneConfigurator");
        desc.setRequired(true);
        // Repeated rule elements all collect into the one _ruleList field instead of overwriting
        // each other.
        desc.setMultivalued(true);
        addFieldDescriptor(desc);
        addSequenceElement(desc);
        
        //-- validation code for: _rule
        fieldValidator = new org.exolab.castor.xml.FieldValidator();
        // With setRequired above, a rules element with zero rule children fails validation.
        fieldValidator.setMinOccurs(1);
        desc.setValidator(fieldValidator);
    }
    
    /**
     * Carrega a classe pelo nome; falha com NoClassDefFoundError se ela nao existir.
     */
    static java.lang.Class classForName(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Turns the checked ClassNotFoundException into an Error with the original kept as
            // cause, so getJavaClass and the constructor need no throws clause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
