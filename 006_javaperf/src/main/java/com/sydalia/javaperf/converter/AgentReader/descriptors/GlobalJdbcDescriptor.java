/*
 * Tells Castor how a GlobalJdbc object maps to the XML element globalJdbc. The constructor
 * registers four field descriptors in order: the string attribute srname, the optional int
 * attribute responseCount, the optional double attribute responseTotal, and a repeated
 * SqlStatement child element. Each descriptor pairs a handler, which reads and writes through
 * GlobalJdbc's accessors, with a validator for that field. Marshalling calls getValue on each
 * handler, and unmarshalling calls newInstance and setValue, so changing a GlobalJdbc accessor
 * means updating the matching handler here.
 */
package com.sydalia.javaperf.converter.AgentReader.descriptors;

import com.sydalia.javaperf.converter.AgentReader.GlobalJdbc;

import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.xml.FieldValidator;
import org.exolab.castor.xml.NodeType;
import org.exolab.castor.xml.XMLFieldDescriptor;
import org.exolab.castor.xml.XMLFieldHandler;
import org.exolab.castor.xml.util.XMLClassDescriptorImpl;
import org.exolab.castor.xml.util.XMLFieldDescriptorImpl;
import org.exolab.castor.xml.validators.DoubleValidator;
import org.exolab.castor.xml.validators.IntValidator;
import org.exolab.castor.xml.validators.StringValidator;

/**
 * Class GlobalJdbcDescriptor.
 * 
 */
public class GlobalJdbcDescriptor extends XMLClassDescriptorImpl {

	/** Field _elementDefinition. */
	private boolean _elementDefinition;

	/** Field _nsPrefix. */
	private String _nsPrefix;

	/** Field _nsURI. */
	private String _nsURI;

	/** Field _xmlName. */
	private String _xmlName;

	/** Field _identity. */
	private XMLFieldDescriptor _identity;

