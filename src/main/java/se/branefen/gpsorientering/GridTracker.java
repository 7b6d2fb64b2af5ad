/*
 * Keeps an editable grid of line segments and toggles single cell edges of that grid at a tapped
 * point. Each segment is a PointPair whose latitude or longitude grows from its first point to its
 * second. The constructor sorts the caller's list into xSegments (extent in latitude) and
 * ySegments (extent in longitude). It takes the origin from the first segment and the cell size
 * from the shortest extents. toggleCell then finds the edge near a point and removes, shortens,
 * splits, extends, joins or creates segments. Each change goes to both the shared list and the
 * matching sorted list, which keeps them in step.
 */
package se.branefen.gpsorientering;

import app.mapimport.GeoPoint;
import app.mapimport.PointPair;
import java.util.Vector;

public final class GridTracker
{
   /**
    * With the fixed 0.1 fraction used throughout, this sets a cell's middle band; offsets below
    * 0.1 or above this fraction of a cell count as near a grid line.
    */
   double   overlapRatio   = 0.9d;   // Upper bound of the inner part of a cell, as fraction of the cell size
   /**
    * Starts at 90 and the constructor only lowers it, so segments all longer than 90 still give
    * cells of 90.
    */
   double   cellWidth      = 90;
   double   cellHeight     = 90;
   double   originX        = 0;
   double   originY        = 0;
   
   /**
    * Bounding box set in the constructor only; minima come from first points and maxima from
    * second points.
    */
   double   minX = 0;
   double   maxX = 0;
   double   minY = 0;
   double   maxY = 0;
   
   /**
    * A segment with positive extent in both coordinates lands in both lists, one with neither
    * extent in none.
    */
   Vector xSegments = new Vector();
   Vector ySegments = new Vector();
   
   // Moves the point onto the grid corner of the cell it lies in
   private GeoPoint snapToGrid (GeoPoint point)
   {
      // Steps from the origin in whole cells to the grid line at or below latitude plus a tenth of
      // a cell. Example with origin 0 and cellWidth 10: latitude 23 climbs to 30 and drops back to
      // 20; latitude 29.5 stays at 30, being within a tenth of a cell of it.
      double newX = originX;
      while (newX + cellWidth * 0.1d < point.latitude)
         newX += cellWidth;
      // With overlapRatio 0.9 this reads newX - 0.1*cellWidth > latitude; the longitude loops
      // below work the same with cellHeight.
      while (newX + overlapRatio * cellWidth - cellWidth > point.latitude)
         newX -= cellWidth;

      double newY = originY;
      while (newY + cellHeight * 0.1d < point.longitude)
         newY += cellHeight;
      while (newY + overlapRatio * cellHeight - cellHeight > point.longitude)
         newY -= cellHeight;

      return new GeoPoint (newX, newY);
   }

   
   /**
    * The caller's list, held by reference, so segments added or removed here show up for the
    * caller too.
    */
   java.util.Vector segments;

   
   /**
    * Returns the ySegments entry whose first latitude lies within a tenth of a cell of the point
    * and whose longitude range strictly contains the point's, or null; the last match wins, and a
    * point exactly at an end matches nothing.
    */
   private PointPair findVerticalAt (GeoPoint point)
   {
      PointPair thisL = null;
      
      for (java.util.Iterator i = ySegments.iterator(); i.hasNext(); )
      {
         PointPair segment = (PointPair) i.next();
         
         if (Math.abs(segment.getFirst().latitude - point.latitude) < cellWidth * 0.1d &&
             segment.getFirst().longitude < point.longitude &&
             segment.getSecond().longitude > point.longitude)
         {
            thisL = segment;
         }
      }
      return thisL;
   }
   
