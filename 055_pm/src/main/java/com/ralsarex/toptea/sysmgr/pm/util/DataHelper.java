/*
 * Static helpers over the configuration manager, performance manager and BasicFormat held in the
 * shared Context. Each of these is looked up lazily on first use and cached in a static field. The
 * other helpers walk the configuration tree for managed objects of a base type, look up captions,
 * map stored value kinds to Java classes, and pull primary key values out of a PerformanceInfo.
 */
package com.ralsarex.toptea.sysmgr.pm.util;

import com.ralsarex.toptea.context.Context;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.ConfigManager;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeModel;
import com.ralsarex.toptea.sysmgr.cm.ConfigTreeNode;
import com.ralsarex.toptea.sysmgr.cm.MetadataInfo;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;
import com.ralsarex.toptea.sysmgr.cm.PerformanceMetadata;
import com.ralsarex.toptea.sysmgr.cm.PerformanceStore;
import com.ralsarex.toptea.sysmgr.opt.base.BasicFormat;
import com.ralsarex.toptea.sysmgr.pm.PerformanceInfo;
import com.ralsarex.toptea.sysmgr.pm.PerformanceManager;
import com.ralsarex.toptea.util.BeanUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataHelper
{
    private static ConfigManager configManager;
    private static PerformanceManager performanceManager;
    private static BasicFormat basicFormat;
    
    /**
     * On the first call the manager is read from the Context attribute and kept. If the attribute
     * is absent, null is returned and the lookup is repeated on the next call.
     */
    public static ConfigManager getConfigManager()
    {
        if( configManager == null )
            configManager = (ConfigManager)Context.getContext().getAttribute( "configManager" );
        
        return configManager;
    }
    
    /**
     * Converts the dotted path to a short id array through BeanUtil; a null or empty path becomes
     * an empty id array. The matching objects are collected into a fresh list by the recursive
     * overload.
     */
    public static List fetchMoListByPath( String path, String type )
    {
        ConfigTreeModel ctm = (ConfigTreeModel)getConfigManager().getConfigTreeModel();
        short[] id = (short[])null;
        if ( path != null && path.length() != 0 ) {
	        id = BeanUtil.getIdbyDotId(path);
	    } else {
	        id = new short[0];
	    }
        ConfigTreeNode node = ctm.getNodeByPath(id);
        ArrayList list = new ArrayList();
        fetchMoListByPath( ctm, node, type, list );
        return list;
    }
    
    /**
     * Depth-first, pre-order walk: a node is tested before its children, and nodes whose user
     * object is not a MoInfo are still descended. An object matches when isBaseType accepts the
     * requested type for the object's own type.
     */
    private static void fetchMoListByPath( ConfigTreeModel ctm, ConfigTreeNode node, String type, List result )
    {
        if ( node.getUserObject() instanceof MoInfo ) {
            MoInfo mo = (MoInfo)node.getUserObject();
            if ( getConfigManager().isBaseType( type, mo.getType().getType() ) )
                result.add( mo );
        }
       	int size = ctm.getChildCount(node);
        for ( int i = 0; i < size; i ++ )
        {
            fetchMoListByPath( ctm, (ConfigTreeNode)ctm.getChild( node, i ), type, result ); 
        }
    }
    
    public static String getMoCaption( String moId ) 
    {
        return getConfigManager().findMoById( moId ).getCaption();
    }
    
    public static String getMetaCaption( String type ) 
    {
        return getConfigManager().findMetadataByType( type ).getCaption();
    }
    
    public static PerformanceManager getPerformanceManager()
    {
        if( performanceManager == null )
            performanceManager = (PerformanceManager)Context.getContext().getAttribute( "performanceManager" );
        return performanceManager;
    }
    
    /**
     * Store types 1, 3 and 4 map to Double and 2 maps to Date. Any other store type maps to
     * String, so store type 3 gives Double.class.
     */
    public static Class getPerformanceTypeByExpr( String rootType, String expr )
    {
        MetadataInfo meta = getConfigManager().findMetadataByType( rootType );
        PerformanceStore pm = meta.getPerformanceStore( expr );
        Class type = null;
        switch ( pm.getStoreType() ) {
            case 1:
            case 3:
            case 4:
                type = Double.class;
                break;
            case 2:
                type = java.util.Date.class;
    
                break;
            default:
                type = String.class;
                break;
        }
        return type;
    }
    
    /**
     * A missing attribute defaults to String. Number and integer attributes both map to Double.
     */
    public static Class getAttributeTypeByExpr( String rootType, String expr )
    {
        MetadataInfo meta = getConfigManager().findMetadataByType( rootType );
        AttributeMetadata am = meta.getAttribute( expr );
        Class type = null;
        if ( am == null ) {
            type = String.class;
        } else {
            switch ( am.getType() ) {
                case AttributeMetadata.VALUE_NUMBER:
                case AttributeMetadata.VALUE_INTEGER:
                    type = Double.class;
                    break;
                case AttributeMetadata.VALUE_DATE:
                    type = java.util.Date.class;
                    break;
                default:
                    type = String.class;
                    break;
            }
        }
        return type;
    }
    
    
    public static BasicFormat getBasicFormat()
    {
        if( basicFormat == null )
            basicFormat =(BasicFormat) Context.getContext().getAttribute("basicFormat");
        return basicFormat;
    }

    
    /**
     * Returns the field name of the performance metadata for the object's primary key, or "" when
     * there is no such metadata. It also refills values with that key's column from every row.
     */
    public static String findPrimarySnopValues( PerformanceInfo snop, ArrayList values )
    {
        try
        {
	        ConfigManager cm = DataHelper.getConfigManager();
	        MoInfo mo = cm.findMoById(snop.getMoId());
	        MetadataInfo meta = mo.getType();
	        String key = meta.getPrimaryKey();
	        PerformanceMetadata pmeta = meta.getPerformance( key );
	        String keyfld = "";
	        if ( pmeta != null ) {
	            keyfld = pmeta.getFieldName();
	        }
	        int indexkey = -1;
	        String[] names = snop.getNames();
	        // If several names equal the key, the last one wins. For names [a, k, b] and key k,
	        // indexkey is 1 and values receives obj[j][1] for each row j.
	        for ( int i = 0; i < names.length; i ++ ) {
	            if ( names[i].equals( key )) {
	                indexkey = i;
	            }
	        } 
	        // When the key is not among the names, values is left untouched.
	        if ( indexkey < 0 ) {
	    		return keyfld;
	    	}
	        values.clear();
	        Object[][] obj = snop.getValues();
	        for ( int j = 0; j < obj.length; j ++ ) {
	            values.add( obj[j][indexkey] );
	        }
	        return keyfld;
        } catch ( Exception e ) {
            e.printStackTrace();
            return "";
        }
    }

}
