/*
 * Generates a random maze of wall lines over the rectangle spanned by two GeoPoints and returns
 * the standing walls as geographic line segments. buildSegments sizes a grid in metres and carves
 * a maze with carvePassage. If a course was set, it clears walls within 25 metres of its controls.
 * It then uses isOpen and tracePath to knock extra gaps and finally merges standing walls into
 * runs. All grid state sits in fields filled by buildSegments, so setCourse must come first for
 * the control step to run.
 */
package se.branefen.gpsorientering;

import android.location.Location;

import app.mapimport.GeoPoint;
import app.mapimport.PointPair;

import java.util.Iterator;
import java.util.Vector;

public final class CourseGridBuilder 
{
  
  private GeoPoint start=null;
  private GeoPoint end=null;
  
  /**
   * rows counts grid lines along the longitude (Y) axis and cols along the latitude (X) axis; the
   * arrays below are indexed [row][col] with a one-cell border all round.
   */
  private int rows,cols;
  /**
   * A wall between cells (y,x) and (y,x+1) is stored twice, as xWalls[y][x] and xOpen[y][x+1];
   * likewise yWalls[y][x] and yOpen[y+1][x] hold the wall between rows y and y+1. True means
   * standing, and both entries are cleared together.
   */
  private boolean[][] xOpen;
  private boolean[][] yOpen;
  
  private boolean[][] xWalls;
  private boolean[][] yWalls;  
  
  /**
   * Border cells are preset to true so carvePassage never steps outside the grid.
   */
  private boolean[][] visited;
  private double originX=0, stepX=0;
  private double originY=0, stepY=0;
  /**
   * Kept as a field, so a second call of buildSegments appends to the first call's segments.
   */
  private Vector segments = new Vector();
  
  private Course course=null;
  
