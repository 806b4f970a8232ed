package stubs.agent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;

/**
 * Puts the stand-ins of the product's gateway and agent program files (start scripts and
 * settings, not in the tree) into the centre's resource folder, where the installers and the
 * resource manager take them from. Files already there are kept.
 */
public class StubResources
{
	private String resourceHome;

	private String[] names;

	public void init() throws Exception
	{
		for (int i = 0; i < names.length; i++)
		{
			File f = new File(resourceHome, names[i]);
			if (!f.exists())
			{
				InputStream in = new ClassPathResource("stubs/agent/resources/" + names[i]).getInputStream();
				OutputStream out = FileUtils.openOutputStream(f);
				try
				{
					IOUtils.copy(in, out);
				}
				finally
				{
					in.close();
					out.close();
				}
			}
		}
	}

	public void setResourceHome(String resourceHome)
	{
		this.resourceHome = resourceHome;
	}

	public void setNames(String[] names)
	{
		this.names = names;
	}
}
