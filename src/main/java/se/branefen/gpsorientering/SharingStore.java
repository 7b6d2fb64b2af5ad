/*
 * Keeps a persistent record of which map, course and result files have been uploaded or
 * downloaded. It also keeps lists of codes asked for upload or download, skipped codes, update
 * times and private items waiting to be uploaded. The constructor reads sharing.xml from the app's
 * files directory into in-memory Vectors, the add, remove and query methods work only on those
 * Vectors, and save writes every list back to the same file. Changes therefore last across
 * restarts only if save is called after mutating. Any exception during loading or saving is caught
 * and discarded, so a missing or broken file simply leaves the affected lists empty.
 */
package se.branefen.gpsorientering;

import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.TextUtil;

public final class SharingStore
{
    /**
     * Raw Vectors holding CacheItem objects (code, name, subcode) for each of the three file
     * kinds, split by direction; the casts and typed iterators elsewhere rely on nothing else
     * being put in them.
     */
    Vector uploadedMaps = new Vector();
    Vector uploadedCourses = new Vector();
    Vector uploadedResults = new Vector();
    Vector downloadedMaps = new Vector();
    Vector downloadedCourses = new Vector();
    Vector downloadedResults = new Vector();
    /**
     * These four lists hold plain Strings: codes for the two asked-for lists and the skip list,
     * and time attribute values for the update list.
     */
    Vector askedForUpload = new Vector();
    Vector askedForDownload = new Vector();
    Vector skipList = new Vector();
    Vector updateList = new Vector();
    /**
     * Private items carry a numeric type alongside code, name and subcode, and are kept unique by
     * code through addPrivateItem.
     */
    Vector<PrivateUploadItem> privateItemsToUpload = new Vector<PrivateUploadItem>();
    