  public CourseGridBuilder(GeoPoint start, GeoPoint end)
  {
    this.start=start;
    this.end=end;
  }
  
  
  public final Vector buildSegments()
  {
    int max, maxB;
    float[] dist = new float[2];
    
    // Both sizes are measured from the start point along one axis: east-west at the start
    // latitude, then north-south at the start longitude.
    Location.distanceBetween(start.latitude,start.longitude,start.latitude,end.longitude,dist);
    float xsize=dist[0];
    
    Location.distanceBetween(start.latitude,start.longitude,end.latitude,start.longitude,dist);
    float ysize=dist[0];
    
    float ss=Math.min(xsize, ysize);
    float mx=Math.max(xsize, ysize);
    
    // Cell size in metres is 100 if the shorter side is under 500, 250 if the longer exceeds 5000,
    // and mx/20 between 2500 and 5000; otherwise it is 125. For example, 1500 by 3000 m gives 150.
    float targetSquareSize=125;
    
    if (ss<500) targetSquareSize=100;
    else if (mx>5000) targetSquareSize=250;
    else if (mx>2500) targetSquareSize=(int)(mx/20);
    
    // Three lines of padding are added; 1000 m east-west at 125 m gives rows = 8 + 3 = 11, so
    // stepY splits the longitude span into 8.
    rows=(int)(xsize/targetSquareSize)+3;
    cols=(int)(ysize/targetSquareSize)+3;
    
    //The grid origin lies two to three cells before the start point
    stepY=(end.longitude-start.longitude)/Math.max(rows-3,1);
    originY=start.longitude-(2.0+Math.random())*stepY;
    
    stepX=(end.latitude-start.latitude)/Math.max(cols-3,1);
    originX=start.latitude-(2.0+Math.random())*stepX;
    
    max=rows+2;
    maxB=cols+2;
    visited = new boolean[max][maxB];
    
    
    for(int y=0; y<max; y++)
    {
      visited[y][0]=true;
      visited[y][cols+1]=true;
    }
    for(int x=0; x<maxB; x++)
    {
      visited[0][x]=true;
      visited[rows+1][x]=true;
    }
    
    
    xWalls = new boolean[max][maxB];    
    yWalls = new boolean[max][maxB];
    xOpen = new boolean[max][maxB];    
    yOpen = new boolean[max][maxB];
   
    for(int y=0; y<max; y++)
      for(int x=0; x<maxB; x++)
      {
        xWalls[y][x]=true;
        yWalls[y][x]=true;
        xOpen[y][x]=true;
        yOpen[y][x]=true;
      }
    
    // Carving starts at cell (2,2) and links every interior cell, leaving one path between any
    // two.
    carvePassage(2,2);
   
    if (course!=null)
    {
      /*Remove walls next to controls */

      for(int y=1; y<rows; y++)
        for(int x=1; x<cols; x++)
        {
          if (yOpen[y][x])
          {
          
            double actYOffset=originY+y*stepY;
            boolean remove=false;
          
            //Remove wall if controls are nearby
            Iterator iter = course.getControls().iterator();
            while(iter.hasNext())
            {
              ControlMarker cm=(ControlMarker)iter.next();
              double x1=cm.posX;
              double y1=cm.posY;
              int gx;
              // gx is the control's grid column, truncated toward zero; the wall is cleared only
              // when it is in that column and the control is under 25 m from the wall's line.
              gx=(int)((x1-originX)/stepX);

              dist = new float[2];
              // Both points share the control's latitude, so this is its east-west distance to
              // grid line y.
              Location.distanceBetween(x1,actYOffset,x1,y1,dist);
              if (dist[0]<25)
                if (gx==x)
                {
                  remove=true;
                  break;  
                }
            }
            if (remove)
            {
              yOpen[y][x]=false;
              yWalls[y-1][x]=false;
            }
            
          }

          if (xOpen[y][x])
          {
            double actXOffset=originX+x*stepX;
            boolean remove=false;
            
        
            //Remove wall if controls are nearby
            Iterator iter = course.getControls().iterator();
            while(iter.hasNext())
            {
              ControlMarker cm=(ControlMarker)iter.next();
              double x1=cm.posX;
              double y1=cm.posY;
              int gy;
              gy=(int)((y1-originY)/stepY);

              dist = new float[2];
              // Both points share the control's latitude, so this is its north-south distance to
              // grid line x.
              Location.distanceBetween(actXOffset,y1,x1,y1,dist);
              if (dist[0]<25)
                if (gy==y)
                {
                  remove=true;
                  break;
                }
            }
            if (remove)
            {
              xOpen[y][x]=false;
              xWalls[y][x-1]=false;
            }
          }
        }
    
    } 
   
    // tracePath clears walls while this scan is running, so later isOpen checks already see
    // earlier removals, and the scan order shapes the result.
    for(int y=1; y<rows; y++)
      for(int x=1; x<cols; x++)
      {
        if (isOpen(y,x,0)) 
        {
          tracePath(y,x,3,3);
          tracePath(y,x,1,3);
        }
        if (isOpen(y,x,1)) 
        {
          tracePath(y,x,0,3);
          tracePath(y,x,2,3);
        }
        
      }
    
    
    boolean draw=false;
    int px=1;
    int py=1;
    // Here x is the row index and y the column: each run of true yOpen entries becomes one
    // segment, ending at the next false entry or at border column cols+1.
    for(int x=2; x<=rows; x++)
    {
      draw=false;
      for(int y=1; y<=cols; y++)
      {
        if (draw==false)
        {
          if (yOpen[x][y])
          {
            draw=true;
            px=y;
            py=x;
          }
        }
        if (draw)
        {
          if (yOpen[x][y]==false)
          {
            segments.add(new PointPair(new GeoPoint(originX+px*stepX, originY+py*stepY), new GeoPoint(originX+y*stepX, originY+x*stepY)));
            draw=false;
          }
        }
        
      }
      if (draw)
        segments.add(new PointPair(new GeoPoint(originX+px*stepX, originY+py*stepY), new GeoPoint(originX+(cols+1)*stepX, originY+x*stepY)));
    }

    // The same merge runs down each column over xOpen and closes an unbroken run at rows+1.
    for(int x=2; x<=cols; x++)
    {
      draw=false;
      for(int y=1; y<=rows; y++)
      {
        if (draw==false)
        {
          if (xOpen[y][x])
          {
            draw=true;
            px=x;
            py=y;
          }
        }
        if (draw)
        {
          if (xOpen[y][x]==false)
          {
            segments.add(new PointPair(new GeoPoint(originX+px*stepX, originY+py*stepY), new GeoPoint(originX+x*stepX, originY+y*stepY)));
            draw=false;
          }
        }
        
      }
      if (draw)
        segments.add(new PointPair(new GeoPoint(originX+px*stepX, originY+py*stepY), new GeoPoint(originX+x*stepX, originY+(rows+1)*stepY)));
    }
    
    
    return segments;
  }
  