	public GlobalJdbcDescriptor() {
		super();
		// The XML element name that Castor matches and writes for GlobalJdbc objects.
		_xmlName = "globalJdbc";
		_elementDefinition = true;

		// -- set grouping compositor
		setCompositorAsSequence();
		XMLFieldDescriptorImpl desc = null;
		FieldHandler handler = null;
		FieldValidator fieldValidator = null;
		// -- initialize attribute descriptors

		desc = new XMLFieldDescriptorImpl(java.lang.String.class, "_srname",
				"srname", NodeType.Attribute);
		desc.setImmutable(true);
		handler = new XMLFieldHandler() {
			public Object getValue(Object object) throws IllegalStateException {
				GlobalJdbc target = (GlobalJdbc) object;
				return target.getSrname();
			}

			public void setValue(Object object, Object value)
					throws IllegalStateException, IllegalArgumentException {
				try {
					GlobalJdbc target = (GlobalJdbc) object;
					target.setSrname((String) value);
				} catch (Exception ex) {
					// Any failure, including a value that is not a String, reaches Castor only as
					// an IllegalStateException carrying the original message.
					throw new IllegalStateException(ex.toString());
				}
			}

			public Object newInstance(Object parent) {
				// An attribute value is set directly, so there is no child object to create.
				return null;
			}
		};
		desc.setSchemaType("string");
		desc.setHandler(handler);
		desc.setMultivalued(false);
		addFieldDescriptor(desc);

		// -- validation code for: _srname
		fieldValidator = new FieldValidator();
		{ // -- local scope
			StringValidator typeValidator = new StringValidator();
			fieldValidator.setValidator(typeValidator);
			// "preserve" keeps the attribute text exactly as written, without trimming or
			// collapsing spaces.
			typeValidator.setWhiteSpace("preserve");
		}
		desc.setValidator(fieldValidator);
		// -- initialize attribute descriptors

		desc = new XMLFieldDescriptorImpl(java.lang.Integer.TYPE,
				"_responseCount", "responseCount", NodeType.Attribute);
		handler = new XMLFieldHandler() {
			public Object getValue(Object object) throws IllegalStateException {
				GlobalJdbc target = (GlobalJdbc) object;
				// Returning null for an unset count makes Castor leave the attribute out rather
				// than write 0.
				if (!target.hasResponseCount())
					return null;
				return new java.lang.Integer(target.getResponseCount());
			}

			public void setValue(Object object, Object value)
					throws IllegalStateException, IllegalArgumentException {
				try {
					GlobalJdbc target = (GlobalJdbc) object;
					// if null, use delete method for optional primitives
					if (value == null) {
						// A null from Castor clears the has-flag, mirroring the null that getValue
						// returns when the flag is unset.
						target.deleteResponseCount();
						return;
					}
					target.setResponseCount(((java.lang.Integer) value)
							.intValue());
				} catch (Exception ex) {
					throw new IllegalStateException(ex.toString());
				}
			}

			public Object newInstance(Object parent) {
				return null;
			}
		};
		desc.setSchemaType("int");
		desc.setHandler(handler);
		desc.setMultivalued(false);
		addFieldDescriptor(desc);

		// -- validation code for: _responseCount
		fieldValidator = new FieldValidator();
		{ // -- local scope
			IntValidator typeValidator = new IntValidator();
			fieldValidator.setValidator(typeValidator);
			// The bounds are the full int range, so any value that parsed as an int passes this
			// check.
			typeValidator.setMinInclusive(-2147483648);
			typeValidator.setMaxInclusive(2147483647);
		}
		desc.setValidator(fieldValidator);
		// -- initialize attribute descriptors

		desc = new XMLFieldDescriptorImpl(java.lang.Double.TYPE,
				"_responseTotal", "responseTotal", NodeType.Attribute);
		handler = new XMLFieldHandler() {
			public Object getValue(Object object) throws IllegalStateException {
				GlobalJdbc target = (GlobalJdbc) object;
				if (!target.hasResponseTotal())
					return null;
				return new java.lang.Double(target.getResponseTotal());
			}

			public void setValue(Object object, Object value)
					throws IllegalStateException, IllegalArgumentException {
				try {
					GlobalJdbc target = (GlobalJdbc) object;
					// if null, use delete method for optional primitives
					if (value == null) {
						target.deleteResponseTotal();
						return;
					}
					target.setResponseTotal(((java.lang.Double) value)
							.doubleValue());
				} catch (Exception ex) {
					throw new IllegalStateException(ex.toString());
				}
			}

			public Object newInstance(Object parent) {
				return null;
			}
		};
		desc.setSchemaType("double");
		desc.setHandler(handler);
		desc.setMultivalued(false);
		addFieldDescriptor(desc);

		// -- validation code for: _responseTotal
		fieldValidator = new FieldValidator();
		{ // -- local scope
			DoubleValidator typeValidator = new DoubleValidator();
			fieldValidator.setValidator(typeValidator);
			// The bounds equal plus and minus Double.MAX_VALUE, so any finite double passes.
			typeValidator.setMinInclusive(-1.7976931348623157E+308);
			typeValidator.setMaxInclusive(1.7976931348623157E+308);
		}
		desc.setValidator(fieldValidator);
		// -- initialize element descriptors

		desc = new XMLFieldDescriptorImpl(
				com.sydalia.javaperf.converter.AgentReader.SqlStatement.class,
				"_sqlStatementList", "SqlStatement", NodeType.Element);
		handler = new XMLFieldHandler() {
			public Object getValue(Object object) throws IllegalStateException {
				GlobalJdbc target = (GlobalJdbc) object;
				return target.getSqlStatement();
			}

			public void setValue(Object object, Object value)
					throws IllegalStateException, IllegalArgumentException {
				try {
					GlobalJdbc target = (GlobalJdbc) object;
					// Castor calls this once for each SqlStatement child it reads, so the
					// statements are appended in document order.
					target.addSqlStatement(
							(com.sydalia.javaperf.converter.AgentReader.SqlStatement) value);
				} catch (Exception ex) {
					throw new IllegalStateException(ex.toString());
				}
			}

			public void resetValue(Object object)
					throws IllegalStateException, IllegalArgumentException {
				try {
					GlobalJdbc target = (GlobalJdbc) object;
					// Castor uses resetValue to empty the whole statement list in one call.
					target.removeAllSqlStatement();
				} catch (Exception ex) {
					throw new IllegalStateException(ex.toString());
				}
			}

			public Object newInstance(Object parent) {
				// Castor fills this new SqlStatement from the child element before handing it to
				// setValue.
				return new com.sydalia.javaperf.converter.AgentReader.SqlStatement();
			}
		};
		desc.setSchemaType(
				"com.sydalia.javaperf.converter.AgentReader.SqlStatement");
		desc.setHandler(handler);
		desc.setMultivalued(true);
		addFieldDescriptor(desc);
		// Registering the field in the sequence makes SqlStatement elements part of the ordered
		// content declared by setCompositorAsSequence.
		addSequenceElement(desc);

		// -- validation code for: _sqlStatementList
		fieldValidator = new FieldValidator();
		// Zero SqlStatement children is valid, and with no maximum set, any count is accepted.
		fieldValidator.setMinOccurs(0);
		desc.setValidator(fieldValidator);
	}

	public org.exolab.castor.mapping.AccessMode getAccessMode() {
		// Returns null, so no access mode is declared for this class.
		return null;
	}

	public org.exolab.castor.mapping.FieldDescriptor getIdentity() {
		// _identity is never assigned in this class, so this returns null and GlobalJdbc has no
		// identity field.
		return _identity;
	}

	public java.lang.Class getJavaClass() {
		return com.sydalia.javaperf.converter.AgentReader.GlobalJdbc.class;
	}

	public java.lang.String getNameSpacePrefix() {
		// _nsPrefix and _nsURI are never assigned, so the element is read and written without a
		// namespace.
		return _nsPrefix;
	}

	public java.lang.String getNameSpaceURI() {
		return _nsURI;
	}

	public org.exolab.castor.xml.TypeValidator getValidator() {
		// The descriptor serves as its own type validator, checking the field validators
		// registered in the constructor.
		return this;
	}

	public java.lang.String getXMLName() {
		return _xmlName;
	}

	public boolean isElementDefinition() {
		return _elementDefinition;
	}

}
