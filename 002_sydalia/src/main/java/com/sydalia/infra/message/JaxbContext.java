/*
 * Converts message objects to XML and back through a JAXB context. The context is either one
 * shared instance built from the whole entities package or a separate instance bound to a single
 * class. Each marshal overload writes formatted output; objects without @XmlRootElement are first
 * wrapped in a JAXBElement whose tag comes from getXmlTagName. A new Marshaller or Unmarshaller is
 * created on every call, and only the context itself is shared between callers. Unmarshalling from
 * a stream returns a JaxbError on a JAXB failure, while the other paths throw InfraException.
 */
package com.sydalia.infra.message;

import com.sydalia.infra.message.entities.JaxbError;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Converts message objects to and from xml using JAXB.
 */
public class JaxbContext {
	private static final String PACKAGE_NAME = "com.sydalia.infra.message.entities";
	private static JaxbContext m_instance = null;

	private JAXBContext m_context;

	private Marshaller getMarshaller() throws JAXBException {
		Marshaller marshaller = m_context.createMarshaller();
		// Formatted output indents the XML, and the fragment flag makes JAXB leave out the leading
		// XML declaration so the result can sit inside a larger document.
		marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);
		marshaller.setProperty("jaxb.fragment", Boolean.TRUE);
		return marshaller;
	}

	private Unmarshaller getUnmarshaller() throws JAXBException {
		Unmarshaller unmarshaller = m_context.createUnmarshaller();
		return unmarshaller;
	}

	private JaxbContext() throws PssInternalException {
		try {
			// Building from a package name makes JAXB resolve the entity classes of that package,
			// so the shared instance can handle any of them.
			m_context = JAXBContext.newInstance(PACKAGE_NAME);
		} catch (JAXBException e) {
			throw new InfraException(e, "A JAXB exception occured.");
		}
	}

	public JaxbContext(Class<?> clazz) throws PssInternalException {
		try {
			m_context = JAXBContext.newInstance(clazz);
		} catch (JAXBException e) {
			throw new InfraException(e, "A JAXB exception occured.");
		}
	}

	/**
	 * Creates the package-wide context on the first call and reuses it afterwards; the method is
	 * synchronized so concurrent first calls build only one instance.
	 */
	public static synchronized JaxbContext getInstance()
			throws PssInternalException {
		if (m_instance == null) {
			m_instance = new JaxbContext();
		}
		return m_instance;
	}

	// Tag name from @XmlRootElement if present, otherwise from @XmlType;
	// an empty name falls back to the simple class name.
	private String getXmlTagName(MessageObjectInterface object) {
		String res;
		if (object.getClass().getAnnotation(XmlRootElement.class) != null) {
			res = object.getClass().getAnnotation(XmlRootElement.class).name();
		} else {
			res = object.getClass().getAnnotation(XmlType.class).name();
		}
		if ("".equals(res)) {
			res = object.getClass().getSimpleName();
		}
		return res;
	}

	public void marshal(MessageObjectInterface object, OutputStream output)
			throws PssInternalException {
		try {
			if (object.getClass().getAnnotation(XmlRootElement.class) != null) {
				getMarshaller().marshal(object, output);
			} else {
				// JAXB cannot marshal an object without a root element annotation, so the object
				// is wrapped under a tag with no namespace.
				JAXBElement<?> element = new JAXBElement(
						new QName("", getXmlTagName(object)),
						object.getClass(), object);
				getMarshaller().marshal(element, output);
			}
		} catch (JAXBException jaxbe) {
			throw new InfraException(jaxbe, "JAXB error");
		}
	}

	public void marshal(MessageObjectInterface object, String fileName)
			throws PssInternalException {
		// Both the file-name and File overloads end up writing through the OutputStream overload.
		marshal(object, new File(fileName));
	}

	public void marshal(MessageObjectInterface object, File file)
			throws PssInternalException {
		try {
			FileOutputStream fout = new FileOutputStream(file);
			marshal(object, fout);
			fout.close();
		} catch (IOException ioe) {
			throw new InfraException(ioe, "failed printing xml to file ("
					+ file.getName() + ")");
		}
	}

	public void marshal(MessageObjectInterface object, Result result)
			throws PssInternalException {
		try {
			if (object.getClass().getAnnotation(XmlRootElement.class) != null) {
				getMarshaller().marshal(object, result);
			} else {
				JAXBElement<?> element = new JAXBElement(
						new QName("", getXmlTagName(object)),
						object.getClass(), object);
				getMarshaller().marshal(element, result);
			}
		} catch (JAXBException jaxbe) {
			throw new InfraException(jaxbe, "JAXB error");
		}
	}

	@SuppressWarnings( { "unchecked" })
	public MessageObjectInterface unmarshal(Source source, Class theClass)
			throws PssInternalException {
		try {
			// Binding to the declared class lets elements that are not registered roots be read;
			// the object is then taken out of the JAXBElement wrapper.
			JAXBElement<?> element = (getUnmarshaller()).unmarshal(source,
					theClass);
			return (MessageObjectInterface) element.getValue();
		} catch (JAXBException jaxbe) {
			throw new InfraException(jaxbe, "JAXB error");
		}
	}

	public MessageObjectInterface unmarshal(InputStream input)
			throws PssInternalException {
		try {
			return (MessageObjectInterface) (getUnmarshaller()).unmarshal(input);
		} catch (JAXBException jaxbe) {
			// Unlike the other unmarshal overloads, a JAXB failure here is returned as a JaxbError
			// holding the JAXB message instead of being thrown, so callers must check the type of
			// the result.
			return getError(jaxbe.getMessage());
		}
	}

	public MessageObjectInterface unmarshal(File file)
			throws PssInternalException {
		try {
			return (MessageObjectInterface) (getUnmarshaller()).unmarshal(file);
		} catch (JAXBException jaxbe) {
			throw new InfraException(jaxbe, "JAXB error");
		}
	}

	private JaxbError getError(String input) {
		JaxbError error = new JaxbError();
		error.setDescription(input);
		return error;
	}

}
