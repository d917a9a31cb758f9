/*
 * Keeps one lazily created record of the current license, filled in by decodeLicense from a
 * Base64, DES-encrypted string of colon-separated fields. Any decoding or parsing failure, or a
 * missing field, resets every value to its default: five users, no devices, no modules, and not
 * valid. A well-formed but expired license keeps its number, client name, modules and date, but
 * falls back to the default limits.
 */
package com.pelnotor.pid;

import com.pelnotor.utility.DESCodec;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public final class PidLicense
{
	private static PidLicense instance = null;
	private Date _expireDate;
	private String _licenseNumber;
	private String _clientName;
	private int _maxUsers;
	private int _maxDevices;
	private int[] _validModules;
	private boolean _licenseValid;
	
	private static final String SECRET_KEY = "YOUR_LICENSE_SECRET_KEY";
	private static final Logger logger = Logger.getLogger(PidLicense.class);
	
	private PidLicense()
	{
		reset();
	}
	
	public static PidLicense getInstance()
	{
		if (instance == null)
		{
			instance = new PidLicense();
		}
		return instance;
	}
	
	/**
	 * Defaults apply before any decode and after a failure; for the two limits they also apply
	 * after expiry.
	 */
	private void reset()
	{
		_expireDate = null;
		_licenseNumber = "";
		_clientName = "";
		_maxUsers = 5; //default user limit
		_maxDevices = 0; //no device
		_validModules = new int[0];
		_licenseValid = false;
	}
	
	public String getLicenseNumber()
	{
		return _licenseNumber;
	}
	public String getClientName()
	{
		return _clientName;
	}
	public int getMaxUsers()
	{
		return _maxUsers;
	}
	public int getMaxDevices()
	{
		return _maxDevices;
	}
	public int[] getValidModules()
	{
		return _validModules;
	}

	public Date getExpiryDate()
	{
		return _expireDate;
	}

	public boolean isValid()
	{
		return _licenseValid;
	}

	/**
	 * Expected field order after decryption: expiry as MMddyy, a module count N, then N module
	 * numbers, the license number, the client name, max users and max devices. A count of 2, for
	 * example, means the next two tokens are module numbers. Tokens after max devices are ignored.
	 */
	public void decodeLicense( String licenseCode )
	{
		reset();
		
		try
		{
			// ISO-8859-1 maps each byte to one character, so no decrypted byte is lost before
			// tokenizing.
			String decrypted = new String(
				DESCodec.decrypt(Base64.decodeBase64(licenseCode.getBytes("UTF8")), SECRET_KEY),
					"8859_1");
		
			StringTokenizer tok = new StringTokenizer( decrypted, ":" );

			String expireDateStr = tok.nextToken();
			// SimpleDateFormat is lenient by default, so an out-of-range month or day rolls over
			// instead of failing, and the result is midnight in the default time zone.
			SimpleDateFormat expFormat = new SimpleDateFormat("MMddyy");
			_expireDate = expFormat.parse(expireDateStr);

			int moduleCount = Integer.parseInt( tok.nextToken() );
			_validModules = new int[ moduleCount ];
			for( int i = 0; i < moduleCount; ++ i )
			{
				_validModules[i] = Integer.parseInt( tok.nextToken() );
			}
					
			_licenseNumber = tok.nextToken();
			_clientName = tok.nextToken();
			_maxUsers = Integer.parseInt( tok.nextToken() );
			_maxDevices = Integer.parseInt( tok.nextToken() );

			// The expiry is midnight at the start of its day, so the license counts as expired
			// from that moment, not from the end of the day.
			if( _expireDate.getTime() >= new Date().getTime() )
			{
				_licenseValid = true;
			}
			else
			{
				//set back
				_maxUsers = 5;
				_maxDevices = 0;
			}
		}
		catch( Exception e )
		{
			// A negative module count or a missing token throws as well, so it resets like any
			// other malformed input.
			logger.error( "PositiveID: PositiveID license validation failed.",e);
			reset();
		}
	}
}
