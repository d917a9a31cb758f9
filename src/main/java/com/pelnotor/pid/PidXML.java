package com.pelnotor.pid;

import com.megginson.sax.XMLWriter;
import com.pelnotor.utility.SessionID;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * PositiveID Servlet 
 */
public final class PidXML extends HttpServlet
{

	private static final String PID_ACTION_REGISTER = "register";

	private static final String PID_ACTION_AUTHENTICATE = "authenticate";

	/**
	 * Error messages
	 */

	private static final String PID_ERROR_DISABLED = "PID_ERROR_DISABLED";

    private static final String PID_ERROR_XML = "PID_ERROR_XML";

	private static final String PID_ERROR_ACTION = "PID_ERROR_ACTION";

	private static final String PID_ERROR_DEVICE_NOT_REGISTERED = "PID_ERROR_DEVICE_NOT_REGISTERED";

	private static final String PID_ERROR_NO_REGISTRATION_KEY = "PID_ERROR_NO_REGISTRATION_KEY";

	private static final String PID_ERROR_NO_DEVICE_ID = "PID_ERROR_NO_DEVICE_ID";

	private static final String PID_ERROR_NO_SUBDEVICES = "PID_ERROR_NO_SUBDEVICES";

	private static final String PID_ERROR_NO_SUBDEVICE_ID = "PID_ERROR_NO_SUBDEVICE_ID";

	private static final String PID_ERROR_NO_SUBDEVICE_KEY = "PID_ERROR_NO_SUBDEVICE_KEY";

	private static final String PID_ERROR_REGISTRATION_FAILED = "PID_ERROR_REGISTRATION_FAILED";

	private PidConfiguration configuration = PidConfiguration.getInstance();

	private static final Logger logger = Logger.getLogger(PidXML.class);

	/**
	 * Configures the service from the servlet's init-params and opens the database once, so that
	 * its tables exist.
	 */
	public void init() throws ServletException
	{
		String enabled = getInitParameter("enabled");
		configuration.setEnabled(enabled == null || Boolean.parseBoolean(enabled));

		String database = getInitParameter("database");
		if (database == null || database.equals("internal"))
			configuration.setPidDatabaseFactory(InternalPidDatabaseFactory.getInstance());
		else if (database.equals("mysql"))
			configuration.setPidDatabaseFactory(MySqlDatabaseFactory.getInstance());
		else if (database.equals("mssql"))
			configuration.setPidDatabaseFactory(MsSqlDatabaseFactory.getInstance());
		else if (database.equals("shipping"))
			configuration.setPidDatabaseFactory(ShippingDatabaseFactory.getInstance());
		else
			throw new UnavailableException("PositiveID: unknown database " + database + ".");

		configuration.setJdbcDriver(getInitParameter("jdbcDriver"));
		configuration.setJdbcURL(getInitParameter("jdbcURL"));
		configuration.setJdbcUsername(getInitParameter("jdbcUsername"));
		configuration.setJdbcPassword(getInitParameter("jdbcPassword"));

		// A policy only when required sub-device types are given
		String requiredSubDevices = getInitParameter("requiredSubDevices");
		DevicePolicyFactory policyFactory = null;
		if (requiredSubDevices != null)
		{
			Set<SubDevice.Type> requiredTypes = EnumSet.noneOf(SubDevice.Type.class);
			for (String type : requiredSubDevices.split(","))
				requiredTypes.add(SubDevice.Type.valueOf(type.trim()));
			policyFactory = new DevicePolicyFactoryImpl(requiredTypes);
		}
		configuration.setDevicePolicyFactory(policyFactory);

		if (!configuration.createPidDatabase().open())
			throw new UnavailableException("PositiveID: the database cannot be opened.");
	}
	
	/**
	 * Receives GET requests
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	/**
	 * Receives POST requests
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	/**
	 * Handles a request.
	 */
	private void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
	{

		// Force the request and response to UTF-8
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");

		// Disable cache
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);

		// Create XML writer
		PrintWriter out = response.getWriter();
		XMLWriter xmlWriter = new XMLWriter(out);

