/*
 * Re-filters the fragment's map list on every text change, storing the query lowercased, or an
 * empty string once the field is cleared.
 */
package se.branefen.gpsorientering;

import android.text.Editable;
import android.text.TextWatcher;

final class SearchTextWatcher3 implements TextWatcher
{
  final MapListFragment pFragment;
  
  SearchTextWatcher3(MapListFragment fragment)
  {
    pFragment=fragment;
  }
  
  
  public void afterTextChanged(Editable arg0)
  {
    
    
  }
  
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,int arg3)
  {
  }
  
  public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3)
  {
    if (arg0.length()==0)
    {
      pFragment.filterText="";
      pFragment.filterMapList();
    }
    else
    {
      // Lowercasing uses the device's default locale.
      pFragment.filterText=arg0.toString().toLowerCase();
      pFragment.filterMapList();
    }
  }
  
}