   /**
    * Same search over xSegments, matching longitude within a tenth of cellHeight and a strictly
    * containing latitude range.
    */
   private PointPair findHorizontalAt (GeoPoint point)
   {
      PointPair thisL = null;
      
      for (java.util.Iterator i = xSegments.iterator(); i.hasNext(); )
      {
         PointPair segment = (PointPair) i.next();
            if (Math.abs(segment.getFirst().longitude - point.longitude) < cellHeight * 0.1d &&
             segment.getFirst().latitude < point.latitude &&
             segment.getSecond().latitude > point.latitude)
         {
            thisL = segment;
         }
      }
      return thisL;
   }

   
   /**
    * The list must not be empty, since elementAt(0) throws otherwise; only positive extents are
    * filed, so a segment with its points reversed lands in neither list.
    */
   public GridTracker (java.util.Vector segments)
   {
      this.segments = segments;
      
      originX = ((PointPair)segments.elementAt (0)).getFirst().latitude;
      originY = ((PointPair)segments.elementAt (0)).getFirst().longitude;
      minX = originX;
      maxX = originX;
      minY = originY;
      maxY = originY;

      PointPair thisL = null;
      
      // Sort segments into horizontal and vertical ones, take the smallest lengths as cell size and find the bounds
      for (java.util.Iterator iterator = segments.iterator();
         iterator.hasNext(); )
      {
         PointPair segment = (PointPair) iterator.next();
         
         thisL = segment;

         double diffX = thisL.getSecond().latitude - thisL.getFirst().latitude;
         double diffY = thisL.getSecond().longitude - thisL.getFirst().longitude;

         // Extents of 0.000001 or less count as zero. Example: extents 30, 10 and 20 leave
         // cellWidth at 10.
         if (diffX > 0.000001d)
         {
            xSegments.add (thisL);
            if (diffX < cellWidth)
               cellWidth = diffX;
         }
         if (diffY > 0.000001d)
         {
            ySegments.add (thisL);
            if (diffY < cellHeight)
               cellHeight = diffY;
         }
         if (segment.getFirst().latitude < minX)
            minX = segment.getFirst().latitude;
         if (segment.getFirst().longitude < minY)
            minY = segment.getFirst().longitude;
         if (segment.getSecond().latitude > maxX)
            maxX = segment.getSecond().latitude;
         if (segment.getSecond().longitude > maxY)
            maxY = segment.getSecond().longitude;
      }

   }

   
   // Toggles the grid edge next to the point; returns false if the point is not near an edge
   public boolean toggleCell (GeoPoint point)
   {
      int cellX = 0;
      int cellY = 0;
      
      boolean toggleX = false;
      boolean toggleY = false;
      
      // The cast truncates toward zero, so left of the origin delta starts negative and is wrapped
      // into 0..cellWidth. Example with origin 0 and cellWidth 10: latitude 23 gives cellX 2,
      // delta 3; latitude -3 gives cellX 0, delta -3, wrapped to 7.
      cellX = (int)((point.latitude - originX) / cellWidth);
      double delta = (point.latitude - originX) - cellX * cellWidth;
      while (delta < 0)
         delta += cellWidth;
      while (delta > cellWidth)
         delta -= cellWidth;

      cellY = (int)((point.longitude - originY) / cellHeight);
      double deltaY = (point.longitude - originY) - cellY * cellHeight;
      while (deltaY < 0)
         deltaY += cellHeight;
      while (deltaY > cellHeight)
         deltaY -= cellHeight;
         
      // Near a vertical edge means longitude in the cell's middle band and latitude in the outer
      // band next to a grid line. Example with 10 by 10 cells at origin 0: point (20.5, 14) has
      // delta 0.5 and deltaY 4, so toggleX. The two tests need opposite bands of deltaY, so at
      // most one flag is set, and the else branch below handles toggleY.
      if (deltaY > 0.1d * cellHeight && deltaY < overlapRatio * cellHeight &&
          (delta < 0.1d * cellWidth || delta > overlapRatio * cellWidth))
         toggleX = true;
      if (delta > 0.1d * cellWidth &&
         delta < overlapRatio * cellWidth &&
         (deltaY < 0.1d * cellHeight || deltaY > overlapRatio * cellHeight))
         toggleY = true;
      
      // Corners, where both offsets are near lines, and cell middles match neither test.
      if (!(toggleX || toggleY))
         return false;

      PointPair thisL = null;

      if (toggleX)
      {
         thisL = findVerticalAt (point);

         if (thisL != null)
         {
            // A segment no longer than one cell is dropped; otherwise a point in its first or last
            // cell moves that endpoint one cell inward, changing the GeoPoint in place.
            if (thisL.getSecond().longitude - thisL.getFirst().longitude - cellHeight < 0.000001d) // Remove segment
            {
               segments.remove (thisL);
               ySegments.remove (thisL);
            }   
            else if (thisL.getFirst().longitude + cellHeight > point.longitude)
               thisL.getFirst().longitude += cellHeight;
            else if (thisL.getSecond().longitude - cellHeight < point.longitude)
               thisL.getSecond().longitude -= cellHeight;
            else
            {
               // Splits around the point's cell. Example with cellHeight 10: segment 0..50 and
               // point longitude 24 walk startY to 20, add 30..50 and cut the old one to 0..20,
               // opening 20..30.
               double startY = thisL.getFirst().longitude;
               while ((startY + cellHeight) < point.longitude)
                  startY += cellHeight;
               PointPair newL = new PointPair (new GeoPoint (thisL.getFirst().latitude, startY + cellHeight), new GeoPoint (thisL.getSecond().latitude, thisL.getSecond().longitude));
               thisL.getSecond().longitude = startY;
               
               segments.add (newL);
               ySegments.add  (newL);
            }
                  
            return true;
         }
         else
         {
            // No segment covers the point, so probe for neighbours covering the cell below
            // (longitude minus cellHeight) and the cell above.
            thisL = null;
            double startX = point.latitude;
            double startY = point.longitude - cellHeight;
            for (java.util.Iterator i = ySegments.iterator(); i.hasNext(); )
            {
               PointPair segment = (PointPair) i.next();
                  if (Math.abs(segment.getFirst().latitude - startX) < cellWidth * 0.1d &&
                   startY > segment.getFirst().longitude &&
                   startY < segment.getSecond().longitude)
               {
                  thisL = segment;
               }
            }
            if (thisL != null)
            {
               PointPair nextL = null;
               startX = point.latitude;
               startY = point.longitude + cellHeight;
               for (java.util.Iterator i = ySegments.iterator(); i.hasNext(); )
               {
                  PointPair segment = (PointPair) i.next();
                    if (Math.abs(segment.getFirst().latitude - startX) < cellWidth * 0.1d &&
                      startY > segment.getFirst().longitude &&
                      startY < segment.getSecond().longitude)
                  {
                     nextL = segment;
                  }
               }
               // Example: segments 0..20 and 30..50 with point longitude 24 are hit by probes at
               // 14 and 34 and become one segment 0..50.
               if (nextL != null)   // Join, remove one
               {  
                  thisL.getSecond().longitude = nextL.getSecond().longitude;
                  segments.remove (nextL);
                  ySegments.remove (nextL);
               }
               else
                  thisL.getSecond().longitude += cellHeight;
            }
            else
            {
               PointPair nextL = null;
               startX = point.latitude;
               startY = point.longitude + cellHeight;
               for (java.util.Iterator i = ySegments.iterator(); i.hasNext(); )
               {
                  PointPair segment = (PointPair) i.next();
                  if (Math.abs(segment.getFirst().latitude - startX) < cellWidth * 0.1d &&
                      startY > segment.getFirst().longitude &&
                      startY < segment.getSecond().longitude)
                  {
                     nextL = segment;
                  }
               }
               // Only an upper neighbour: its start moves down one cell into the gap.
               if (nextL != null)
                  nextL.getFirst().longitude -= cellHeight;
               else
               {
                  // No neighbour: the new one-cell segment starts at the snapped corner, whose
                  // latitude is the grid line near the point and whose longitude is the start of
                  // the point's cell.
                  GeoPoint tempA = snapToGrid (point);
                  PointPair newSegment = new PointPair(tempA, new GeoPoint (tempA.latitude, tempA.longitude + cellHeight));
                  segments.add (newSegment);
                  ySegments.add (newSegment);
               }
            }
         }
      }
      else
      {
         // Horizontal edge: the same steps with latitude and cellWidth over xSegments.
         thisL = findHorizontalAt (point);
         if (thisL != null)
         {
            if (thisL.getSecond().latitude - thisL.getFirst().latitude - cellWidth < 0.000001d)   // Remove segment
            {
               segments.remove (thisL);
               xSegments.remove (thisL);
            }
            else if (thisL.getFirst().latitude + cellWidth > point.latitude)
               thisL.getFirst().latitude += cellWidth;
            else if (thisL.getSecond().latitude - cellWidth < point.latitude)
               thisL.getSecond().latitude -= cellWidth;
            else
            {
               double startX = thisL.getFirst().latitude;
               while ((startX + cellWidth) < point.latitude)
                  startX += cellWidth;
               PointPair newL = new PointPair(new GeoPoint (startX + cellWidth, thisL.getFirst().longitude), new GeoPoint (thisL.getSecond().latitude, thisL.getSecond().longitude));
               thisL.getSecond().latitude = startX;
               
               segments.add (newL);
               xSegments.add (newL);
            }
            return true;
         }
         else
         {
            thisL = null;
            double startX = point.latitude - cellWidth;
            double startY = point.longitude;
            for (java.util.Iterator i = xSegments.iterator(); i.hasNext(); )
            {
               PointPair segment = (PointPair) i.next();
               if (Math.abs(segment.getFirst().longitude - startY) < cellHeight * 0.1d &&
                   startX > segment.getFirst().latitude &&
                   startX < segment.getSecond().latitude)
               {
                  thisL = segment;
               }
            }
            if (thisL != null)
            {
               PointPair nextL = null;
               startX = point.latitude + cellWidth;
               startY = point.longitude;
               for (java.util.Iterator i = xSegments.iterator(); i.hasNext(); )
               {
                  PointPair segment = (PointPair) i.next();
                  if (Math.abs(segment.getFirst().longitude - startY) < cellHeight * 0.1d &&
                     startX > segment.getFirst().latitude &&
                      startX < segment.getSecond().latitude)
                  {
                     nextL = segment;
                  }
               }
               if (nextL != null)   // Join, remove one
               {  
                  thisL.getSecond().latitude = nextL.getSecond().latitude;
                  segments.remove (nextL);
                  xSegments.remove (nextL);
               }
               else
                  thisL.getSecond().latitude += cellWidth;
            }
            else
            {
               PointPair nextL = null;
               startX = point.latitude + cellWidth;
               startY = point.longitude;
               for (java.util.Iterator i = xSegments.iterator(); i.hasNext(); )
               {
                  PointPair segment = (PointPair) i.next();
                  if ((Math.abs(segment.getFirst().longitude - startY) < cellHeight * 0.1d) &&
                      startX > segment.getFirst().latitude &&
                      startX < segment.getSecond().latitude)
                  {
                     nextL = segment;
                  }
               }
               if (nextL != null)
                  nextL.getFirst().latitude -= cellWidth;
               else
               {
                  GeoPoint tempA = snapToGrid (point);
                  PointPair newSegment = new PointPair  (tempA, new GeoPoint (tempA.latitude + cellWidth, tempA.longitude));
                  segments.add (newSegment);
                  xSegments.add (newSegment);
               }
            }
         }
      }
      return true;
      
   }
}
