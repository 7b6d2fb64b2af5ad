/*
 * Writes an indented XML document to a file in UTF-8, two spaces per nesting level. The
 * constructor writes the declaration. Each start call pushes the element name and raises the
 * depth, and endElement pops the latest name to close it, so ends must match starts in reverse
 * order. Write errors after construction are dropped silently, and close must be called to flush
 * the output.
 */
package se.branefen.gpsorientering;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Stack;

public final class XmlWriter
{
   private OutputStreamWriter writer;
   private Stack tagStack = new Stack();
   private int depth = 0;

   private String escape (String content)
   {
      // & is replaced first so the new entities are not escaped again. Example: a<b&c becomes
      // a&lt;b&amp;c.
      return content.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">","&gt;");

   }   
   
   
   XmlWriter (File file)
   {
      try
      {
         // If the file cannot be opened or the header cannot be written, the error reaches
         // the caller as a RuntimeException.
         writer = new OutputStreamWriter (new java.io.FileOutputStream(file),"UTF-8");
         writer.write ("<?xml version='1.0' encoding='UTF-8' standalone='no' ?>\n");
      }
      catch (java.io.IOException ioe)
      {
         throw new RuntimeException(ioe);
      }
   }
   
   
   public void startElement (String name)
   {
      try
      {
         // The indent is cut from a fixed run of spaces, so nesting past half its length throws
         // StringIndexOutOfBoundsException.
         writer.write ("                                                       ".substring(0,depth * 2));
         writer.write ("<"+escape(name)+">\n");
         depth ++;
         tagStack.push (name);
      }
      catch (java.io.IOException ioe)
      {
      }
   }

   public void writeElement (String name, String text)
   {
      try
      {
         writer.write("                                                       ".substring(0, depth * 2));
         writer.write("<" + escape(name) + ">" + escape(text) + "</" + escape(name) + ">\n");
      }
      catch (java.io.IOException ioe)
      {
      }
   }   
   
   public void writeEmptyElement (String name, String attributes)
   {
      try
      {
         writer.write ("                                                       ".substring(0,depth * 2));
         writer.write ("<"+escape(name)+" "+escape(attributes)+"/>\n");
      }
      catch (java.io.IOException ioe)
      {
      }
   }   

   
   public void startElementWithAttribute (String name, String attributes)
   {
      try
      {
         writer.write ("                                                       ".substring(0,depth * 2));
         // Name and attributes are escaped together, so attribute text must be passed unescaped;
         // quotes are left as they are.
         writer.write  ("<"+escape(name + " " + attributes + "")+">\n");
         depth ++;
         tagStack.push (name);
      }
      catch (java.io.IOException ioe)
      {
      }
   }


   public void endElement()
   {
      try
      {
         // EmptyStackException is unchecked and not caught below, so an unmatched end reaches the
         // caller.
         if (depth <= 0)
            throw new java.util.EmptyStackException();
         // Depth drops before the indent is written so the closing tag lines up with its start
         // tag.
         depth --;
         String name = (String) (tagStack.pop());
         writer.write ("                                                       ".substring(0,depth * 2));
         writer.write ("</"+escape(name)+">\n");
      }
      catch (java.io.IOException ioe)
      {
      }
   }

   public void close()
   {
      try
      {
         writer.close();
      }
      catch (java.io.IOException ioe)
      {
      }
   }


}
