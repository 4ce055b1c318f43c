package com.ibm.mqe;

import java.util.Hashtable;

/**
 * This class provides the ability to load java classes. It caches any loaded
 * classes in case they are required again. This ability can be used when
 * dynamically loading java classes given their external or abbreviated names.
 *
 *
 */
public class MQeLoader
{
  /**
   * Four-part version number of this class.
   */
  public static short[] version = {2,0,0,6};


  /**
   * Creates the loader.
   */
  public MQeLoader()
  {
  }

  /**
   * Adds the class to the internal cache of loaded classes. This allows the
   * class to be found next time a certain name is used.
   *
   * @param className - the class name to use as the cache key
   * @param addClass - the class to add to the cache
   */
  public void addClass(String className, Class addClass)
  {
     // The cache is static, so a class added here is visible to every loader. Hashtable rejects
     // null names or classes.
     cache.put(className, addClass);
  }

  /**
   * Loads a given java class. The method first checks if the class has already been
   * loaded. If it is found to be already loaded from a previous operation then this
   * class is returned. Otherwise the class is loaded, initialised and cached for
   * later use.
   *
   * @param className The name of the class to be loaded. This can be the external name
   *		      or the abbreviated name.
   *
   * @return The class of which className is the name.
   *
   * @exception ClassNotFoundException The class could not be found.
   */
  public Class loadClass(String className, boolean forLong) throws ClassNotFoundException
  {
    MQeTrace.trace(this, (short) -19100, 2097152L,className);

    Class value = (Class) cache.get(className);

    if (value == null)
    {
      //Allow suffix class if present
      String ext = ".class";
      String baseName = className;
      // The ".class" suffix is matched case-insensitively, so "Foo.CLASS" loads "Foo".
      if(baseName.toLowerCase().endsWith(ext))
      {
        baseName = baseName.substring(0,className.length() - ext.length());
      }

      //Abbreviate without regard to length.
      String reducedName = MQe.abbreviate( baseName, 0);

      //Try external name
      reducedName = MQe.resolveAlias(reducedName);

      MQeTrace.trace(this, (short) -19101, 2097152L,reducedName);
      value = (Class) cache.get(reducedName);

      if (value == null)
      {
        // Class.forName loads and initialises the class. ClassNotFoundException propagates, and
        // nothing is cached.
        value = Class.forName(reducedName);

        // Add to class cache.
        cache.put(reducedName,value);
        // Both the resolved name and the caller's spelling are cached, so the next call with
        // either hits the first lookup.
        cache.put( className, value );
      }
    }

    return value;
  }

  /**
   * Loads a given java class and returns a new instance of it. The class is
   * found as described for loadClass.
   *
   * @param className The name of the class to be loaded. This can be the external name
   *		      or the abbreviated name.
   *
   * @return A new instance of the class of which className is the name.
   *
   * @exception Exception General exception.
   */
  public Object loadObject(String className) throws Exception
  {
    // Load/retrieve the cached class and get a new instance
    return ((Class) loadClass(className,true)).newInstance();
  }

  /**
   * Removes a class from the cache.
   *
   * @param className The name of the class to be removed.
  */
  public void removeClass(String className)
  {
    // Removes only this spelling. Other names cached for the same class stay.
    cache.remove(className);
  }

  //
  // Variables
  //

  // Cache of already loaded classes.
  private static Hashtable  cache = new Hashtable();
}
