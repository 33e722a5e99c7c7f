/*
 * Scans an LTL properties file for define lines and sorts the identifiers they use into two lists
 * supplied by the caller. Encoded task references are resolved to diagram Shapes, and all other
 * non-numeric names become preserved variables. Tokens of the form _workflow_task, optionally
 * ending in a state suffix, are split, and the task is looked up by name in the matching
 * ShapesDiagram from the contents map.
 */
package ca.elbetra.logic.gui.util;

import ca.elbetra.logic.cwf.parser.MethodParser;
import ca.elbetra.logic.gui.model.ShapesDiagram;
import ca.elbetra.logic.gui.model.base.Shape;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;

public class LTLPropertyReader {
	
	/**
	 *	Read .ltl file for LTL properties and 
	 *  list of ABS task. Add the Atomic Task 
	 *  information to task list 
	 */
	public static void readLtlPropertyFile(IFile iLtlFile, List<String> preservedVariable, List<Shape> taskList, Map<String,ShapesDiagram> contents) throws FileNotFoundException, IOException {
		String line;
		File ltlFile = iLtlFile.getLocation().toFile();
		// The check is made against the IFile's local disk path, and it throws
		// java.io.FileNotFoundException, not the project's class of the same name.
		if(!ltlFile.exists())
			throw new FileNotFoundException("LTL properties file not found");
		BufferedReader in = new BufferedReader(new FileReader(ltlFile));
		try {
		while((line = in.readLine())!=null) {
			line = line.trim();
			if(!line.startsWith("#"))continue; //if not a comment line, continue
			StringTokenizer st = new StringTokenizer(line, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /"); //delimiter characters pick out all quantifiers and keywords
			if(!st.hasMoreElements()) continue;
			String tok = st.nextToken();
			int tok_type = MethodParser.getTokenType(tok);
			// A line is used only if MethodParser classifies its first token as DEFINE and its
			// second token as an identifier. That second token, the property name, is consumed and
			// added to neither list.
			if((tok_type != MethodParser.DEFINE) || (!st.hasMoreElements())) continue; 
			tok = st.nextToken();
			tok_type = MethodParser.getTokenType(tok);
			if(tok_type != MethodParser.IDENTIFIER) continue; //PROP is a ResponsUPON, SEQUENCING, etc property
			while (st.hasMoreElements()) {
				tok = st.nextToken();
				tok_type = MethodParser.getTokenType(tok);
				if(tok_type == MethodParser.IDENTIFIER && !MethodParser.isNumber(tok)) {
					if(tok.startsWith("_")) {
						int secondIndex = tok.indexOf("_", 1);
						if(secondIndex == -1){
							System.err.println("A workflow name should start with an underscore in the properties file");
							continue;
						}
						// Example: "_Order_Ship_SUC" gives wfName "Order" and taskName "Ship_SUC".
						// The last underscore is at index 4 and "SUC" is a known state prefix, so
						// taskName becomes "Ship".
						String wfName = tok.substring(1, secondIndex);
						String taskName = tok.substring(secondIndex+1);
						System.out.println("Property file : workflowName : "+wfName);
						System.out.println("Property file : taskName : "+taskName);
						int lastIndex = taskName.lastIndexOf("_");
						// The suffix is matched by prefix, so any final part starting with SUC,
						// ABT, FAIL, CStart or CEnd is dropped.
						if(lastIndex>0) {
							String stateName = taskName.substring(lastIndex+1);
							if(stateName.startsWith("SUC") || stateName.startsWith("ABT") || stateName.startsWith("FAIL") 
									|| stateName.startsWith("CStart") || stateName.startsWith("CEnd")) {
								taskName = taskName.substring(0, lastIndex);
							}						
						}
						Shape theTask = findTask(contents, wfName, taskName);
						// Unresolved tasks are dropped without notice, and a task named several
						// times is added once for each occurrence.
						if(theTask != null)
							taskList.add(theTask);
						continue; // all encoded task names start with abs task names prefixed with underscore
					}	
					preservedVariable.add(tok);
				}
			}
		}
		} finally {
			in.close();
		}

	}
	
	
	private static Shape findTask(Map<String, ShapesDiagram> contents, String workflowName, String taskName) {
		// Returns the first child, in outline-view order, whose name equals taskName exactly, or
		// null when the workflow or the task is not found.
		ShapesDiagram content = contents.get(workflowName);
		if(content == null)
			return null;
		Iterator iterator = content.getChildrenForOutlineView().iterator();
		while(iterator.hasNext()) {
			Shape node = (Shape)iterator.next();
			if(node.getName().equals(taskName))
				return node;
		}
		return null;
	}
}
