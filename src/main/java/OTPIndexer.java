/*
 * Turns each name Jigsaw asks about under a served directory into a resource. Folders become
 * directory resources, and files become file resources whose content type comes from a fixed
 * extension table; a file with an unknown extension is served as raw bytes.
 */
import java.io.File;
import java.util.Hashtable;

import org.w3c.jigsaw.frames.HTTPFrame;
import org.w3c.jigsaw.resources.HttpDirectoryResource;
import org.w3c.jigsaw.resources.HttpFileResource;
import org.w3c.tools.resources.ContainerResource;
import org.w3c.tools.resources.RequestInterface;
import org.w3c.tools.resources.Resource;
import org.w3c.tools.resources.indexer.ResourceIndexer;
import org.w3c.www.mime.MimeType;

/**
 * The server's default Jigsaw indexer: serves the files and folders under WWW as they are,
 * typed by their extension.
 */
public class OTPIndexer extends Resource implements ResourceIndexer
{
	/**
	 * Pairs of lower-case extension and MIME type. The match is made on the lower-cased name, so
	 * "Logo.PNG" is served as image/png.
	 */
	private static final String[][] kTypes = {
		{ ".html", "text/html" }, { ".htm", "text/html" }, { ".css", "text/css" }, { ".js", "application/javascript" },
		{ ".xml", "text/xml" }, { ".xsl", "text/xml" }, { ".gif", "image/gif" }, { ".jpg", "image/jpeg" },
		{ ".png", "image/png" }, { ".txt", "text/plain" } };

	/**
	 * Reads the last-modified attribute and gives -1 when it has never been set.
	 */
	public long lastModified()
	{
		return getLong(ATTR_LAST_MODIFIED, -1);
	}

	public String getIndexedName(File directory, String name)
	{
		return name;
	}

	/**
	 * Returns null for a name with no file on disk, so nothing is made for it. A null defs is
	 * replaced by an empty table before the new resource is initialized with it.
	 */
	public Resource createResource(ContainerResource container, RequestInterface request, File directory, String name, Hashtable defs)
	{
		File file = new File(directory, name);
		if (!file.exists())
			return null;
		if (defs == null)
			defs = new Hashtable();
		Resource resource;
		if (file.isDirectory())
		{
			defs.put("directory", file);
			resource = new HttpDirectoryResource();
			resource.initialize(defs);
			return resource;
		}
		resource = new HttpFileResource();
		resource.initialize(defs);
		// This type is kept for any extension missing from the table. The loop keeps the last
		// match, but no extension in the table ends with another, so at most one entry matches.
		String type = "application/octet-stream";
		for (int i = 0; i < kTypes.length; i++)
			if (name.toLowerCase().endsWith(kTypes[i][0]))
				type = kTypes[i][1];
		// A failure to set the type is only logged, and the file resource is still returned.
		try
		{
			((HTTPFrame)((HttpFileResource)resource).getFrame(HTTPFrame.class)).setValue("content-type", new MimeType(type));
		}
		catch (Exception e)
		{
			OTPUtils.Log("Unable to type " + name + ": " + e);
		}
		return resource;
	}
}
