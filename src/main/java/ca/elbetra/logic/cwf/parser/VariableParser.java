/*
 * Scans a Java class body for field declarations at brace depth zero and turns each into a
 * DVEVariable, after MethodParser.skipUntilClass has trimmed the header and collected the imports.
 * parseFileForVariable is the entry point, and parseVariables walks the tokens, building a
 * possibly dotted type name and a variable name until a semicolon emits the variable. A qualified
 * type such as Status.State is treated as an enum in an imported class. processEnumInfo finds that
 * class's package from the imports, reads its source under the container's source directory and
 * has EnumParser fill the values, then the EnumInfo is appended to the caller's list.
 */
package ca.elbetra.logic.cwf.parser;

import ca.elbetra.logic.cwf.mc.translator.ClassInfo;
import ca.elbetra.logic.cwf.mc.translator.DVEVariable;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.WorkflowProperty;
import ca.elbetra.logic.gui.util.IOUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The utility class for parsing variable of the Property file.
 */
public class VariableParser {

	/**
	 * True only for the boolean, int, long, float and double token types, boxed or primitive;
	 * parseVariables uses it both to start a type name and to classify the finished one.
	 */
	public static boolean isKnownDataType(int token_type) {
		if (token_type == MethodParser.BOOLEAN
				|| token_type == MethodParser.BOOLEAN_p
				|| token_type == MethodParser.INT
				|| token_type == MethodParser.INT_p
				|| token_type == MethodParser.LONG
				|| token_type == MethodParser.LONG_p
				|| token_type == MethodParser.FLOAT
				|| token_type == MethodParser.FLOAT_p
				|| token_type == MethodParser.DOUBLE
				|| token_type == MethodParser.DOUBLE_p) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Runs the same primitive check on the token's type, then falls back to matching the raw token
	 * against each EnumInfo's used name; with an empty list only the primitive check remains.
	 */
	public static boolean isKnownDataType(String tok, List<EnumInfo> enumInfos) {
		int token_type = MethodParser.getTokenType(tok);
		if (token_type == MethodParser.BOOLEAN
				|| token_type == MethodParser.BOOLEAN_p
				|| token_type == MethodParser.INT
				|| token_type == MethodParser.INT_p
				|| token_type == MethodParser.LONG
				|| token_type == MethodParser.LONG_p
				|| token_type == MethodParser.FLOAT
				|| token_type == MethodParser.FLOAT_p
				|| token_type == MethodParser.DOUBLE
				|| token_type == MethodParser.DOUBLE_p) {
			return true;
		}
		else {
			// is this an enumInfo class name
			for (EnumInfo enumInfo : enumInfos) {
				if (enumInfo.getUsedName().equals(tok)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Parses the input file for global variables
	 */
	public static List<DVEVariable> parseFileForVariable(String content, String fileName, List<EnumInfo> enumInfos, WorkflowProperty prop) throws IOException, ParseException {
		// Filled by skipUntilClass with the imported classes; processEnumInfo later searches them
		// for an enum's package.
		List<ClassInfo> importedClasses = new ArrayList<ClassInfo>();
		content = MethodParser.skipUntilClass(content, fileName, importedClasses);
		try {
			// parse the content for variable
			return parseVariables(content, importedClasses, fileName, prop, enumInfos);
		}
		catch (FileNotFoundException e) {
			// Only the project's FileNotFoundException is converted here; other IOExceptions
			// propagate to the caller unchanged.
			throw new ParseException("Error parsing properties file ", fileName);
		}
	}

	private static List<DVEVariable> parseVariables(String content, List<ClassInfo> importedClasses, String fileName, WorkflowProperty prop, List<EnumInfo> enumInfos) throws ParseException, FileNotFoundException, IOException {
		List<DVEVariable> vars = new ArrayList<DVEVariable>();
		StringTokenizer st = new StringTokenizer(content, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		boolean quote_open = false;
		boolean s_quote_open = false;
		int prev_tok_type = 0;
		int token_type = 0;
		String typeName = "";
		String varName = "";
		int parenthesis_count = 0;
		// parenthesis_count tracks LEFT/RIGHT_PARANTHESIS_2 depth so only depth-zero declarations
		// count, and the quote flags keep string contents from being read as code. Example:
		// "Status.State s;" gives typeName "Status", then "Status.", then "Status.State", varName
		// "s", and the semicolon emits the variable.
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			token_type = MethodParser.getTokenType(tok);

			// Modifiers and void are dropped without updating prev_tok_type, so they never
			// influence the quote escape check.
			if (quote_open == false && (token_type == MethodParser.PUBLIC
					|| token_type == MethodParser.PRIVATE
					|| token_type == MethodParser.VOID)) {
				continue;
			}
			if (token_type == MethodParser.DOUBLE_QUOTE) {
				if (prev_tok_type == MethodParser.SKIP || s_quote_open) {
					// ignore this token
				}
				else {
					quote_open = (quote_open == true ? false : true);
				}
			}
			else if (token_type == MethodParser.SINGLE_QUOTE) {
				if (prev_tok_type == MethodParser.SKIP || quote_open) {
					// ignore this token
				}
				else {
					s_quote_open = (s_quote_open == true ? false : true);
				}
			}
			else if (quote_open == false && parenthesis_count == 0
					&& isKnownDataType(token_type)) {
				typeName = tok;
				continue;
			}
			else if (quote_open == false && parenthesis_count == 0
					&& token_type == MethodParser.IDENTIFIER
					&& typeName.length() == 0) {
				// The first bare identifier becomes the type, which is how a class-typed or
				// qualified field starts its name.
				typeName = tok;
			}
			else if (quote_open == false && parenthesis_count == 0
					&& token_type == MethodParser.DOT
					&& typeName.length() > 0) {
				typeName += ".";
				continue;
			}
			else if (quote_open == false && parenthesis_count == 0
					&& token_type == MethodParser.IDENTIFIER
					&& typeName.length() > 0) {
				// A trailing dot means this identifier continues a qualified type; otherwise it is
				// the variable name, and any later identifier before the semicolon overwrites it.
				if (typeName.charAt(typeName.length() - 1) == '.') {
					typeName += tok;
					continue;
				}
				else {
					varName = tok;
				}
			}
			else if (quote_open == false && parenthesis_count == 0
					&& token_type == MethodParser.SEMICOLON) {

				// Reclassifies the accumulated type name; every primitive or boxed type becomes an
				// int-typed local initialised to "0".
				int t_type = MethodParser.getTokenType(typeName);
				if (isKnownDataType(t_type)) {
					DVEVariable dveVar = new DVEVariable(varName, "int", "0", DVEVariable.LOCAL);
					vars.add(dveVar);
				}
				else { // A qualified type is an enum declared in another class; parse that class's file for its values.
					// A dot past the first character marks a qualified enum reference; the
					// EnumInfo is added to the caller's list as a side effect and the variable
					// itself is stored as int.
					if (typeName.indexOf(".") > 0) {
						EnumInfo enumInfo = processEnumInfo(importedClasses, typeName, fileName, prop);
						enumInfos.add(enumInfo);
						DVEVariable dveVar = new DVEVariable(varName, "int", "0", DVEVariable.LOCAL);
						vars.add(dveVar);
					}
					else {
						// User defined datatype
						DVEVariable dveVar = new DVEVariable(varName, typeName, "0", DVEVariable.GLOBAL, true);
						vars.add(dveVar);
					}
				}

				typeName = "";
				varName = "";
			}
			else if (quote_open == false && parenthesis_count == 0
					&& token_type == MethodParser.LEFT_PARANTHESIS_1) {

				// A parenthesis at depth zero marks a method signature, not a field, so the
				// gathered names are discarded; a parenthesis with no preceding type is rejected.
				if (typeName.length() == 0) {
					throw new ParseException("There are problems in the file. Expected identifier (method name) not found ", fileName);
				}
				// must reset it
				typeName = "";
				varName = "";
			}
			else if (quote_open == false && token_type == MethodParser.LEFT_PARANTHESIS_2) {
				// increment the parenthesis count
				parenthesis_count++;
			}
			else if (quote_open == false && token_type == MethodParser.RIGHT_PARANTHESIS_2) {
				// decrement parenthesis count
				parenthesis_count--;

				// reset node type
				typeName = "";
			}

			prev_tok_type = token_type;
		}
		return vars;
	}

	private static EnumInfo processEnumInfo(List<ClassInfo> importedClasses, String enumType, String fileName, WorkflowProperty prop) throws ParseException, FileNotFoundException, IOException {
		// Splits at the first dot only: "Status.State" gives class "Status" and enum "State",
		// while "a.B.C" gives class "a" and enum "B.C".
		int index = enumType.indexOf(".");
		if (index == -1) {
			throw new ParseException("Error parsing enum type : " + enumType, fileName);
		}
		String className = enumType.substring(0, index);
		String enumName = enumType.substring(index + 1);

		String pkgName = "";
		// The first imported class whose simple name matches supplies the package; no match leaves
		// it empty and fails below.
		for (ClassInfo classInfo : importedClasses) {
			if (classInfo.getClassName().equals(className)) {
				pkgName = classInfo.getPackageName();
				break;
			}
		}
		if (pkgName.length() == 0) {
			throw new ParseException("Error parsing enum type : " + enumType, fileName);
		}
		System.out.println("Time to parse pkg : " + pkgName + " class : " + className + " for enumType : " + enumType);

		System.out.println("Container name : " + prop.getContainer());
		String container = prop.getContainer();
		// One leading separator is removed so the search below counts from the first path segment.
		if (container.startsWith("/")) {
			container = container.substring(1);
		}
		else if (container.startsWith("\\")) {
			container = container.substring(1);
		}

		// The source directory is the first two path segments. Example: "/proj/src/main" becomes
		// "proj/src/main", separators at 4 and 8, giving "/proj/src". Fewer than two separators
		// yield -1 and a ParseException.
		index = container.indexOf("/");
		if (index == -1) { // must be windows machine
			index = container.indexOf("\\");
			index = container.indexOf("\\", index + 1);
		}
		else {
			index = container.indexOf("/");
			index = container.indexOf("/", index + 1);
		}
		if (index == -1) {
			throw new ParseException("Problem parsing container : " + container, fileName);
		}
		String srcDirectory = "/" + container.substring(0, index);
		System.out.println("Src directory : " + srcDirectory);

		// Package dots become slashes: package "a.b" and class "Status" give "a/b" + separator +
		// "Status.java", resolved against srcDirectory.
		String classfileName = pkgName.replace(".", "/") + File.separator + className + ".java";
		File inputFile = IOUtil.getFile(srcDirectory, classfileName);
		String fileContent = MethodParser.getFileContent(inputFile);

		// EnumParser appends the constants to this EnumInfo's values list when it meets an enum
		// declaration whose name matches getEnumName().
		EnumInfo enumInfo = new EnumInfo(pkgName, className, enumName);
		EnumParser.parseFileForEnum(fileContent, enumInfo, classfileName);
		return enumInfo;
	}

}
