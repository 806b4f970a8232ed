/*
 * Wraps a managed object's MoInfo as the script class "Mo". Reads come from the MoInfo, or from
 * pending values when they exist. Writes to caption, description and non-base attributes are only
 * buffered in dirtyAttributes. The first write registers the wrapper in a thread-local map keyed
 * by dot id. ScriptContextImpl calls commitDirtyMo after a script finishes and clearDirtyMo in its
 * finally block. The commit sends a modified clone of each registered object to the config
 * manager. setState does not use this buffer; it updates the config manager at once.
 */
package com.ralsarex.toptea.sysmgr.script.impl;

import com.ralsarex.toptea.exception.BaseException;
import com.ralsarex.toptea.sysmgr.cm.AttributeMetadata;
import com.ralsarex.toptea.sysmgr.cm.MoInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * <p>
 * 提供给Rhino用的管理对象包装类。
 * </p>
 * 
 * <p>
 * 该类提供管理对象的常规成员，并提供一组方法修改管理对象。
 * </p>
 * 
 * <p>
 * 修改不会立即生效，而是记录在当前线程的修改列表中，脚本执行完成后统一提交。
 * </p>
 * 
 * @see com.ralsarex.toptea.sysmgr.script.impl.Root
 */
public class Mo extends ScriptableObject
{
  private static final long serialVersionUID = 1535666581909645062L;

  /**
   * Thread-local map from dot id to dirty Mo. It stays null on a thread until the first write and
   * is reset by clearDirtyMo.
   */
  static ThreadLocal dirtyList = new ThreadLocal();

  private MoInfo mo;

  /**
   * Null until the first write. Once it is non-null, the wrapper has been put into the thread's
   * dirty map.
   */
  private HashMap dirtyAttributes;

  /**
   * Built on first access and then kept, so owned objects added later are not seen through this
   * wrapper.
   */
  private Scriptable children;

  /**
   * getAttribute returns null for these names, and setAttribute ignores them.
   */
  private static List BASE_ATTS = Arrays.asList( new String[] { "id", "dn",
      "type", "enabled", "children", "owner", "caption", "description",
      "state" } );

  public void set( MoInfo mo )
  {
    this.mo = mo;
  }

  public MoInfo get()
  {
    return mo;
  }

  private void jsConstructor()
  {
  }

  /**
   * 标记该对象已修改，并登记到当前线程的修改列表中。
   */
  private void dirty()
  {
    // The map keeps one wrapper per dot id, so a second wrapper of the same object that writes
    // later replaces the first one in the map.
    Map list = ( Map ) dirtyList.get();
    if( list == null )
    {
      list = new HashMap();
      dirtyList.set( list );
    }
    if( dirtyAttributes == null )
    {
      dirtyAttributes = new HashMap();
      list.put( mo.getDotId(), this );
    }
  }

  /**
   * Returns null when nothing has been written on this thread or this id has no pending changes.
   */
  static Mo getDirtyMo( String moId )
  {
    HashMap list = ( HashMap ) dirtyList.get();
    if( list != null )
    {
      return ( Mo ) list.get( moId );
    }
    else
    {
      return null;
    }
  }

  static void clearDirtyMo()
  {
    dirtyList.set( null );
  }

  /**
   * Does nothing when the current thread has no dirty map.
   */
  static void commitDirtyMo()
  {
    HashMap list = ( HashMap ) dirtyList.get();
    if( list != null )
    {
      try
      {
        for( Iterator it = list.values().iterator() ; it.hasNext() ; )
        {
          Mo mo = ( Mo ) it.next();
          // The clone keeps the wrapped MoInfo unchanged while the buffered values are applied to
          // the copy.
          MoInfo moInfo = ( MoInfo ) mo.mo.clone();
          for( Iterator iterator = mo.dirtyAttributes.entrySet().iterator()
              ; iterator.hasNext() ; )
          {
            Map.Entry e = ( Map.Entry ) iterator.next();
            // caption and description have their own setters; every other key is written as a
            // plain attribute.
            if( e.getKey().equals( "caption" ) )
            {
              moInfo.setCaption( ( String ) e.getValue() );
            }
            else if( e.getKey().equals( "description" ) )
            {
              moInfo.setDescription( ( String ) e.getValue() );
            }
            else
            {
              moInfo.setAttribute( ( String ) e.getKey(), ( String ) e
                  .getValue() );
            }
          }
          // The first failure stops the loop, so objects not yet reached are not updated.
          Root.getRoot( mo ).getConfigManager().updateMo( moInfo );
        }
      }
      catch( Exception e )
      {
        // Any failure, checked or not, reaches the caller as a BaseException.
        throw new BaseException( e );
      }
    }
  }