    /**
     * Loads the store from disk; if the file is absent or unparsable the exception is swallowed
     * and every list starts empty, and if parsing fails partway the lists filled so far keep their
     * entries.
     */
    public SharingStore(Context ctx)
    {
        try
        {
            File folder = null;
            // Concatenating with an empty string turns the File returned by getFilesDir into its
            // path text; save builds the identical path so both read and write the same file.
            String root = ctx.getFilesDir() + "";
            folder = new File(root + "/gpsorienteering");
            File file = new File(folder, "sharing.xml");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);
            // normalize merges adjacent text nodes; the parsing below only reads attributes, so it
            // mainly keeps the DOM in a standard form.
            document.getDocumentElement().normalize();
            
            // parse uploaded items
            NodeList maps = document.getElementsByTagName("uploadedmaps");
            // getElementsByTagName searches the whole document, so only the first element with
            // this name is used and any later duplicates are ignored; the same pattern repeats for
            // every section below.
            if (maps.getLength() > 0)
            {
                Node lists = maps.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    // The "file" lookup matches descendants at any depth under the section, not
                    // just direct children; a missing attribute yields an empty string per the DOM
                    // API rather than null.
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            uploadedMaps.add(new CacheItem(element.getAttribute("code"), element.getAttribute("name"), element.getAttribute("subcode")));
                        }
                    }
                }
            }
            NodeList courses = document.getElementsByTagName("uploadedcourses");
            if (courses.getLength() > 0)
            {
                Node lists = courses.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            // Course names pass through TextUtil.sanitize on load, matching what
                            // addFile does for type 8, so course names in memory are always
                            // sanitized whichever way they arrived.
                            uploadedCourses.add(new CacheItem(element.getAttribute("code"), TextUtil.sanitize(element.getAttribute("name")), element.getAttribute("subcode")));
                        }
                    }
                }
            }
            NodeList results = document.getElementsByTagName("uploadedresults");
            if (results.getLength() > 0)
            {
                Node lists = results.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            uploadedResults.add(new CacheItem(element.getAttribute("code"), element.getAttribute("name"), element.getAttribute("subcode")));
                        }
                    }
                }
            }
            
            // parse downloaded items
            NodeList dmaps = document.getElementsByTagName("downloadedmaps");
            if (dmaps.getLength() > 0)
            {
                Node lists = dmaps.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            downloadedMaps.add(new CacheItem(element.getAttribute("code"), element.getAttribute("name"), element.getAttribute("subcode")));
                        }
                    }
                }
            }
            NodeList dcourses = document.getElementsByTagName("downloadedcourses");
            if (dcourses.getLength() > 0)
            {
                Node lists = dcourses.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            downloadedCourses.add(new CacheItem(element.getAttribute("code"), TextUtil.sanitize(element.getAttribute("name")), element.getAttribute("subcode")));
                        }
                    }
                }
            }
            NodeList dresults = document.getElementsByTagName("downloadedresults");
            if (dresults.getLength() > 0)
            {
                Node lists = dresults.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            downloadedResults.add(new CacheItem(element.getAttribute("code"), element.getAttribute("name"), element.getAttribute("subcode")));
                        }
                    }
                }
            }
            
            // The two asked-for sections use different child tag names, "result" for upload and
            // "map" for download; these must stay in step with the names save writes or entries
            // will silently fail to load.
            NodeList askforupl = document.getElementsByTagName("askedforupload");
            if (askforupl.getLength() > 0)
            {
                Node lists = askforupl.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList results2 = list.getElementsByTagName("result");
                    for (int j = 0; j < results2.getLength(); j++)
                    {
                        Node m = results2.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            askedForUpload.add(element.getAttribute("code"));
                        }
                    }
                }
            }
            NodeList askfordwl = document.getElementsByTagName("askedfordownload");
            if (askfordwl.getLength() > 0)
            {
                Node lists = askfordwl.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList results2 = list.getElementsByTagName("map");
                    for (int j = 0; j < results2.getLength(); j++)
                    {
                        Node m = results2.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            askedForDownload.add(element.getAttribute("code"));
                        }
                    }
                }
            }
            NodeList skiplist = document.getElementsByTagName("skiplist");
            if (skiplist.getLength() > 0)
            {
                Node lists = skiplist.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList results2 = list.getElementsByTagName("item");
                    for (int j = 0; j < results2.getLength(); j++)
                    {
                        Node m = results2.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            skipList.add(element.getAttribute("code"));
                        }
                    }
                }
            }
            
            // Update entries store the time attribute string as-is; no parsing or ordering is
            // applied here.
            NodeList up = document.getElementsByTagName("updatelist");
            if (up.getLength() > 0)
            {
                Node lists = up.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList results2 = list.getElementsByTagName("item");
                    for (int j = 0; j < results2.getLength(); j++)
                    {
                        Node m = results2.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            updateList.add(element.getAttribute("time"));
                        }
                    }
                }
            }
            
            NodeList items = document.getElementsByTagName("private_items_to_upload");
            if (items.getLength() > 0)
            {
                Node lists = items.item(0);
                if (lists.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element list = (Element)lists;
                    NodeList files = list.getElementsByTagName("file");
                    for (int j = 0; j < files.getLength(); j++)
                    {
                        Node m = files.item(j);
                        if (m.getNodeType() == Node.ELEMENT_NODE)
                        {
                            Element element = (Element)m;
                            // Integer.parseInt throws on a missing or non-numeric type attribute;
                            // the outer catch then stops loading the remaining private items, but
                            // all earlier sections are already filled because this one is parsed
                            // last.
                            privateItemsToUpload.add(new PrivateUploadItem(Integer.parseInt(element.getAttribute("type")), element.getAttribute("code"), element.getAttribute("name"), element.getAttribute("subcode")));
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // The message is fetched and dropped, so load failures leave no trace beyond empty
            // lists.
            ex.getMessage();
        }
    }
    
    /**
     * Rewrites sharing.xml from the in-memory lists under a single sharedfiles root; the tag and
     * attribute names here mirror exactly what the constructor looks for.
     */
    public final void save(Context ctx)
    {
        try
        {
            File folder = null;
            String root = ctx.getFilesDir() + "";
            folder = new File(root + "/gpsorienteering");
            File file = new File(folder, "sharing.xml");
            XmlWriter writer = new XmlWriter(file);
            writer.startElement("sharedfiles");
            
            // A section is written only when its list is non-empty; on reload a missing section
            // leaves the list empty, so the round trip is the same either way.
            if (uploadedMaps.size() > 0)
            {
                writer.startElement("uploadedmaps");
                Iterator<CacheItem> i = uploadedMaps.iterator();
                while (i.hasNext())
                {
                    CacheItem m = i.next();
                    // Attributes are built by plain string concatenation, so the stored values
                    // appear in the file exactly as held in memory.
                    writer.writeEmptyElement("file", "code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                // Each startElement is closed by its own endElement before the next section
                // begins, keeping the sections as siblings under the root.
                writer.endElement();
            }
            
            if (uploadedCourses.size() > 0)
            {
                writer.startElement("uploadedcourses");
                Iterator<CacheItem> i = uploadedCourses.iterator();
                while (i.hasNext())
                {
                    CacheItem m = i.next();
                    writer.writeEmptyElement("file", "code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                writer.endElement();
            }
            
            if (uploadedResults.size() > 0)
            {
                writer.startElement("uploadedresults");
                Iterator<CacheItem> i = uploadedResults.iterator();
                while (i.hasNext())
                {
                    CacheItem m = i.next();
                    writer.writeEmptyElement("file", "code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                writer.endElement();
            }
            
            if (downloadedMaps.size() > 0)
            {
                writer.startElement("downloadedmaps");
                Iterator<CacheItem> i = downloadedMaps.iterator();
                while (i.hasNext())
                {
                    CacheItem m = i.next();
                    writer.writeEmptyElement("file", "code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                writer.endElement();
            }
            if (downloadedCourses.size() > 0)
            {
                writer.startElement("downloadedcourses");
                Iterator<CacheItem> i = downloadedCourses.iterator();
                while (i.hasNext())
                {
                    CacheItem m = i.next();
                    writer.writeEmptyElement("file", "code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                writer.endElement();
            }
            if (downloadedResults.size() > 0)
            {
                writer.startElement("downloadedresults");
                Iterator<CacheItem> i = downloadedResults.iterator();
                while (i.hasNext())
                {
                    CacheItem m = i.next();
                    writer.writeEmptyElement("file", "code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                writer.endElement();
            }
            if (askedForUpload.size() > 0)
            {
                writer.startElement("askedforupload");
                Iterator<String> i = askedForUpload.iterator();
                while (i.hasNext())
                {
                    // Entries here are Strings, written back under the same "result" child name
                    // the constructor reads.
                    writer.writeEmptyElement("result", "code=\"" + i.next() + "\"");
                }
                writer.endElement();
            }
            if (askedForDownload.size() > 0)
            {
                writer.startElement("askedfordownload");
                Iterator<String> i = askedForDownload.iterator();
                while (i.hasNext())
                {
                    writer.writeEmptyElement("map", "code=\"" + i.next() + "\"");
                }
                writer.endElement();
            }
            if (skipList.size() > 0)
            {
                writer.startElement("skiplist");
                Iterator<String> i = skipList.iterator();
                while (i.hasNext())
                {
                    writer.writeEmptyElement("item", "code=\"" + i.next() + "\"");
                }
                writer.endElement();
            }
            if (updateList.size() > 0)
            {
                writer.startElement("updatelist");
                Iterator<String> i = updateList.iterator();
                while (i.hasNext())
                {
                    // The update list is written with a time attribute rather than code, matching
                    // how the constructor reads it.
                    writer.writeEmptyElement("item", "time=\"" + i.next() + "\"");
                }
                writer.endElement();
            }
            
            if (privateItemsToUpload.size() > 0)
            {
                writer.startElement("private_items_to_upload");
                Iterator<PrivateUploadItem> i = privateItemsToUpload.iterator();
                while (i.hasNext())
                {
                    PrivateUploadItem m = i.next();
                    // The type integer is written as decimal text so Integer.parseInt can read it
                    // back on the next load.
                    writer.writeEmptyElement("file", "type=\"" +  m.type + "\" code=\"" + m.code + "\" name=\"" + m.name + "\" subcode=\"" + m.subcode + "\"");
                }
                writer.endElement();
            }
            // This closes the sharedfiles root; close must run last for the file to be complete,
            // and a failure before it leaves the write unfinished while the exception is
            // swallowed.
            writer.endElement();
            writer.close();
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }
    }
    
    /**
     * Adds a private item unless one with the same code already exists; the existing entry wins
     * and its type, name and subcode are not updated.
     */
    public final void addPrivateItem(int type, String code, String name, String subcode)
    {
        Iterator<PrivateUploadItem> i = privateItemsToUpload.iterator();
        while (i.hasNext())
        {
            PrivateUploadItem m = i.next();
            if (m.code.equals(code))
            {
                return;
            }
        }
        privateItemsToUpload.add(new PrivateUploadItem(type, code, name, subcode));
    }
    
    /**
     * Linear search by code; returns on the first match.
     */
    public final boolean hasPrivateItem(String code)
    {
        Iterator<PrivateUploadItem> i = privateItemsToUpload.iterator();
        while (i.hasNext())
        {
            PrivateUploadItem m = i.next();
            if (m.code.equals(code))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Removes every private item whose code matches, using the iterator's remove so the Vector can
     * be modified safely while it is traversed.
     */
    public final void removePrivateItem(String code)
    {
        if (privateItemsToUpload == null || privateItemsToUpload.isEmpty())
        {
            return;
        }
        Iterator<PrivateUploadItem> it = privateItemsToUpload.iterator();
        while (it.hasNext())
        {
            PrivateUploadItem m = it.next();
            if (m.code.equals(code))
            {
                it.remove();
            }
        }
    }
    
    // type: 4 = map, 8 = course, 12 = result
    public final void addFile(int type, boolean uploaded, String code, String name, String subcode)
    {
        // A code already recorded in any uploaded or downloaded list, of any file kind, blocks the
        // add; for example, a code stored as an uploaded map cannot also be added as a downloaded
        // course.
        if (isDownloaded(code) || isShared(code))
        {
            return;
        }
        
        // Any type other than 4, 8 or 12 falls through all branches, so the item is created but
        // never stored.
        CacheItem item = new CacheItem(code, name, subcode);
        if (type == 4)
        {
            if (uploaded)
            {
                uploadedMaps.add(item);
            }
            else
            {
                downloadedMaps.add(item);
            }
        }
        else if (type == 8)
        {
            // Only course names are sanitized, matching the load path for the two course sections.
            item.name = TextUtil.sanitize(item.name);
            if (uploaded)
            {
                uploadedCourses.add(item);
            }
            else
            {
                downloadedCourses.add(item);
            }
        }
        else if (type == 12)
        {
            if (uploaded)
            {
                uploadedResults.add(item);
            }
            else
            {
                downloadedResults.add(item);
            }
        }
    }
    
    /**
     * Chooses one of the six CacheItem lists from type and direction, then removes every entry
     * with the given code; an unknown type leaves vector null and nothing happens.
     */
    public final void removeFile(int type, boolean uploaded, String code)
    {
        Vector vector = null;
        if (type == 4)
        {
            if (uploaded)
            {
                vector = uploadedMaps;
            }
            else
            {
                vector = downloadedMaps;
            }
        }
        else if (type == 8)
        {
            if (uploaded)
            {
                vector = uploadedCourses;
            }
            else
            {
                vector = downloadedCourses;
            }
        }
        else if (type == 12)
        {
            if (uploaded)
            {
                vector = uploadedResults;
            }
            else
            {
                vector = downloadedResults;
            }
        }
        
        if (vector != null)
        {
            Iterator i = vector.iterator();
            while (i.hasNext())
            {
                // The cast relies on the six file lists holding only CacheItem objects.
                if (((CacheItem)i.next()).code.equals(code))
                {
                    i.remove();
                }
            }
        }
    }
    
    /**
     * Reports whether the code appears in any uploaded list; all three lists are scanned in full
     * rather than stopping at the first match, which changes only speed, not the result.
     */
    public final boolean isShared(String code)
    {
        boolean b = false;
        Iterator<CacheItem> i = uploadedMaps.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = uploadedCourses.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = uploadedResults.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Same scan as isShared but over the three downloaded lists; together the two checks form the
     * duplicate guard in addFile.
     */
    public final boolean isDownloaded(String code)
    {
        boolean b = false;
        Iterator<CacheItem> i = downloadedMaps.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = downloadedCourses.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = downloadedResults.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Checks results in both directions, so true means the result is recorded whether it was
     * uploaded or downloaded.
     */
    public final boolean isResultShared(String code)
    {
        boolean b = false;
        Iterator<CacheItem> i = uploadedResults.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = downloadedResults.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Map counterpart of isResultShared, checking uploaded and downloaded maps.
     */
    public final boolean isMapShared(String code)
    {
        boolean b = false;
        Iterator<CacheItem> i = uploadedMaps.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = downloadedMaps.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        return b;
    }
    
    public final boolean isCourseShared(String code)
    {
        // An empty code returns false straight away instead of being compared against stored
        // course codes.
        if (code.equals(""))
        {
            return false;
        }
        boolean b = false;
        Iterator<CacheItem> i = uploadedCourses.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        i = downloadedCourses.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            if (c.code.equals(code))
            {
                b = true;
            }
        }
        return b;
    }
    
    /**
     * Looks up a result by its name, not its code, ignoring a trailing "punchonly" marker. For a
     * stored name "R7punchonly", n becomes "R7" and punchonly becomes true, so findFile("R7")
     * returns a ListItem with that item's code, false for uploaded and true for punchonly.
     * Uploaded results are searched before downloaded ones, and the first match wins. Returns null
     * if nothing matches.
     */
    public final ListItem findFile(String subcode)
    {
        Iterator<CacheItem> i = uploadedResults.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            String n = c.name;
            boolean punchonly = false;
            if (n.endsWith("punchonly"))
            {
                // Because endsWith has already held, lastIndexOf finds the suffix at the end, so
                // this cuts exactly the nine-character marker and leaves n as the name's prefix.
                n = n.substring(0, c.name.lastIndexOf("punchonly"));
                punchonly = true;
            }
            if (n.equals(subcode))
            {
                return new ListItem(c.code, false, punchonly);
            }
        }
        i = downloadedResults.iterator();
        while (i.hasNext())
        {
            CacheItem c = i.next();
            String n = c.name;
            boolean punchonly = false;
            if (n.endsWith("punchonly"))
            {
                n = n.substring(0, c.name.lastIndexOf("punchonly"));
                punchonly = true;
            }
            if (n.equals(subcode))
            {
                // The second argument is true here and false in the uploaded loop, which tells the
                // caller which direction the match came from.
                return new ListItem(c.code, true, punchonly);
            }
        }
        return null;
    }
    
    /**
     * Compares the argument against the codes read from the askedforupload section; every element
     * is checked and the loop does not exit early.
     */
    public final boolean isAskedForUpload(String subcode)
    {
        boolean found = false;
        Iterator i = askedForUpload.iterator();
        while (i.hasNext())
        {
            String s = (String)i.next();
            if (s.equals(subcode))
            {
                found = true;
            }
        }
        return found;
    }
    
    /**
     * Download counterpart of isAskedForUpload, checking the codes stored under askedfordownload.
     */
    public final boolean isAskedForDownload(String subcode)
    {
        boolean found = false;
        Iterator i = askedForDownload.iterator();
        while (i.hasNext())
        {
            String s = (String)i.next();
            if (s.equals(subcode))
            {
                found = true;
            }
        }
        return found;
    }
    
    public final boolean isOnSkipList(String code)
    {
        // Vector.contains uses equals, so this is an exact, case-sensitive string match against
        // the stored codes.
        return (skipList.contains(code));
    }
    
    /**
     * Counts only downloaded courses; courses that were uploaded are not included.
     */
    public final int downloadedCourseCount()
    {
        return downloadedCourses.size();
    }
}
