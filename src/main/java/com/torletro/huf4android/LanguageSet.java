/*
 * Holds a comma-separated list of locale codes and returns the device's default locale when it is
 * in the list, or en_US otherwise.
 */
package com.torletro.huf4android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

public class LanguageSet
{
  protected final ArrayList<String> localizationSet;

  public LanguageSet(String languages) 
  {
    // Entries are kept exactly as split, so a space after a comma stays part of the code.
    String[] arrlang = languages.split(",");
    localizationSet = new ArrayList<String>(Arrays.asList(arrlang));
  }

  public String checkLanguage() 
  {
    String Language = Locale.getDefault().toString();
    Iterator<String> ir = localizationSet.iterator();
      // a bare language code such as "en" is expanded to "en_EN"
      if (Language.contains("_") == false)
        Language += "_" + Language.toUpperCase(Locale.US);
    while(ir.hasNext())
    {
      String strName = ir.next();
      // Matching ignores case, and the device's string is returned, not the list entry.
      if(Language.equalsIgnoreCase(strName))
        return Language;
    }
    return "en_US";
  };
}
