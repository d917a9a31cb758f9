package com.pelnotor.pid;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a requests XML data.
 */
public class RequestParser extends DefaultHandler
{

	public void parse(String xml) throws ParserConfigurationException,
			SAXException, IOException
	{

		// Reset the parser's properties
		reset();

		// Check that XML data was specified
		if (xml == null || xml.length() == 0)
			return;

		// Create SAX parser
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

		// Do not resolve external entities or DTDs
		saxParserFactory.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities", false);
		saxParserFactory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Create input source
		StringReader stringReader = new StringReader(xml);
		InputSource inputSource = new InputSource(stringReader);

		// Perform parsing
		SAXParser saxParser = saxParserFactory.newSAXParser();
		saxParser.parse(inputSource, this);
	}

	public String getVersion()
	{
		return version;
	}

	public String getAction()
	{
		return action;
	}

	public String getRegistrationKey()
	{
		return registrationKey;
	}

	public String getDeviceID()
	{
		return deviceID;
	}

	public String getAdditionalData()
	{
		return additionalData;
	}

	public Map<String, SubDevice> getSubDevices()
	{
		return subDevices;
	}

	public void reset()
	{

		version = "";
		action = "";
		registrationKey = "";
		deviceID = "";
		additionalData = "";
		subDevices = new Hashtable<String, SubDevice>();
	}

	@Override
	public void startElement(String uri, String local_name, String qname,
			Attributes atts) throws SAXException
	{

		// Reset sub-device specific elements
		if (qname.equalsIgnoreCase("device"))
		{

			// Reset sub-device properties
			subDeviceID = "";
			subDeviceKey = "";
			subDeviceAttributes = null;
		}
		else if (qname.equalsIgnoreCase("attribute"))
		{

			// Reset sub-device attribute properties
			attributeName = "";
		}

		// Reset the text buffer for the element being parsed
		textBuffer = null;
	}

	@Override
	public void endElement(String uri, String local_name, String qname)
			throws SAXException
	{

		String elementValue = "";
		if (textBuffer != null)
			elementValue = textBuffer.toString().trim();

		if (qname.equalsIgnoreCase("version"))
		{

			// The version number
			version = elementValue;
		}
		else if (qname.equalsIgnoreCase("action"))
		{

			// Retrieve action
			action = elementValue;
		}
		else if (qname.equalsIgnoreCase("registrationkey"))
		{

			// Retrieve the registration key
			registrationKey = elementValue;
		}
		else if (qname.equalsIgnoreCase("deviceid"))
		{

			// Retrieve the device ID
			deviceID = elementValue;
		}
		else if (qname.equalsIgnoreCase("additionaldata"))
		{

			// Retrieve additional data
			additionalData = elementValue;
		}
		else if (qname.equalsIgnoreCase("id"))
		{

			// The ID of the current sub-device that is being parsed
			subDeviceID = elementValue;

			// Create attribute collection
			subDeviceAttributes = new Hashtable<String, String>();
		}
		else if (qname.equalsIgnoreCase("key"))
		{

			// The key of the current sub-device that is being parsed
			subDeviceKey = elementValue;
		}
		else if (qname.equalsIgnoreCase("name"))
		{

			// The name of the current attribute that is being parsed
			attributeName = elementValue;
		}
		else if (qname.equalsIgnoreCase("value"))
		{

			// Add the attribute name and value
			subDeviceAttributes.put(attributeName, elementValue);
		}
		else if (qname.equalsIgnoreCase("device"))
		{

			// Store the sub-device
			subDevices.put(subDeviceID, new SubDevice(subDeviceID, subDeviceKey,
					subDeviceAttributes));
		}

		// Reset the text buffer after the element has been parsed
		textBuffer = null;
	}

	@Override
	public void characters(char[] buffer, int start, int length)
			throws SAXException
	{

		// Add the data to the current text buffer
		if (textBuffer == null)
			textBuffer = new StringBuffer();

		// Append the text
		textBuffer.append(buffer, start, length);
	}

	@Override
	public void error(SAXParseException ex) throws SAXParseException
	{

		throw ex;
	}

	/**
	 * The version
	 */
	private String version;

	/**
	 * The action being performed
	 */
	private String action;

	/**
	 * The registration key
	 */
	private String registrationKey;

	/**
	 * The device ID
	 */
	private String deviceID;

	/**
	 * Any additional data
	 */
	private String additionalData;

	/**
	 * Any sub-devices
	 */
	private Hashtable<String, SubDevice> subDevices = null;

	/**
	 * The current sub-device being parsed
	 */
	private String subDeviceID = "";

	/**
	 * The current sub-device key
	 */
	private String subDeviceKey = "";

	/**
	 * The current attribute being parsed
	 */
	private String attributeName = "";

	/**
	 * Any sub-device specific attributes
	 */
	private Hashtable<String, String> subDeviceAttributes = null;

	/**
	 * The current text buffer of data for an element
	 */
	private StringBuffer textBuffer;
}