  /**
   * Follows chains of standing walls for depth steps, branching into up to three continuing walls
   * per step, and clears the wall reached when depth hits zero. A branch that finds no standing
   * wall stops without clearing anything. Directions 0 and 2 clear a yWalls wall, and 1 and 3
   * clear an xWalls wall.
   */
  private void tracePath(int y, int x,int direction, int depth)
  {
    //If last, open the wall in the given direction
    if (depth==0)
    {
      
      if (direction==0)
      {
        visited[y][x]=true;       
        yWalls[y][x]=false;
        yOpen[y+1][x]=false;
        
        visited[y][x]=false;
      }
      else if (direction==1)
      {
        visited[y][x]=true;
        xWalls[y][x]=false;
        xOpen[y][x+1]=false;
        
        
        visited[y][x]=false;
      }
      else if (direction==2)
      {
        visited[y][x]=true;     
        yWalls[y][x]=false;
        yOpen[y+1][x]=false;
        visited[y][x]=false;
        
      }
      else if (direction==3)
      {
        visited[y][x]=true; 
        xWalls[y][x]=false;
        xOpen[y][x+1]=false;
        visited[y][x]=false;
      }
      

      
      return;      
    }
    
    visited[y][x]=true;
    
    // Decremented once, so all recursive calls below receive the same remaining depth.
    depth--;
    

    
    if (direction==0)
    {
                  
      if (x<cols-1)
      if (yWalls[y][x+1])
        tracePath(y,x+1,0,depth);
      
          
      if (xWalls[y][x])
        tracePath(y,x,3,depth);
          
    
      if (y<rows-1)
      if (xWalls[y+1][x])
        tracePath(y+1,x,1,depth);
          
    }
      
  
  
    
      
        
    if (direction==1)
    {
      if (y<rows-1)
      if (xWalls[y+1][x])
        tracePath(y+1,x,1,depth);
      
          
      if (x>1)
      if (yWalls[y][x])
        tracePath(y,x,2,depth);
      
    
      if (x<cols-1)
      if (yWalls[y][x+1])
        tracePath(y,x+1,0,depth);
          
    }
      
       

    
    
    if (direction==2)
    {
    
      if (x>1)  
      if (yWalls[y][x-1])
        tracePath(y,x-1,2,depth);
      
     
      if (x>1)
      if (xWalls[y][x-1])
        tracePath(y,x-1,3,depth);
      
      
      if (y<rows-1)
      if (x>1)
      if (xWalls[y+1][x-1])
        tracePath(y+1,x-1,1,depth);
      

    }
    

      
        
    if (direction==3)
    {
      if (y>1)
      if (xWalls[y-1][x])
        tracePath(y-1,x,3,depth);
      
     
      if (y>1)
      if (yWalls[y-1][x])
        tracePath(y-1,x,2,depth);
      
      
      if (y>1)
      if (x<cols-1)
      if (yWalls[y-1][x+1])
        tracePath(y-1,x+1,0,depth);
      
  
    }

    visited[y][x]=false;
  }
  
  /**
   * From cell (x1,y1) this repeatedly picks a random unvisited neighbour, clears the shared wall
   * in both arrays and recurses, until all four neighbours are visited. The arguments are x then
   * y, the reverse of the array index order.
   */
  private void carvePassage(int x1, int y1)
  { 
    
    visited[y1][x1]=true;
    
    while(true)
    {
      if ((visited[y1+1][x1]==true)&&
                    (visited[y1][x1+1]==true)&&
                    (visited[y1-1][x1]==true)&&          
                    (visited[y1][x1-1]==true))break;  
      
      while(true) 
      { 
        
        // Draws repeat until one hits an unvisited neighbour; the check above guarantees one
        // exists.
        int a=(int)(Math.random()*4);
		
        if ((a==0)&&(visited[y1][x1+1]==false))
        {
          xWalls[y1][x1]=false;
          xOpen[y1][x1+1]=false;
          carvePassage(x1+1,y1);
          break;
        }
        else if ((a==1)&&(visited[y1+1][x1]==false)) {
          yWalls[y1][x1]=false;
          yOpen[y1+1][x1]=false;
          carvePassage(x1,y1+1);
          break;
        }
        else if ((a==2)&&(visited[y1][x1-1]==false)) {
          xOpen[y1][x1]=false;          
          xWalls[y1][x1-1]=false;
          carvePassage(x1-1,y1);
          break;
        }
        else if ((a==3)&&(visited[y1-1][x1]==false)) {
          yOpen[y1][x1]=false;          
          yWalls[y1-1][x1]=false;
          carvePassage(x1,y1-1);
          break;
        }
      } 
    } 
    
  }
  
  
  
  
  
  
  /**
   * The wall in direction dir must stand. For dir 0 it then accepts row 1, and for dir 1 column 1,
   * or else either of two patterns of three cleared nearby walls. Dirs 2 and 3 always end in
   * false.
   */
  private boolean isOpen(int y, int x, int dir)
  {
    if (dir==0)
    {
      if (xWalls[y][x]==false) return false;
    }
    else if (dir==1)                    
    {
      if (yWalls[y][x]==false) return false;
    }
    else if (dir==2) 
    {
      if (xOpen[y][x]==false) return false;
    }
    else if (dir==3) 
    {
      if (yOpen[y][x]==false) return false;
    }
    
    
    if (dir==0)
    {
      if (y==1) return true;
      if ((yOpen[y][x]==false)&&(xWalls[y-1][x]==false)&&(yOpen[y][x+1]==false)) return true;
      if ((yWalls[y][x]==false)&&(xWalls[y+1][x]==false)&&(yWalls[y][x+1]==false)) return true;
    }
    else if (dir==1)
    {
      if (x==1) return true;
      if ((xWalls[y][x]==false)&&(yWalls[y][x-1]==false)&&(xWalls[y+1][x]==false)) return true;
      if ((xOpen[y][x]==false)&&(yWalls[y][x-1]==false)&&(xOpen[y+1][x]==false)) return true;
    }
    return false;
  }  
  
  
  /**
   * Must be called before buildSegments; a null course skips the control step.
   */
  public final void setCourse(Course course)
  {
    this.course=course;
  }
}
