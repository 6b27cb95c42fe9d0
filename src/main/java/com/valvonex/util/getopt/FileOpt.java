/*
 * An option for picking a file, with a flag for whether a directory is picked instead;
 * getPickDirectory reports that flag and getDescription exposes the inherited description field.
 */
package com.valvonex.util.getopt;

public class FileOpt extends LongOpt
{
	private boolean _directory;
    
	public FileOpt(String switch_name, String description, boolean directory)
    {
        // This short form is never required.
        super(switch_name, description, "", false, 1, null, 2);
        _directory = directory;
    }

	public FileOpt(String switch_name, String description, String default_arg, boolean required, boolean directory)
    {
        super(switch_name, description, default_arg, required, 1, null, 2);
        _directory = directory;
    }

    public String getDescription()
    {
        return this.description;
    }

    public boolean getPickDirectory()
    {
        return _directory;
    }
}
