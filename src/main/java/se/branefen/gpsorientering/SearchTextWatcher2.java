/*
 * Keeps a course list's filter in step with a search field: each text change stores the lowercased
 * text as the owner's filter and refilters.
 */
package se.branefen.gpsorientering;

import android.text.Editable;
import android.text.TextWatcher;

 final class SearchTextWatcher2 implements TextWatcher 
                                                      {
          @Override
          public final void afterTextChanged(Editable s) 
          {
          }
          @Override
          public final void beforeTextChanged(CharSequence s, int start, int count, int after) 
          {
          }
          @Override
          public final void onTextChanged(CharSequence s, int a, int b, int c) 
          {
             // Both branches set filterText before calling filterCourses; an empty field gives the
             // empty filter.
             if (s.length() != 0) 
             {
                owner.filterText   = s.toString().toLowerCase();
                owner.filterCourses();
             } 
             else
             {
                owner.filterText = "";
                owner.filterCourses();
             }
                        
          }
          
          /**
           * Set once by the constructor; every callback writes to this fragment.
           */
          final CourseListFragment   owner; 
          SearchTextWatcher2  (CourseListFragment owner)
          {
             this.owner = owner;
          }
   }
