package com.evtera;

/**
 * A named option with a string value, read as a boolean, int, double or
 * string. Options are kept in a <code>TipcProperties</code>.
 */
public class TipcOption
{
    private String name;
    private String value;
    private boolean required;
    private boolean readOnly;
    private boolean isProtected;

    /**
     * Kept as the option it was inherited from had it; TipcProperties copies it.
     */
    boolean inheritedState;

    TipcOption(String name, String value, boolean required, boolean readOnly) {
	this(name, value, required, readOnly, false);
    }

    TipcOption(String name, String value, boolean required, boolean readOnly,
	       boolean isProtected) {
	this.name = name;
	this.value = value;
	this.required = required;
	this.readOnly = readOnly;
	this.isProtected = isProtected;
    }

    public String getName() {
	return name;
    }

    /**
     * Only "true", in any case, reads as true.
     */
    public boolean getValueBool() {
	return value != null && value.trim().equalsIgnoreCase("true");
    }

    public double getValueDouble() throws TipcException {
	try {
	    return Double.parseDouble(value.trim());
	} catch (RuntimeException e) {
	    throw new TipcException("option <" + name + "> value <" + value + "> is not a number");
	}
    }

    public int getValueInt() throws TipcException {
	try {
	    return Integer.parseInt(value.trim());
	} catch (RuntimeException e) {
	    throw new TipcException("option <" + name + "> value <" + value + "> is not an integer");
	}
    }

    public String getValueStr() {
	return value;
    }

    public void setValue(String value) {
	this.value = value;
    }

    public boolean isRequired() {
	return required;
    }

    public boolean isReadOnly() {
	return readOnly;
    }

    public boolean isProtected() {
	return isProtected;
    }
}
