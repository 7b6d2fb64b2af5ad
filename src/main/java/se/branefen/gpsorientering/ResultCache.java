/*
 * Keeps a list of race result summaries (Checkpoint objects), one per GPX file in the app's result
 * directory, and persists them in resultcache.xml with file version 5. The listener constructor
 * loads that XML, then compares it with the directory. It removes entries whose files are gone,
 * collects new files in unloadedFiles, and starts an ActivityTask when any are found. The static
 * listeners vector is shared by all instances: while it is non-empty, new instances skip the
 * directory scan and only register. The filename constructor parses one result file through
 * parseResultFile, which reads a RaceRecord and derives score, time and flags, then appends it and
 * rewrites the XML. The getters return new Vectors.
 */
package se.branefen.gpsorientering;

import android.content.Context;

import app.mapimport.Checkpoint;
import app.mapimport.GpxFileFilter;
import app.mapimport.Overlay;
import app.mapimport.PathUtil;

import util.TextUtil;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ResultCache
{
	/**
	 * Supplies getFilesDir, under which the result directory and cache file live, and the strings
	 * used for corrupt files.
	 */
	private Context context;
	/**
	 * Checkpoint summaries, refilled by loadFromXml and matched to files by fileName.
	 */
	Vector results;
	/**
	 * Names of GPX files found without a cache entry, filled only by the listener constructor.
	 */
	Vector unloadedFiles;
	/**
	 * Reset to true by loadFromXml; set to false when the scan finds any unloaded file, which is
	 * what starts the background task.
	 */
	private boolean upToDate = true;
	
	/**
	 * Static and shared by every instance; while it holds any listener, later constructors skip
	 * the directory scan.
	 */
	static Vector listeners = new Vector();
	
	public ResultCache(Context context, Overlay listener)
	{
		this.results = new Vector();
		this.unloadedFiles = new Vector();
		this.context = context;
		
		// Must run first: it clears results and unloadedFiles and resets upToDate, so anything set
		// before it would be lost.
		this.loadFromXml();
		
		if (ResultCache.listeners.isEmpty() == true)
		{
			File appDir = this.context.getFilesDir();
			File resultDir = new File(PathUtil.joinPath(appDir, "/gpsorienteering/result"));
			String fileList[] = null;
			GpxFileFilter filter = new GpxFileFilter("gpx");
			// list returns null when the directory is missing or unreadable, which skips the
			// new-file scan.
			fileList = resultDir.list(filter);
			
			if (fileList != null)
			{
				// Detect the files that are not in the cache yet, names exactly 12 characters long are skipped
				for (int i = 0; i < fileList.length; i++)
				{
					String filename = fileList[i];
					boolean unloaded = true;
					
					// File names exactly 12 characters long are counted as loaded and are never
					// queued, whether or not they have an entry.
					if (filename.length() == 12)
					{
						unloaded = false;
					}
					else
					{
						Enumeration enumResults = this.results.elements();
						
						while (enumResults.hasMoreElements())
						{
							Checkpoint result = (Checkpoint) enumResults.nextElement();
							
							if (result.fileName.equals(filename))
							{
								unloaded = false;
							}
						}
					}
					
					if (unloaded == true)
					{
						this.upToDate = false;
						this.unloadedFiles.add(filename);
					}
				}
			}
			
			// Check for results whose files no longer exist
			boolean changed = false;
			
			// Removal goes through the iterator so the Vector can shrink while it is being walked;
			// for example, an entry for a deleted file drops out here and sets changed.
			Iterator iterResultFiles = this.results.iterator();
			while (iterResultFiles.hasNext() == true)
			{
				boolean removed = true;
				Checkpoint resultFile = (Checkpoint) iterResultFiles.next();
				
				for (int i = 0; i < fileList.length; i++) if (resultFile.fileName.equals(fileList[i])) removed = false;
				
				if (removed == true)
				{
					iterResultFiles.remove();
					changed = true;
				}
			}
			
			// The XML is rewritten only when entries were dropped.
			if (changed == true) this.saveToXml();
			
			// The listener is registered only when a task is started; when everything is already
			// cached it is not added to listeners.
			if (this.upToDate == false)
			{
				ResultCache.listeners.add(listener);
				
				ActivityTask task = new ActivityTask(this);
				task.execute("");
			}
		}
		else
		{
			// Another instance's listener is already registered, so this one is simply added
			// without a scan, and its results come only from the XML.
			ResultCache.listeners.add(listener);
		}
	}
	
	public ResultCache(Context context, String filename)
	{
		this.results = new Vector();
		this.unloadedFiles = new Vector();
		this.context = context;
		
		this.loadFromXml();
		
		// Appends the parsed result without checking for an existing entry of the same name; a
		// null result, meaning the record reported a parse failure, adds nothing, but the XML is
		// still rewritten.
		Checkpoint result = this.parseResultFile(filename);
		if (result != null) this.results.add(result);
		
		this.saveToXml();
	}
	
	/**
	 * Linear scan that returns the first entry whose fileName matches exactly, or null when none
	 * does.
	 */
	static Checkpoint findByFilename(ResultCache cache, String filename)
	{
		Enumeration enumResults = cache.results.elements();
		
		while (enumResults.hasMoreElements() == true)
		{
			Checkpoint result = (Checkpoint) enumResults.nextElement();
			
			if (result.fileName.equals(filename)) return result;
		}
		
		return null;
	}
	
	/**
	 * Returns true only after a complete parse; returns false when the cache file is missing, has
	 * a version other than "5", or throws while parsing. In the last two cases the file is
	 * deleted, so every result file counts as unloaded on the next scan.
	 */
	private boolean loadFromXml()
	{
		this.results.clear();
		this.unloadedFiles.clear();
		this.upToDate = true;
		
		// Check if there is result cache
		File appDir = this.context.getFilesDir();
		File resultDir = new File(PathUtil.joinPath(appDir, "/gpsorienteering/result"));
		File resultCacheFile = new File(resultDir, "resultcache.xml");
		
		if (resultCacheFile.exists() == false) return false;
		
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;
		
		try
		{
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			doc = db.parse(resultCacheFile);
			doc.getDocumentElement().normalize();
			
			// Check that we have a recent version of the cache file
			boolean recentFile = false;
			
			NodeList versionsList = doc.getElementsByTagName("fileversion");
			
			if (versionsList.getLength() > 0)
			{
				Element versionElement = (Element) versionsList.item(0);
				Node versionNode = versionElement.getChildNodes().item(0);
				
				// An empty fileversion element gives a null child node, and the exception that
				// follows goes to the catch, which also deletes the file.
				if (versionNode.getNodeValue().equals("5") == true) recentFile = true;
			}
			
			if (recentFile == false)
			{
				resultCacheFile.delete();
				return false;
			}
			
			NodeList resultsList = doc.getElementsByTagName("result");
			
			for (int i = 0; i < resultsList.getLength(); i++)
			{
				Node resultNode = resultsList.item(i);
				
				if (resultNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element resultElement = (Element) resultNode;
					
					// filename and time must have text and every string element below must exist,
					// even if empty; otherwise a null dereference sends the whole load to the
					// catch.
					Element fileNameElement = (Element) resultElement.getElementsByTagName("filename").item(0);
					Node fileNameNode = fileNameElement.getChildNodes().item(0);
					String fileName = fileNameNode.getNodeValue();
					
					Element timeElement = (Element) resultElement.getElementsByTagName("time").item(0);
					Node timeNode = timeElement.getChildNodes().item(0);
					long time = Long.parseLong(timeNode.getNodeValue());
					
					String username = "";
					Element usernameElement = (Element) resultElement.getElementsByTagName("username").item(0);
					NodeList usernameNodes = usernameElement.getChildNodes();
					if (usernameNodes.getLength() > 0) username = usernameNodes.item(0).getNodeValue();
					
					String resultId = "";
					Element resultIdElement = (Element) resultElement.getElementsByTagName("resultid").item(0);
					NodeList resultIdNodes = resultIdElement.getChildNodes();
					if (resultIdNodes.getLength() > 0) resultId = resultIdNodes.item(0).getNodeValue();
					
					String courseName = "";
					Element courseNameElement = (Element) resultElement.getElementsByTagName("coursename").item(0);
					NodeList courseNameNodes = courseNameElement.getChildNodes();
					if (courseNameNodes.getLength() > 0) courseName = courseNameNodes.item(0).getNodeValue();
					
					String courseId = "";
					Element courseIdElement = (Element) resultElement.getElementsByTagName("courseid").item(0);
					NodeList courseIdNodes = courseIdElement.getChildNodes();
					if (courseIdNodes.getLength() > 0) courseId = courseIdNodes.item(0).getNodeValue();
					
					int courseLength = 0;
					Element courseLengthElement = (Element) resultElement.getElementsByTagName("courselength").item(0);
					NodeList courseLengthNodes = courseLengthElement.getChildNodes();
					if (courseLengthNodes.getLength() > 0) courseLength = Integer.parseInt(courseLengthNodes.item(0).getNodeValue());
					
					int nbCheckpoints = 0;
					Element nbCheckpointsElement = (Element) resultElement.getElementsByTagName("nbcheckpoints").item(0);
					NodeList nbCheckpointsNodes = nbCheckpointsElement.getChildNodes();
					if (nbCheckpointsNodes.getLength() > 0) nbCheckpoints = Integer.parseInt(nbCheckpointsNodes.item(0).getNodeValue());
					
					String mapFileName = "";
					Element mapNameElement = (Element) resultElement.getElementsByTagName("mapname").item(0);
					NodeList mapNameNodes = mapNameElement.getChildNodes();
					if (mapNameNodes.getLength() > 0) mapFileName = mapNameNodes.item(0).getNodeValue();
					
					// Score, race type and the five flags are optional: a missing element keeps
					// these defaults instead of failing the load.
					String scoreString = "0";
					NodeList scoreNodes = resultElement.getElementsByTagName("score");
					if (scoreNodes.getLength() > 0) scoreString = scoreNodes.item(0).getChildNodes().item(0).getNodeValue();
					int score = Integer.parseInt(scoreString);
					
					int raceType = 0;
					NodeList typeNodes = resultElement.getElementsByTagName("racetype");
					if (typeNodes.getLength() > 0) raceType = Integer.parseInt(typeNodes.item(0).getChildNodes().item(0).getNodeValue());
					
					boolean manualPunch = false;
					NodeList manualPunchNodes = resultElement.getElementsByTagName("manual_punch");
					if (manualPunchNodes.getLength() > 0) manualPunch = Boolean.parseBoolean(manualPunchNodes.item(0).getChildNodes().item(0).getNodeValue());
					
					boolean forcedPunch = false;
					NodeList forcedPunchNodes = resultElement.getElementsByTagName("forced_punch");
					if (forcedPunchNodes.getLength() > 0) forcedPunch = Boolean.parseBoolean(forcedPunchNodes.item(0).getChildNodes().item(0).getNodeValue());
					
					boolean pausedRace = false;
					NodeList pausedRaceNodes = resultElement.getElementsByTagName("paused_race");
					if (pausedRaceNodes.getLength() > 0) pausedRace = Boolean.parseBoolean(pausedRaceNodes.item(0).getChildNodes().item(0).getNodeValue());
					
					boolean aborted = false;
					NodeList abortedNodes = resultElement.getElementsByTagName("aborted");
					if (abortedNodes.getLength() > 0) aborted = Boolean.parseBoolean(abortedNodes.item(0).getChildNodes().item(0).getNodeValue());
					
					boolean usedSupport = false;
					NodeList usedSupportNodes = resultElement.getElementsByTagName("used_support");
					if (usedSupportNodes.getLength() > 0) usedSupport = Boolean.parseBoolean(usedSupportNodes.item(0).getChildNodes().item(0).getNodeValue());
					
					String startTime = "";
					Element startTimeElement = (Element) resultElement.getElementsByTagName("starttime").item(0);
					NodeList startTimeNodes = startTimeElement.getChildNodes();
					if (startTimeNodes.getLength() > 0) startTime = startTimeNodes.item(0).getNodeValue();
					
					// Create the result and add it to the cached results
					Checkpoint result = new Checkpoint(username,
													   score,
													   time,
													   fileName,
													   resultId,
													   courseName,
													   courseId,
													   raceType,
													   courseLength,
													   nbCheckpoints,
													   mapFileName,
													   manualPunch,
													   forcedPunch,
													   pausedRace,
													   aborted,
													   usedSupport,
													   startTime);
					
					this.results.add(result);
				}
			}
			
			return true;
		}
		catch (Exception ex)
		{
			String errorMessage = ex.getMessage();
			// Any malformed entry, for example a non-numeric time, deletes the whole cache file so
			// that it is rebuilt from the result files.
			resultCacheFile.delete();
			return false;
		}
	}
	
	/**
	 * Returns null only when RaceRecord reports a parse failure; any exception still yields a
	 * result, marked aborted, with the corrupt-file name as username.
	 */
	final Checkpoint parseResultFile(String filename)
	{
		// Try to get the start time from the filename
		String startTime = "------ ----";
		// The reversed name is searched for four digits, a space and six digits, which finds the
		// last "six digits, space, four digits" group in the original name. For example "AAA
		// 123456 7890.gpx" reversed matches with end 15, the length is 19, so the group starts at
		// 4, giving "123456 7890" and the start time "2012-34-56 78:90".
		String digitSearch = "\\d{4} \\d{6}";
		
		Pattern p = Pattern.compile(digitSearch);
		String filenameReverse = new StringBuilder(filename).reverse().toString();
		Matcher m = p.matcher(filenameReverse);
		
		int finalPosition = -1;
		
		if (m.find() == true)
		{
			finalPosition = m.end();
		}
		
		// If a start date has been detected, set that to start time
		if (finalPosition != -1)
		{
			int startPosition = filename.length() - finalPosition;
			String absoluteTime = filename.substring(startPosition, startPosition + 11);
			startTime = "20" + absoluteTime.substring(0, 2) + "-" + absoluteTime.substring(2, 4) + "-" + absoluteTime.substring(4, 9) + ":" + absoluteTime.substring(9, 11);
		}
		
		String username = "";
		String resultId = "";
		// Large time value kept for aborted or unreadable results, and as the default when parsing
		// stops early.
		long time = 9999999999L;
		String courseName = "";
		String courseId = "";
		int raceType = 0;
		int courseLength = 0;
		int nbCheckpoints = 0;
		int score = 0;
		String mapFileName = "";
		boolean aborted = false;
		boolean manualPunch = false;
		boolean forcedPunch = false;
		boolean pausedRace = false;
		boolean usedSupport = false;
		
		try
		{
			RaceRecord raceLog = new RaceRecord();
			raceLog.loadResult(this.context, filename);
			
			if (raceLog.hasParseFailed() == true) return null;
			
			mapFileName = raceLog.getMapName();
			resultId = raceLog.getResultId();
			courseId = raceLog.getRaceName();
			raceType = raceLog.getRaceType();
			
			// Determine handicap values based on race type
			int handicapTimeLimit = 45;
			int handicapTimeLimitPenalty = 3;
			int handicapManualPathCorrectionPenalty = 2;
			
			if (raceType == 2)
			{
				handicapTimeLimit = raceLog.getRaceTimeLimit();
				handicapTimeLimitPenalty = raceLog.getPenaltyTimeLimit();
				handicapManualPathCorrectionPenalty = raceLog.getPenaltyManual();
			}
			
			usedSupport = raceLog.isUsedSupport();
			
			aborted = raceLog.isAborted();
			
			// Also mark the race as aborted when the status taken from the file name ends with ABORTED
			String status = TextUtil.removeExtension(filename);
			
			if (status.endsWith("ABORTED") == true)
			{
				aborted = true;
			}
			
			Vector controls = raceLog.getControls();
			
			// finishNumber is the index of the last control; nbCheckpoints adds the extra controls
			// to the ordinary ones.
			int finishNumber = controls.size() - 1;
			nbCheckpoints = controls.size() + raceLog.getExtraControls().size();
			courseLength = (int) raceLog.getTotalDistance();
			score = raceLog.getTotalValue();
			courseName = raceLog.getTrackName();
			username = raceLog.getUsername();
			
			// Scan all of the legs for manual punches, forced punches and pauses
			for (int i = 1; i < controls.size(); i++)
			{
				RouteRecord leg = raceLog.getLeg(i - 1);
				
				if (leg.active == true)
				{
					if ((i < finishNumber) || (raceType == 0) || (raceType == 1))
					{
						manualPunch = true;
					}
					
					if ((raceType == 2) && (i < finishNumber))
					{
						score -= handicapManualPathCorrectionPenalty;
					}
				}
				
				if ((leg.valid == true) || (leg.marked == true))
				{
					forcedPunch = true;
				}
				
				if (leg.countMarked() > 0) pausedRace = true;
			}
			
			time = raceLog.getTotalTime();
			
			// Add any time penalties, the limit is given in minutes
			if (raceType == 2)
			{
				// time is in milliseconds and the limit in minutes; every started minute over the
				// limit costs one penalty. For example, limit 45, penalty 3 and 2,830,000 ms (47
				// min 10 s) gives 2830 s > 2700, so (47 - 45 + 1) * 3 = 9 points are deducted.
				if (time / 1000 > (60 * handicapTimeLimit))
				{
					score -= ((int) (time / 60000) - handicapTimeLimit + 1) * handicapTimeLimitPenalty;
				}
			}
			
			// Applied after the penalty, so an aborted race is still penalised by its real time
			// before its time is replaced.
			if (aborted == true) time = 9999999999L;
		}
		catch (Exception e)
		{
			username = this.context.getString(R.string.corrupt_file);
			score = 0;
			time = 9999999999L;
			aborted = true;
		}
		
		// Create the result and add it to the cached results
		Checkpoint result = new Checkpoint(username,
										   score,
										   time,
										   filename,
										   resultId,
										   courseName,
										   courseId,
										   raceType,
										   courseLength,
										   nbCheckpoints,
										   mapFileName,
										   manualPunch,
										   forcedPunch,
										   pausedRace,
										   aborted,
										   usedSupport,
										   startTime);
		
		return result;
	}
	
	/**
	 * Returns a new Vector holding the same Checkpoint objects, so callers can reorder or remove
	 * items without touching the cache, but changes to an entry are shared.
	 */
	public final Vector getResults()
	{
		Vector returnResults = new Vector();
		
		Enumeration enumResults = this.results.elements();
		
		while (enumResults.hasMoreElements() == true)
		{
			Checkpoint result = (Checkpoint) enumResults.nextElement();
			
			returnResults.add(result);
		}
		
		return returnResults;
	}
	
	/**
	 * Exact courseId match; returns an empty Vector when nothing matches.
	 */
	public final Vector getResultsByCourse(String courseId)
	{
		Vector courseResults = new Vector();
		
		Enumeration enumResults = this.results.elements();
		
		while (enumResults.hasMoreElements() == true)
		{
			Checkpoint result = (Checkpoint) enumResults.nextElement();
			
			if (result.courseId.equals(courseId) == true) courseResults.add(result);
		}
		
		return courseResults;
	}
	
	/**
	 * Writes "5" as fileversion to match the check in loadFromXml, and always writes every element
	 * the loader requires. Write errors are swallowed, so callers get no signal of failure, and
	 * the writer is closed in finally either way.
	 */
	public final void saveToXml()
	{
		XmlWriter writer = null;
		
		try
		{
			// Write the result cache
			File appDir = this.context.getFilesDir();
			File resultDir = new File(appDir + "/gpsorienteering/result");
			File resultCacheFile = new File(resultDir, "resultcache.xml");
			
			Enumeration enumResults = this.results.elements();
			
			writer = new XmlWriter(resultCacheFile);
			
			writer.startElement("results");
			writer.writeElement("fileversion", "5");
			
			while (enumResults.hasMoreElements() == true)
			{
				Checkpoint result = (Checkpoint) enumResults.nextElement();
				
				writer.startElement("result");
				
				writer.writeElement("filename", result.fileName);
				writer.writeElement("time", Long.toString(result.time));
				writer.writeElement("username", result.username);
				writer.writeElement("resultid", result.resultId);
				writer.writeElement("coursename", result.courseName);
				writer.writeElement("courseid", result.courseId);
				writer.writeElement("courselength", Integer.toString(result.courseLength));
				writer.writeElement("nbcheckpoints", Integer.toString(result.nbCheckpoints));
				writer.writeElement("mapname", result.mapName);
				writer.writeElement("score", Integer.toString(result.score));
				writer.writeElement("racetype", Integer.toString(result.raceType));
				writer.writeElement("manual_punch", Boolean.toString(result.manualPunch));
				writer.writeElement("forced_punch", Boolean.toString(result.forcedPunch));
				writer.writeElement("paused_race", Boolean.toString(result.pausedRace));
				writer.writeElement("aborted", Boolean.toString(result.aborted));
				writer.writeElement("used_support", Boolean.toString(result.usedSupport));
				writer.writeElement("starttime", result.startTime);
				
				writer.endElement();
			}
			
			writer.endElement();
		}
		catch (Exception e)
		{
			String string = e.getMessage();
		}
		finally
		{
			if (writer != null)
			{
				try
				{
					writer.close();
				}
				catch (Exception e)
				{
					String string = e.getMessage();
				}
			}
		}
	}
}
