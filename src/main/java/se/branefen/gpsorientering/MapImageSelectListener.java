/*
 * When a map is picked, splits its list entry into name and ID and loads a downscaled preview of
 * that map's image file into the activity's image view. The decode sample size grows until the
 * bitmap is no wider than the target width. Clearing the selection blanks the name and ID.
 */
package se.branefen.gpsorientering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;

import app.mapimport.ImageSizeReader;
import app.mapimport.MapFileName;

import java.io.File;
import java.io.IOException;

final class MapImageSelectListener
implements android.widget.AdapterView.OnItemSelectedListener
{
  final CreateNewCourseActivity pActivity;
  
  MapImageSelectListener(CreateNewCourseActivity pActivity)
  {
    this.pActivity=pActivity;
  }
  
  
  public final void onItemSelected(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    
    String fullName=pActivity.mapNames[paramInt];
    
    int sl=fullName.length();
    
    // Entries need at least 11 characters: the name is everything before the last 11, and the ID
    // is the 8 characters ending one before the last.
    pActivity.selectedMapName=fullName.substring(0,sl-11);
    pActivity.selectedMapId=fullName.substring(sl-9, sl-1);
    
    
    MapFileName mapFileName=new MapFileName(pActivity.selectedMapId);
    String preFileName="/gpsorienteering/mapids/";
    String fullFileName=preFileName+mapFileName.getFileName(pActivity);

    File oFile=new File(pActivity.getFilesDir(),fullFileName);
    fullFileName=oFile.toString();

    DisplayMetrics metrics=new DisplayMetrics();
    pActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int deviceWidth=metrics.widthPixels;
    // The preview is 40% of the screen width; 1080 px gives 432.
    int targetWidth=(int) (deviceWidth/2.5);
    Bitmap bitmap=null;
    Bitmap tempBmp=null;
    boolean result=false;
    System.gc();
    int imageWidth;

    /*
     * Get size of image before loading the whole bitmap in.
     */
    File f=new File(fullFileName);
    try
    {
      imageWidth=new ImageSizeReader(f).getWidth();
    } catch (IOException e)
    {
      e.printStackTrace();
      imageWidth=100;
    }

    // For example, 3000 px over 432 gives 6 + 1 = 7. If the size can't be read, width 100 gives 1
    // whenever the target exceeds 100 px.
    int sampleSize=imageWidth/targetWidth+1;

    BitmapFactory.Options options= new BitmapFactory.Options();
    options.inSampleSize=sampleSize;
    while (!result)
    {
      try
      {
        tempBmp=BitmapFactory.decodeFile(fullFileName ,options);
        if (tempBmp!=null)
        {
          if (tempBmp.getWidth()>targetWidth)
          {
            sampleSize++;
            options.inSampleSize=sampleSize;
          }
          else
            result=true;
        }
        else //tempBmp==null
        {
          // A null decode ends the loop, and the view then receives a null bitmap.
          break;
        }
      }
      catch(OutOfMemoryError ooe)
      {

        // Out of memory doubles the sample size instead of stepping it by one.
        sampleSize=sampleSize*2;
        options.inSampleSize=sampleSize;
      }
    }

    bitmap=tempBmp;
    pActivity.mapImage.setImageBitmap(bitmap);

   
  }
  
  public final void onNothingSelected(AdapterView paramAdapterView)
  {
    pActivity.selectedMapId="";
    pActivity.selectedMapName="";
    
  }
}
