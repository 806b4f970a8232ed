package com.ralsarex.toptea.sysmgr.util;

import com.ralsarex.toptea.util.PackageUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.orm.hibernate.LocalSessionFactoryBean;

public class AutoSessionFactoryBean extends LocalSessionFactoryBean {
	public AutoSessionFactoryBean() {
		// Collects every *.hbm.xml resource found by PackageUtil at construction. Calling
		// setMappingLocations later replaces this list.
		ArrayList locations = new ArrayList();
		Enumeration e = PackageUtil.getResources("**/*.hbm.xml");
		while (e.hasMoreElements())
			locations.add(new UrlResource((URL)e.nextElement()));
		setMappingLocations((Resource[])locations.toArray(new Resource[locations.size()]));
	}
}