  public String getClassName()
  {
    return "Mo";
  }

  public String jsGet_id()
  {
    return mo.getDotId();
  }

  public String jsGet_dn()
  {
    return mo.getDn();
  }

  public String jsGet_type()
  {
    return mo.getType().getType();
  }

  public boolean jsGet_enable()
  {
    return mo.isEnable();
  }

  /**
   * Finds the objects owned by this one and wraps each as a MoInfo through the context's wrap
   * factory, which ScriptContextImpl installs. The result is a plain script array rather than Mo
   * wrappers.
   */
  public Scriptable jsGet_children()
  {
    if( children == null )
    {
      MoInfo[] owned = Root.getRoot( this ).getConfigManager()
          .findMoByOwnerMo( mo.getDotId() );
      Object[] wrapped = new Object[owned.length];
      Context cx = Context.getCurrentContext();
      for( int i = 0 ; i < owned.length ; i++ )
      {
        wrapped[i] = cx.getWrapFactory().wrap( cx, getParentScope(), owned[i],
            MoInfo.class );
      }
      children = cx.newArray( getParentScope(), wrapped );
    }
    return children;
  }

  public MoInfo jsGet_owner()
  {
    return mo.getOwner();
  }

  public String jsGet_caption()
  {
    // A pending caption wins. A pending null counts as unset, so after caption = null the stored
    // caption is still read.
    if( dirtyAttributes != null )
    {
      String c = ( String ) dirtyAttributes.get( "caption" );
      if( c != null )
      {
        return c;
      }
      else
      {
        return mo.getCaption();
      }
    }
    else
    {
      return mo.getCaption();
    }
  }

  public String jsGet_description()
  {
    if( dirtyAttributes != null )
    {
      String c = ( String ) dirtyAttributes.get( "description" );
      if( c != null )
      {
        return c;
      }
      else
      {
        return mo.getDescription();
      }
    }
    else
    {
      return mo.getDescription();
    }
  }

  public void jsSet_caption( String caption )
  {
    dirty();
    dirtyAttributes.put( "caption", caption );
  }

  public void jsSet_description( String description )
  {
    dirty();
    dirtyAttributes.put( "description", description );
  }

  public String jsFunction_getState()
  {
    return mo.getState();
  }

  /**
   * includeSub defaults to true when the second argument is omitted.
   */
  public void jsFunction_setState( String state, Object includeSub )
  {
    boolean flag = true;
    if( includeSub != Undefined.instance )
    {
      flag = Context.toBoolean( includeSub );
    }
    // Applied at once rather than buffered, so it takes effect even if the script fails
    // afterwards.
    Root.getRoot( this ).getConfigManager().updateMoState( mo.getDotId(),
        state, flag );
  }

  public Object jsFunction_getAttribute( String name )
  {
    String att = null;
    // A base name leaves att null, and the method returns null for it.
    if( BASE_ATTS.indexOf( name ) == -1 )
    {
      // A pending value wins over the stored one.
      if( dirtyAttributes != null )
      {
        att = ( String ) dirtyAttributes.get( name );
      }
      if( att == null )
      {
        att = mo.getAttribute( name );
      }
    }
    if( att != null )
    {
      AttributeMetadata am = mo.getType().getAttribute( name );
      // attribute type 1 holds the id of another managed object
      if( am != null && am.getType() == 1 )
      {
        // For such an attribute, the script receives the found MoInfo instead of the id string.
        return Root.getRoot( this ).getConfigManager().findMoById( att );
      }
    }
    return att;
  }

  public void jsFunction_setAttribute( String name, Object value )
  {
    if( BASE_ATTS.indexOf( name ) == -1 )
    {
      String v = null;
      // A Mo is stored as its dot id, so getAttribute can resolve it back through findMoById when
      // the attribute's type is 1.
      if( value instanceof Mo )
      {
        v = ( ( Mo ) value ).jsGet_id();
      }
      else
      {
        v = Context.toString( value );
      }
      // Must run before the put because dirty creates dirtyAttributes on the first write.
      dirty();
      dirtyAttributes.put( name, v );
    }
  }

  /**
   * Same result as getAttribute.
   */
  public Object jsFunction_test( String name )
  {
    return jsFunction_getAttribute( name );
  }
}
