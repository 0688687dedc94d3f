package beldetia.marvin.modelling.mm.mmff94;

import java.util.HashMap;

/**
*  Base class for MMFF94 classes providing parameters for different valence atom combinations. 
* This class has to be extended by classes which store the MMFF parameters. The XMLParser stores the parameters in classes which
* inplements this interface.
**/

public abstract class FFProviderHM
{
  /**
   * Keys are space-separated atom types in canonical order, as built by getKeyForIndeces and
   * getKeyForTypes.
   */
  protected HashMap hm = new HashMap();
  FFProviderHM parent = null;

  public void addParams(String actKey,FFComponentProvider actProvider)
  {
    // The first provider for a key is stored as is; adding another for that key casts the stored
    // one to MultipleFFComponentProvider, which throws ClassCastException for any other type.
    if(hm.get(actKey) == null)
      hm.put(actKey, actProvider);
    else // duplicate keys: the stored provider is a MultipleFFComponentProvider, which collects all FFComponentProviders.
    {
      ((MultipleFFComponentProvider)hm.get(actKey)).addFFComponentProvider(actProvider);      
    }
  }

  /**
   * A miss falls through the parent chain; null only when no ancestor has the key.
   */
  public FFComponentProvider getParams(String actKey)
  {    
    if(hm.get(actKey) != null)
      return (FFComponentProvider)hm.get(actKey);
    else if(parent != null)
      return parent.getParams(actKey);
    return null;
  }
  
  
  public FFComponentProvider getParams(int[] actIndeces, MMFFMolecule m)
  {
    String k = getKeyForIndeces(actIndeces, m);
    if(hm.get(k) != null)
      return (FFComponentProvider)hm.get(k);
    else if(parent != null)
      return parent.getParams(actIndeces, m);
    return null;
  }
  
  protected String getKeyForIndeces(int [] actIndeces, MMFFMolecule m)
  {
    int [] atomTypes = new int[actIndeces.length];
    for(int ii = 0; ii < actIndeces.length; ii++)
      atomTypes[ii] = Tools.getAtomType(actIndeces[ii], m);
      
    int tmp1 = 0;
    String k = "";
  
  // Types are reordered so a component and its reverse give the same key; other lengths keep their
  // order.
  switch(atomTypes.length)
  {
    case 2:  // bond keys use ascending atom type order
  
      if(atomTypes[0] > atomTypes[1])
      {
        tmp1 = atomTypes[0];
        atomTypes[0] = atomTypes[1];
        atomTypes[1] = tmp1;
      }    
      break;
    case 3:
      // For angles only the end types are compared; actIndeces is swapped in place too, so the
      // caller's array stays aligned with the key.
      if(atomTypes[0] > atomTypes[2])
      {
        tmp1 = atomTypes[0];
        atomTypes[0] = atomTypes[2];
        atomTypes[2] = tmp1;
        
        tmp1 = actIndeces[0];
        actIndeces[0] = actIndeces[2];
        actIndeces[2] = tmp1;
      }    
      break;
    case 4: // torsion keys use ascending order of the central atom types, then of the end atom types
      
      // Example: types 2 9 3 1 are reversed to 1 3 9 2 because 9 > 3.
      if(atomTypes[1] > atomTypes[2])
      {    
        tmp1 = atomTypes[0];
        atomTypes[0] = atomTypes[3];
        atomTypes[3] = tmp1;

        tmp1 = atomTypes[1];
        atomTypes[1] = atomTypes[2];
        atomTypes[2] = tmp1;
      }
      // With equal central types the ends decide: 5 4 4 2 becomes 2 4 4 5.
      if(atomTypes[1] == atomTypes[2] && atomTypes[0] > atomTypes[3])
      {
        tmp1 = atomTypes[0];
        atomTypes[0] = atomTypes[3];
        atomTypes[3] = tmp1;
      }
      break;    
  }

    for(int ii = 0; ii < atomTypes.length; ii++)
      k += " "+atomTypes[ii];
    // trim drops the leading space, giving e.g. "1 3 9 2".
    return (k.trim());
  }
  

  protected String getKeyForTypes(int [] atomTypes)
  {
    // The clone leaves the caller's array untouched, unlike getKeyForIndeces.
    int [] tmpTypes = atomTypes.clone();
    int tmp1 = 0;
    String k = "";
  
    switch(tmpTypes.length)
    {
      case 2:  // bond keys use ascending atom type order
        if(tmpTypes[0] > tmpTypes[1])
        {
          tmp1 = tmpTypes[0];
          tmpTypes[0] = tmpTypes[1];
          tmpTypes[1] = tmp1;
        }    
        break;
      case 3:
        if(tmpTypes[0] > tmpTypes[2])
        {
          tmp1 = tmpTypes[0];
          tmpTypes[0] = tmpTypes[2];
          tmpTypes[2] = tmp1;
        }    
        break;
      case 4: // torsion keys use ascending order of the central atom types, then of the end atom types
        if(tmpTypes[1] > tmpTypes[2])
        {    
          tmp1 = tmpTypes[0];
          tmpTypes[0] = tmpTypes[3];
          tmpTypes[3] = tmp1;

          tmp1 = tmpTypes[1];
          tmpTypes[1] = tmpTypes[2];
          tmpTypes[2] = tmp1;
        }
        if(tmpTypes[1] == tmpTypes[2] && tmpTypes[0] > tmpTypes[3])
        {
          tmp1 = tmpTypes[0];
          tmpTypes[0] = tmpTypes[3];
          tmpTypes[3] = tmp1;              
        }
        break;    
    }

    for(int ii = 0; ii < tmpTypes.length; ii++)
      k += " "+tmpTypes[ii];
    
    return (k.trim());
  }

  public abstract void xmlImport(XMLParser p);
  
  protected FFProviderHM(){}

  /**
   * Sets the provider consulted when a key is absent here.
   */
  void setParent(FFProviderHM parent)
{
  this.parent = parent;
}

}