		try
		{

			// Start document
			xmlWriter.startDocument();
			xmlWriter.startElement("PIDResponse");

			// Check if the service is enabled
			if (!configuration.isEnabled())
			{

				error(xmlWriter, PID_ERROR_DISABLED);
			}
			else
			{

				// Create parser
				RequestParser parser = new RequestParser();
				String xml = null;

				try
				{

					// Retrieve the XML request from the "xml" parameter,
					// falling back to the raw query string.
					String encodedXML = request.getQueryString();
					if (encodedXML != null)
					{

						// Retrieve the "xml" parameter, which the container has already decoded
						xml = request.getParameter("xml");
					}
					else
					{

						// Retrieve the content as a stream
						ServletInputStream in = request.getInputStream();
						// A chunked request has no content length: it is read whole
						byte[] buffer = request.getContentLength() < 0 ? in.readAllBytes()
								: new byte[request.getContentLength()];
						int readCount;
						int lastOffset = 0;
						while ((readCount = in.read(buffer, lastOffset,
								Math.min(1024, buffer.length - lastOffset))) > 0)
						{

							lastOffset += readCount;
						}
						in.close();

						// Convert the string to UTF-8
						encodedXML = new String(buffer, "UTF-8");
					}

					// Decode the URL to account for any special characters
					if (xml == null)
						xml = URLDecoder.decode(encodedXML, "UTF-8");

					// Parse the request XML
					parser.parse(xml);
				}
				catch (Exception ex)
				{

					// Report the error
					xml = null;
					error(xmlWriter, PID_ERROR_XML);
				}

				// Check that the XML data was parsed successfully
				if (xml != null)
				{

					// Check if the client specified a forward address
					String deviceAddress = request
							.getHeader("X-Forwarded-For");
					if (deviceAddress == null || deviceAddress.length() == 0)
						deviceAddress = request.getRemoteAddr();

					// Process the request
					String action = parser.getAction();
					if (action.equalsIgnoreCase(PID_ACTION_REGISTER))
						register(deviceAddress, parser, xmlWriter);
					else if (action.equalsIgnoreCase(PID_ACTION_AUTHENTICATE))
						authenticate(deviceAddress, parser, xmlWriter);
					else
						error(xmlWriter, PID_ERROR_ACTION);
				}
			}

			xmlWriter.endElement("PIDResponse");
			xmlWriter.endDocument();
		}
		catch (SAXException e)
		{
			// something went wrong with the XML writer; lets silently ignore and
			// finish
		}

