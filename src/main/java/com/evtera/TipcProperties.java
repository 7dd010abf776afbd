package com.evtera;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holder for a set of properties (i.e. <code>TipcOption</code>s) indexed by
 * name (i.e. <code>String</code>s). Options not found here are looked up in
 * the parent, if any.
 */
public class TipcProperties extends Hashtable
{
    /**
     * Set once at construction and never changed here. Names missing from this table are looked up
     * along this parent chain.
     */
    private TipcProperties parent;


    /**
     * Constructor.
     */
    TipcProperties() {
	// With no parent, lookups and merged listings stop at this table.
	this(null);
    }


    /** 
     * Constructor.
     *
     * @param parent Parent
     */
    TipcProperties(TipcProperties parent) {
	super();
	this.parent = parent;
    }


    /**
     * Set all properties to the same as those in the given
     * <code>Properties</code>. Any properties not existing in this
     * instance are created.
     *
     * @param p Properties the properties with which to populate this
     * instance
     */
    public synchronized void addAll(Properties p) {
	// Each value is trimmed before storing. setOption is tried first so that an existing or
	// inherited option keeps its flags. createOption is used only when that fails.
	Enumeration e = p.propertyNames();
	String key, value;

	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    value = ((String)p.get(key)).trim();

	    // setOption throws for an unknown or read-only name. For a read-only name createOption
	    // then throws TipcAlreadyExistsException, which is dropped, so such options keep their
	    // value without error.
	    try {
		setOption(key, value);
	    } catch (TipcException t) {
		try {
		    createOption(key, value);
		} catch (TipcException t1) {
		}
	    }
	}
    }


    /** 
     * Create a new property.
     *
     * @param name String the option's name
     * @param val String the option's value
     * @throws TipcAlreadyExistsException
     * @return TipcOption the newly created option
     */
    public synchronized TipcOption createOption(String name, String val) 
	throws TipcException
    {
	TipcOption option;

	try {
	    // getOption throws instead of returning null for an absent name, so the catch is the
	    // normal path for a new name. The check covers the parent chain too, so a name defined
	    // only in a parent cannot be created here.
	    if (getOption(name) != null) {
		throw new TipcAlreadyExistsException(name);
	    }
	} catch (TipcNotFoundException e) {
	    // ignore
	}

	// Really create the option...
	option = new TipcOption(name, val, false, false);
	this.put(name, option);

	return option;
    }


    /**
     * Create a new property.
     *
     * @param name String the option's name
     * @param val String the option's value
     * @param required boolean whether this option is required
     * @param readOnly boolean whether this option can be modified
     * @param isProtected boolean whether this option is protected
     * @throws TipcAlreadyExistsException
     * @return TipcOption the newly created option
     */
    public synchronized TipcOption createOption(String name, String val, 
            boolean required, boolean readOnly, boolean isProtected)
        throws TipcException 
    {
	TipcOption option;

	try {
	    if (getOption(name) != null) {
		throw new TipcAlreadyExistsException(name);
	    }
	} catch (TipcNotFoundException e) {
	    // ignore
	}

	// Really create the option...
	option = new TipcOption(name, val, required, readOnly, isProtected);
	this.put(name, option);

	return option;
    }


    /**
     * Copy the options of the parent chain and of this instance into the
     * given table; options here override those of the parent.
     */
    private synchronized void collectOptions(Hashtable h) {
	// The parent goes first so that entries of this table overwrite inherited ones of the same
	// name in h.
	if (parent != null) {
	    parent.collectOptions(h);
	}

	Enumeration e = keys();
	String key;

	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    h.put(key, get(key));
	}
    }


    /** 
     * Get the property with the specified name.
     *
     * @param name String the name of the property to get
     * @throws TipcNotFoundException
     * @return TipcOption the named property
     */
    public TipcOption getOption(String name) throws TipcException {
	TipcOption option;

	// Only this table is searched here. The parent chain is tried only on a miss, so the nearest
	// definition wins.
	option = (TipcOption)this.get(name);

	if ((option == null) && (parent != null)) {
	    option = parent.getOption(name);
	}

	// Never returns null. A name missing from the whole chain throws.
	if (option == null) {
	    throw new TipcNotFoundException("option <" + name + 
		">" + " does not exist");
	}

	return option;
    }


    /**
     * Get the Boolean value of the property with the specified name.
     *
     * @param name String the name of the property to get
     * @throws TipcNotFoundException
     * @return boolean the value of the named property
     */
    public boolean getOptionBool(String name) throws TipcException {
	return getOption(name).getValueBool();
    }


    /**
     * Get the double value of the property with the specified name.
     *
     * @param name String the name of the property to get
     * @throws TipcNotFoundException
     * @return double the value of the named property
     */
    public double getOptionDouble(String name) throws TipcException {
	return getOption(name).getValueDouble();
    }


    /**
     * Get the int value of the property with the specified name.
     *
     * @param name String the name of the property to get
     * @throws TipcNotFoundException
     * @return int the value of the named property
     */
    public int getOptionInt(String name) throws TipcException {
	return getOption(name).getValueInt();
    }


    /**
     * Get the String value of the property with the specified name.
     *
     * @param name String the name of the property to get
     * @throws TipcNotFoundException
     * @return String the value of the named property
     */
    public String getOptionStr(String name) throws TipcException {
	return getOption(name).getValueStr();
    }


    /** 
     * List the properties to the specified <code>PrintStream</code>.
     *
     * @param out PrintStream the stream to which the properties should
     * be written
     */
    public void list(PrintStream out) {
	out.println("-- properties --");

	// The merged view lists each name once with its nearest value, in no defined order.
	Hashtable h = new Hashtable();
	collectOptions(h);

	Enumeration e = h.keys();
	String key;
	TipcOption option;

	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    option = (TipcOption)h.get(key);
	    out.println(key + "=" + option.getValueStr());
	}
    }


    /** 
     * List the properties to the specified <code>PrintWriter</code>.
     *
     * @param out PrintWriter the writer to which the properties should
     * be written
     */
    public void list(PrintWriter out) {
	out.println("-- properties --");

	Hashtable h = new Hashtable();
	collectOptions(h);

	Enumeration e = h.keys();
	String key;
	TipcOption option;

	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    option = (TipcOption)h.get(key);
	    out.println(key + "=" + option.getValueStr());
	}
    }


    /** 
     * Load options from an <code>InputStream</code>.
     *
     * @param inStream
     * @throws TipcIOException
     */
    public void loadOptions(InputStream inStream) throws TipcException {
        try {
	    Properties p = new Properties();
	    // Properties.load reads key=value lines as ISO 8859-1. Lines starting with '#' are
	    // skipped.
	    p.load(inStream);
	    addAll(p);
        } catch (IOException e) {
            // Only the message is kept. The IOException itself is not attached.
            throw new TipcIOException(e.getMessage());
        }
    }

    
    /**
     * Load options from a file.
     *
     * @param filename String
     * @throws TipcFileNotFoundException
     */
    public void loadOptionsFile(String filename) throws TipcException {
        try {
            // Other I/O failures arrive here already wrapped as TipcIOException by loadOptions.
            try (InputStream in = new FileInputStream(filename)) {
                loadOptions(in);
            }
        } catch (FileNotFoundException e) {
            throw new TipcFileNotFoundException(e.getMessage());
        } catch (IOException e) {
            throw new TipcIOException(e.getMessage());
        }
    }

    
    /**
     * Load options from a URL. 
     *
     * @param urlStr String
     * @throws TipcMalformedURLException
     * @throws TipcIOException
     */
    public void loadOptionsURL(String urlStr) throws TipcException {
        try {
	    // MalformedURLException is a subclass of IOException, so its catch must stay before the
	    // IOException one.
	    URL url = new URL(urlStr);
            try (InputStream in = url.openStream()) {
                loadOptions(in);
            }
        } catch (MalformedURLException e) {
            throw new TipcMalformedURLException(e.getMessage());
        } catch (IOException e) {
            throw new TipcIOException(e.getMessage());
        }
    }


    /** 
     * Return a list of property names as an <code>Enumeration</code>. Note
     * that there is no defined order in which the property names are returned
     * in the enumeration.
     *
     * @return Enumeration the names of the properties
     */
    public Enumeration optionNames() {
	Hashtable h;
	// This is a snapshot. Options added or removed afterwards do not show in the returned
	// enumeration.
	h = new Hashtable();
	this.collectOptions(h);
	return h.keys();
    }


    /** 
     * Puts a new property value into this <code>TipcProperties</code>.
     * This can be used to create or modify properties.
     *
     * @param key Object must be a <code>String</code>
     * @param value Object must be a <code>TipcOption</code>
     * @throws IllegalArgumentException
     * @return Object the previous value of the specified key in the hashtable,
     * or <b>null</b> if it did not have one
     */
    public synchronized Object put(Object key, Object value) {
	// A null key or value fails these checks, so it gives IllegalArgumentException rather than the
	// NullPointerException of Hashtable. The casts to String and TipcOption elsewhere in this
	// class rely on these checks.
	if (!(key instanceof String)) {
	    throw new IllegalArgumentException("Option names must be Strings");
	}
	if (!(value instanceof TipcOption)) {
	    throw new IllegalArgumentException("Option values must be TipcOptions");
	}

	return super.put(key, value);
    }


    /** 
     * Remove the option from this <code>TipcProperties</code>. 
     *
     * @param option TipcOption
     * @throws TipcNotFoundException
     * @return TipcOption the removed option
     */
    public TipcOption removeOption(TipcOption option) throws TipcException {
	return this.removeOption(option.getName());
    }


    /** 
     * Remove the named option from this <code>TipcProperties</code>.
     *
     * @param name String
     * @throws TipcNotFoundException
     * @return TipcOption the removed option
     */
    public synchronized TipcOption removeOption(String name) 
	throws TipcException
    {
	TipcOption option;

	// Only this table is affected. An option of the same name in the parent stays visible through
	// getOption. A name defined only in a parent throws.
	option = (TipcOption)this.remove(name);

	if (option == null) {
	    throw new TipcNotFoundException("option <" + name + 
	    	">" + " does not exist");
	}

	return option;
    }


    /**
     * Sets the named option to the given string value.
     *
     * @param name String
     * @param val String
     * @throws TipcNotFoundException
     * @throws TipcReadOnlyException
     * @return TipcOption the option
     */
    public synchronized TipcOption setOption(String name, String val)
	throws TipcException
    {
	TipcOption option, parentOption;

	// Local lookup first; an option inherited from the parent is read-only here if it is
	// read-only there.
	option = (TipcOption)this.get(name);

	if (option != null) { // The option is defined in this hashtable
	    if (option.isReadOnly()) {
		throw new TipcReadOnlyException("option <" + name + 
		    ">" + " is readOnly");
	    }
	    option.setValue(val);
	    return option;
	}

	// We can inherit from a parent...
	if (parent != null) {
	    // A name absent from the whole chain throws TipcNotFoundException from this call.
	    parentOption = parent.getOption(name);

	    if (parentOption != null) { // The option can be inherited
		if (parentOption.isReadOnly()) {
		    throw new TipcReadOnlyException("option <" + name + 
			">" + " is readOnly");
		}

		// Create this option with inherited values
		option = new TipcOption(name, val,
		    parentOption.isRequired(),
		    parentOption.isReadOnly(),
		    parentOption.isProtected());

		option.inheritedState = parentOption.inheritedState;

		// Store this option in this hashtable
		this.put(name, option);
		return option;
	    }
	}

	throw new TipcNotFoundException("option <" + name + 
	    ">" + " does not exist");
    }


    /** 
     * Write properties to an <code>OutputStream</code>.
     *
     * @param outStream
     * @param header
     * @throws TipcIOException
     */
    public void storeOptions(OutputStream outStream, String header) 
	throws TipcException
    {
	BufferedWriter pw;

	try {
	    // "8859_1" is Java's name for ISO 8859-1, the encoding Properties.load uses when reading
	    // back.
	    pw = new BufferedWriter(new OutputStreamWriter(outStream, "8859_1"));
	} catch (UnsupportedEncodingException e) {
	    throw new TipcIOException(e.getMessage());
	}

	if (header != null) {
	    writeLine(pw, "#" + header);
	}

	// Add timestamp
	writeLine(pw, "#" + (new Date()).toString());

	// Inherited values are written too, so loading this output elsewhere makes them local options
	// there.
	Hashtable h = new Hashtable();
	collectOptions(h);

	Enumeration e = h.keys();
	String key;
	TipcOption option;

	while (e.hasMoreElements()) {
	    key = (String)e.nextElement();
	    option = (TipcOption)h.get(key);
	    writeLine(pw, escape(key, true) + "=" + escape(option.getValueStr(), false));
	}

	try {
	    // outStream is flushed but not closed; closing it is left to the caller.
	    pw.flush();
	} catch (IOException e1) {
	    throw new TipcIOException(e1.getMessage());
	}
    }


    /**
     * Escapes text as Properties.load reads it back: backslashes, line breaks, characters above
     * ISO 8859-1 and a leading blank, '#' or '!'; in a key also ' ', '=' and ':'.
     */
    private static String escape(String text, boolean isKey) {
	StringBuffer b = new StringBuffer();
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    int special = "\\\n\r\t\f =:#!".indexOf(c);
	    if (special >= 0 && (special < 5 || isKey || i == 0))
		b.append('\\').append("\\nrtf =:#!".charAt(special));
	    else if (c > 0xff)
		b.append(String.format("\\u%04x", (int) c));
	    else
		b.append(c);
	}
	return b.toString();
    }


    /**
     * Write the given text followed by a line separator.
     */
    private static void writeLine(BufferedWriter pw, String line) 
	throws TipcException
    {
	try {
	    pw.write(line);
	    pw.newLine();
	} catch (IOException e1) {
	    throw new TipcIOException(e1.getMessage());
	}
    }
}
