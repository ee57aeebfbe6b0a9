package com.obvavik.hl7bridge;

/**
 * Abstract base class for senders and listeners. Defines common properties and
 * abstract property access methods.
 */
public abstract class EndPoint {

	protected static final byte[] START_BLOCK =  { 0x0B };
	/**
	 * Each block byte is a single ASCII control character, so each string holds exactly one char.
	 */
	protected static final String START_BLOCK_STRING = new String(START_BLOCK);
	
	protected static final byte[] END_BLOCK =  { 0x1C };
	protected static final String END_BLOCK_STRING = new String(END_BLOCK);
	
	protected static final byte[] END_OF_LINE = { 0x0D };
	protected static final String END_OF_LINE_STRING = new String(END_OF_LINE);
	
	protected Connection connection;
	protected Logger logger;
	
	/**
	 * The logger is copied once here. Connection.setLogger must therefore run before any end point
	 * is constructed, or logger stays null.
	 */
	public EndPoint(Connection connection) throws BadPropertyException {
		this.connection = connection;
		this.logger = connection.getLogger();
	}
	
	protected abstract String getProperty(String propertyName);
	protected abstract String resolvePropertyName(String propertyName);
	
	/**
	 * Get a property that is required. Throws an error if the property cannot be found.
	 * @param propertyName 
	 * @return the value of the property.
	 * @throws BadPropertyException thrown if the property is missing.
	 */
	protected String getRequired(String propertyName) throws BadPropertyException {
		// A key that is present but empty counts as missing.
		final String prop = getProperty(propertyName);
		if (prop == null || prop.equals("")) { //$NON-NLS-1$
			throw new BadPropertyException("Required value not found",  //$NON-NLS-1$
										resolvePropertyName(propertyName), connection.getFile());		
		}
		return prop;
	}
	
	
	/**
	 * Retrieve an integer value from a required property. The required property must
	 * be present
	 * @param propertyName The name of the property to retrieveve.
	 * @return The integer value of the given property.
	 * @throws BadPropertyException thrown if the property is missing or not an int.
	 */
	protected int getRequiredInt(String propertyName) throws BadPropertyException {
		final String prop = getProperty(propertyName);
		if (prop == null || prop.equals("")) { //$NON-NLS-1$
			throw new BadPropertyException("Required value not found",  //$NON-NLS-1$
					resolvePropertyName(propertyName), connection.getFile());		
		}
		try {
		return Integer.parseInt(prop);
		} catch (NumberFormatException ex) {
			// The value is known to be non-empty at this point, so getRequired only re-reads it
			// for the message and does not throw.
			throw new BadPropertyException("Bad number format '" + getRequired(propertyName) + "'", //$NON-NLS-1$ //$NON-NLS-2$
											resolvePropertyName(propertyName), connection.getFile());
		}
	}
	
}