		// Close the output stream
		out.flush();
		out.close();
	}

	/**
	 * Sends an error response
	 */
	private void error(XMLWriter writer, String errorCode) throws SAXException
	{

		// Report error result
		writer.dataElement("Result", "FAIL");

		// Report the error, if there is one
		if (errorCode != null && errorCode.length() > 0)
		{

			writer.dataElement("Error", errorCode);

			// Log the error
			logger.info("PositiveID: Authentication failed, error: " + errorCode + ".");
		}
	}

	/**
	 * Attempts to register a device
	 */
	private void register(String deviceAddress, RequestParser parser,
			XMLWriter writer) throws SAXException
	{

		// Retrieve the registration key
		String registrationKey = parser.getRegistrationKey();

		// Retrieve the sub-devices
		Map<String, SubDevice> subDevices = parser.getSubDevices();

		// Check that a registration key and sub-devices were passed in
		if (registrationKey == null || registrationKey.length() == 0)
		{

			error(writer, PID_ERROR_NO_REGISTRATION_KEY);
			return;
		}
		else if (subDevices == null || subDevices.size() == 0)
		{

			error(writer, PID_ERROR_NO_SUBDEVICES);
			return;
		}
		else
		{

			// Validate that the sub devices have names and keys
			Iterator<SubDevice> iterator = subDevices.values().iterator();
			while (iterator.hasNext())
			{

				SubDevice subDevice = iterator.next();

				String name = subDevice.getName();
				String key = subDevice.getKey();

				if (name == null || name.length() == 0)
				{

					error(writer, PID_ERROR_NO_SUBDEVICE_ID);
					return;
				}
				else if (key == null || key.length() == 0)
				{

					error(writer, PID_ERROR_NO_SUBDEVICE_KEY);
					return;
				}
			}
		}

		// Check if the device is currently registered
		Device pidDevice = configuration.createPidDatabase().getDevice(
				registrationKey);
		if (pidDevice != null)
		{
			// Device is registered, set the sub-device values
			if (pidDevice.setSubDevices(subDevices))
			{

				// Remove the registration key so that the device can only be
				// registered once
				pidDevice.removeRegistrationKey();

				// Report success
				writer.dataElement("Result", "PASS");
				writer.dataElement("DeviceID", String.valueOf(pidDevice
						.getID()));
				
				logger.info(String.format( 
						"PositiveID: Registration successful for device %d.", 
						pidDevice.getID()));
			}
			else
			{
				// Report failure
				error(writer, PID_ERROR_REGISTRATION_FAILED);
			}
		}
		else
		{

			// Device is not registered
			error(writer, null);
			logger
					.info("PositiveID: Registration failed for device, error: No such device.");
		}
	}

	/**
	 * Attempts to authenticate a device
	 */
	private void authenticate(String deviceAddress, RequestParser parser,
			XMLWriter writer) throws SAXException
	{

		// Authentication success
		boolean success = false;

		Device pidDevice = null;
		Map<String, ? extends SubDevice> storedSubDevices = null;
		String sessionID = "";

		try
		{

			int deviceID;

			// Check that a device ID was passed in
			try
			{
				deviceID = Integer.parseInt(parser.getDeviceID());
			}
			catch (Exception ex)
			{
				error(writer, PID_ERROR_NO_DEVICE_ID);
				return;
			}

			// Retrieve the sub-devices
			Map<String, SubDevice> subDevices = parser.getSubDevices();
			if (subDevices == null || subDevices.size() == 0)
			{

				error(writer, PID_ERROR_NO_SUBDEVICES);
				return;
			}

			// Retrieve the existing device
			pidDevice = configuration.createPidDatabase().getDevice(deviceID,
					true);

			if (pidDevice != null)
			{
				storedSubDevices = pidDevice.getSubDevices();
			}

			if (storedSubDevices == null)
			{

				error(writer, PID_ERROR_DEVICE_NOT_REGISTERED);
				return;
			}

			// Assume success unless the policy or key comparison fails
			success = true;

			// Check if a subclass policy has been specified
			DevicePolicy devicePolicy = configuration.createDevicePolicy();
			if (devicePolicy != null)
			{

				// Check if the specified device conforms with the policy
				success = devicePolicy
						.check(subDevices, storedSubDevices);
			}

			// Compare the sub-devices
			if (success)
			{

				int matchedCount = 0;
				Iterator<SubDevice> iterator = subDevices.values().iterator();
				while (iterator.hasNext())
				{

					SubDevice subDevice = iterator.next();
					SubDevice storedSubDevice = storedSubDevices
							.get(subDevice.getName());

					// Check if the sub-device was found
					if (storedSubDevice != null)
					{

						// Check that the sub-device keys match
						if (!subDevice.getKey().equals(
								storedSubDevice.getKey()))
						{

							// Authentication has failed
							success = false;
							break;
						}
						matchedCount++;
					}
				}

				// At least one stored sub-device must have been matched
				if (success && matchedCount == 0 && !storedSubDevices.isEmpty())
				{
					success = false;
				}
			}

			// Update the session ID if the device conformed
			if (success)
			{
				sessionID = SessionID.generate(deviceAddress
						+ parser.getDeviceID());
				pidDevice.setLastAuth(System.currentTimeMillis(),
						deviceAddress, sessionID);
			}
		}
		catch (Exception e)
		{
			// Just ignore exception and authentication will fail
			success = false;
		}

		if (success)
		{
			// Report success
			writer.dataElement("Result", "PASS");
			writer.dataElement("SessionID", sessionID);

			logger.info(String.format( 
					"PositiveID: Authentication successful for device %s.", 
					parser.getDeviceID()));
		}
		else
		{

			// Report failure
			error(writer, null);

			logger.info(String.format( 
					"PositiveID: Authentication failed for device %s.", 
					parser.getDeviceID()));
		}
	}

}
