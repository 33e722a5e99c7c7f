/*
 * Reads a Java-like source file into a string with its comments removed, then finds named methods
 * in it by scanning tokens and turns their bodies into model-checker input: branch conditions and
 * orders, and DVE statements for init, finalize and action/abort methods. getFileContent produces
 * the text. getMethodBody then calls skipUntilClass to skip the class header and skipUntilMethod
 * to isolate one method's body. Every scanner splits text with StringTokenizer on the same
 * delimiter set, keeps the delimiters as tokens, and classifies each token with getTokenType. The
 * parse methods walk a body with verifyAndGetNextToken and getNextTokenSkippingWhiteSpace,
 * throwing ParseException when a token does not fit the expected shape.
 */
package ca.elbetra.logic.cwf.parser;

import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.cwf.mc.translator.ClassInfo;
import ca.elbetra.logic.cwf.mc.translator.DVEStatement;
import ca.elbetra.logic.cwf.mc.translator.DVEVariable;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.gui.exception.ParseException;
import ca.elbetra.logic.gui.model.base.Shape;
import ca.elbetra.logic.gui.model.uncompensable.LoopSplitTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class MethodParser {

	/**
	 * Token type codes returned by getTokenType. Each is a distinct int from 1 to 65, and the
	 * parsers compare against these codes rather than against the raw strings.
	 */
	public static final int IDENTIFIER = 1;
	
	public static final int PUBLIC = 2;
	public static final int ABSTRACT = 3;
	
	public static final int CLASS = 4;
	
	/**
	 * The _1, _2 and _3 pairs stand for round brackets, braces and square brackets, as mapped in
	 * getTokenType.
	 */
	public static final int LEFT_PARANTHESIS_1 = 5;
	public static final int RIGHT_PARANTHESIS_1 = 6;
	public static final int LEFT_PARANTHESIS_2 = 7;
	public static final int RIGHT_PARANTHESIS_2 = 8;
	public static final int LEFT_PARANTHESIS_3 = 9;
	public static final int RIGHT_PARANTHESIS_3 = 10;
	
	public static final int PLUS = 11;
	public static final int MINUS = 12;
	public static final int MULTIPLY = 13;
	public static final int DIVIDEBY = 14;
	public static final int PERCENTAGE = 15;
	
	public static final int SINGLE_LINE_COMMENT = 16;
	public static final int MULTILINE_COMMENT_START = 17;
	public static final int MULTILINE_COMMENT_END = 18;
	
	public static final int NEW_LINE = 19;
	public static final int SEMICOLON = 20;

	public static final int BOOLEAN_AND = 21;
	public static final int BOOLEAN_OR = 22;
	public static final int BOOLEAN_XOR = 23;
	public static final int HASH = 24;
	public static final int NOT = 25;
	public static final int EQUALS = 26;
	public static final int TAB = 27;
	public static final int CARRIGE_RETURN = 28;
	public static final int DOT = 29;
	public static final int COMMA = 30;
	public static final int SINGLE_QUOTE = 31;
	public static final int DOUBLE_QUOTE = 32;
	public static final int LESS_THAN = 33;
	public static final int GREATER_THAN = 34;
	public static final int QUESTION = 35;
	public static final int COLON = 36;
	public static final int SPACE = 37;
	public static final int NEW = 38;
	public static final int EXTENDS = 39;
	public static final int IMPLEMENTS = 40;
	
	public static final int AT = 41;
	public static final int OVERRIDE = 42;
	
	public static final int IF = 43;
	public static final int ELSE = 44;
	public static final int PACKAGE = 45;
	public static final int IMPORT = 46;
	public static final int SKIP = 47;
	public static final int RETURN = 48;
	
	public static final int TRUE = 49;
	public static final int FALSE = 50;
	
	/**
	 * The _p suffix marks the primitive keyword (int) and the plain name marks the wrapper class
	 * (Integer), as mapped in getTokenType.
	 */
	public static final int INT_p = 51;
	public static final int INT = 52;
	public static final int LONG_p = 53;
	public static final int LONG = 54;
	public static final int BOOLEAN_p = 55;
	public static final int BOOLEAN = 56;
	public static final int FLOAT_p = 57;
	public static final int FLOAT = 58;
	public static final int DOUBLE_p = 59;
	public static final int DOUBLE = 60;
	public static final int VOID = 61;
	
	public static final int PRIVATE = 62;
	public static final int DEFINE = 63;
	
	
	public static final int ENUM = 64;
	
	/**
	 * Returned for a token that matches no keyword or symbol and does not start with an ASCII
	 * letter, digit or underscore.
	 */
	public static final int UNKNOWN = 65;
	
	

	/**
	 * Maps one token to its type code by exact, case-sensitive comparison, first with keywords and
	 * then with single-character delimiters. "Override" matches without the @, because the
	 * tokenizer returns "@" as a separate AT token.
	 */
	public static int getTokenType(String tok){
		
		if(tok.equals("import")) return IMPORT;
		else if(tok.equals("enum")) return ENUM;
		else if(tok.equals("public")) return PUBLIC;
		else if(tok.equals("private")) return PRIVATE;
		else if(tok.equals("void")) return VOID;
		else if(tok.equals("new")) return NEW;
		else if(tok.equals("extends")) return EXTENDS;
		else if(tok.equals("Override")) return OVERRIDE;
		else if(tok.equals("implements")) return IMPLEMENTS;
		else if(tok.equals("abstract")) return ABSTRACT;		
		else if(tok.equals("class")) return CLASS;
		else if(tok.equals("if")) return IF;
		else if(tok.equals("else")) return ELSE;
		else if(tok.equals("return")) return RETURN;
		
		else if(tok.equals("true")) return TRUE;
		else if(tok.equals("false")) return FALSE;
		else if(tok.equals("int")) return INT_p;
		else if(tok.equals("Integer")) return INT;
		else if(tok.equals("long")) return LONG_p;
		else if(tok.equals("Long")) return LONG;
		else if(tok.equals("boolean")) return BOOLEAN_p;
		else if(tok.equals("Boolean")) return BOOLEAN;
		else if(tok.equals("float")) return FLOAT_p;
		else if(tok.equals("Float")) return FLOAT;
		else if(tok.equals("double")) return DOUBLE_p;
		else if(tok.equals("Double")) return DOUBLE;


		else if(tok.equals("define")) return DEFINE;
		
		else if(tok.equals("(")) return LEFT_PARANTHESIS_1;
		else if(tok.equals(")")) return RIGHT_PARANTHESIS_1;
		else if(tok.equals("{")) return LEFT_PARANTHESIS_2;
		else if(tok.equals("}")) return RIGHT_PARANTHESIS_2;
		else if(tok.equals("[")) return LEFT_PARANTHESIS_3;
		else if(tok.equals("]")) return RIGHT_PARANTHESIS_3;
		
		else if(tok.equals("+")) return PLUS;
		else if(tok.equals("-")) return MINUS;
		else if(tok.equals("*")) return MULTIPLY;
		else if(tok.equals("/")) return DIVIDEBY;
		else if(tok.equals("%")) return PERCENTAGE;
		
		else if(tok.equals("\n")) return NEW_LINE;
		else if(tok.equals(";")) return SEMICOLON;
		else if(tok.equals("&")) return BOOLEAN_AND;
		else if(tok.equals("^")) return BOOLEAN_XOR;
		else if(tok.equals("|")) return BOOLEAN_OR;
		else if(tok.equals("#")) return HASH;
		else if(tok.equals("!")) return NOT;
		else if(tok.equals("=")) return EQUALS;
		else if(tok.equals("\t")) return TAB;		
		else if(tok.equals("\r")) return CARRIGE_RETURN;		
		
		else if(tok.equals(".")) return DOT;
		else if(tok.equals(",")) return COMMA;
		
		else if(tok.equals("'")) return SINGLE_QUOTE;
		else if(tok.equals("\"")) return DOUBLE_QUOTE;
		else if(tok.equals("\\")) return SKIP;
		else if(tok.equals("<")) return LESS_THAN;
		else if(tok.equals(">")) return GREATER_THAN;
		else if(tok.equals("?")) return QUESTION;
		else if(tok.equals(":")) return COLON;
		else if(tok.equals(" ")) return SPACE;
		else if(tok.equals("@")) return AT;		
		
		// Anything else that starts with a letter, digit or underscore is an IDENTIFIER, so a
		// literal such as "42" counts as an identifier. An empty tok makes charAt(0) throw
		// StringIndexOutOfBoundsException, but StringTokenizer never yields empty tokens.
		char ch = tok.charAt(0);			
		if((ch>='a' && ch<='z') || (ch>='A' && ch<='Z') || (ch>='0' && ch<='9') || ch=='_' ){
			return IDENTIFIER;
		}
		else
			return UNKNOWN;
	}
	
	/**
	 * Treats a token as a number when it contains no ASCII letter. So "12" and "-3" return true,
	 * as do "" and ".", while "1e5" returns false because of the e.
	 */
	public static boolean isNumber(String tok){
		for(int i=0; i<tok.length(); i++){
			if( (tok.charAt(i)>='a' && tok.charAt(i)<='z') || (tok.charAt(i)>='A' && tok.charAt(i)<='Z') ){
				return false;
			}
		}
		return true;
	}
	
	
	
	/**
	 * Removes block comments from the whole file, then for each line strips line comments and
	 * annotations through filterComment, trims it and drops it if empty. The result starts with a
	 * newline and joins the kept lines with "\n". For example, the lines "int a;" and "  // x"
	 * give "\nint a;".
	 */
	public static String getFileContent(File inputFile) throws IOException{
		String content = "";				
		String line = "";
		
		// Block comments may span lines, so they are removed before the lines are filtered. A
		// string or a line comment that holds "/*" is kept as it is.
		BufferedReader br = new BufferedReader(new StringReader(new String(Files.readAllBytes(inputFile.toPath()))
				.replaceAll("(\"(?:\\\\.|[^\"\\\\\\n])*\"|//[^\\n]*)|(?s)/\\*.*?\\*/", "$1")));
		try{
			// The loop runs one extra time: readLine returns null, the inner check skips that
			// pass, and the loop condition then ends it.
			while(line!=null){
				line = br.readLine();
				
				if(line!=null){
					line = filterComment(line);
					line = line.trim();
					if(line.length()==0)continue;
					content = content+"\n"+line;
				}			
			}
		}
		finally{
			br.close();
		}
		
		return content;
	}
	
	
	/**
	 * Resolves the name relative to the working directory and fails early with a
	 * FileNotFoundException carrying the path when the file does not exist.
	 */
	public static String getFileContent(String fileName) throws IOException{		
		File inputFile = new File(fileName);
		
		if(inputFile.exists() == false){
			throw new FileNotFoundException(fileName);
		}
		
		return getFileContent(inputFile);
	}		
	
	
	/**
	 * skipUntilClass drops everything up to and including the class's opening brace; its import
	 * list goes into a list that is then discarded. skipUntilMethod then returns the text from
	 * just after the method's "(" up to, but not including, the method's closing brace. So for
	 * "void init() {\na = b;\n}" the result is ") {\na = b;\n", which is why every parse method
	 * first checks for ")" and then "{".
	 */
	private static String getMethodBody(String fileContent, String fileName, String methodName) throws ParseException{
		fileContent = skipUntilClass(fileContent, fileName, new ArrayList<ClassInfo>());
		fileContent = skipUntilMethod(fileContent, methodName, fileName);	
		return fileContent;
	}
	
	private static String skipUntilMethod(String content, String methodName, String fileName) throws ParseException{
		// With returnDelims true, every character in this set, including space and "/", becomes a
		// token of its own, and runs of all other characters form the remaining tokens.
		StringTokenizer st = new StringTokenizer(content, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		String filteredContent = "";
		boolean quote_open = false, s_quote_open = false;
		int prev_tok_type = 0, token_type = 0;
		String identifier = "";
		int parenthesis_count = 0;
											
		// First pass: tracks brace depth and the last identifier seen at depth zero. A "(" at
		// depth zero right after an identifier equal to methodName ends the scan. Quote state is
		// toggled by unescaped quotes, so braces inside string literals do not change the depth.
		while(st.hasMoreTokens()){
			
			tok = st.nextToken();
			
			token_type = getTokenType(tok);
					
			if(token_type==DOUBLE_QUOTE && prev_tok_type!=SKIP && s_quote_open==false){
				quote_open = !quote_open;														
			}
			else if(token_type==SINGLE_QUOTE && prev_tok_type!=SKIP && quote_open==false){
				s_quote_open = !s_quote_open;														
			}
			else if(quote_open==false && parenthesis_count==0 && token_type==IDENTIFIER){
				identifier = tok;
			}
			else if(quote_open==false && parenthesis_count==0 && token_type==LEFT_PARANTHESIS_1){									
				// A "(" at class level with no identifier seen since the last closing brace is
				// treated as malformed input.
				if(identifier.length()==0)
					throw new ParseException("There are problems in the file. Expected identifier (method name) not found ", fileName);				
				if(identifier.equals(methodName))
					break;
			}
			else if(quote_open==false && token_type==LEFT_PARANTHESIS_2){
				parenthesis_count++;
			}
			else if(quote_open==false && token_type==RIGHT_PARANTHESIS_2){
				parenthesis_count--;
				// Clearing the identifier at each "}" stops a name seen before a body from
				// matching a "(" that comes after that body.
				identifier = "";
			}							
							
			prev_tok_type = token_type;
		}
			
		// After the break, identifier always equals methodName; this check catches the case where
		// the tokens ran out without finding the method followed by "(".
		if(identifier.equals(methodName)==false){
			throw new ParseException("method "+methodName+" not found", fileName);
		}		
		
		// Second pass restarts depth at zero. The body's "{" raises it to 1, and the matching "}"
		// brings it back to 0 and ends the copy without appending that brace. Every token before
		// it, including the rest of the parameter list, is copied verbatim.
		parenthesis_count = 0;
		
		while(st.hasMoreTokens()){
			
			tok = st.nextToken();
			
			token_type = getTokenType(tok);						

							
			if(token_type==LEFT_PARANTHESIS_2){
				parenthesis_count++;
			}
			
			if(token_type==RIGHT_PARANTHESIS_2){
				parenthesis_count--;
				if(parenthesis_count==0)
					break;
			}

			filteredContent = filteredContent+tok;
		}
						
		
		return filteredContent;
	}
	
	
	/**
	 * Skips everything before the body of the class, including package and import statements,
	 * and collects the classes imported in the java file.
	 */
	public static String skipUntilClass(String content, String fileName, List<ClassInfo> importedClasses) throws ParseException{
		// The same delimiter set as in the other scanners, so the concatenated tokens rebuild the
		// input text exactly.
		StringTokenizer st = new StringTokenizer(content, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok="", newcontent="";
		boolean class_found = false;
		boolean pkg_flag = false;
		boolean import_flag = false;
		
		String importedClass = "";
		
		while(st.hasMoreTokens()){
			tok = st.nextToken();
			int tok_type = getTokenType(tok);
			if(tok_type == PACKAGE){
				pkg_flag = true;
			}
			else if(pkg_flag==true && tok_type == SEMICOLON){
				pkg_flag = false;
			}
			else if(tok_type == IMPORT){
				import_flag = true;
				importedClass = "";
			}
			else if(import_flag==true && tok_type == SEMICOLON){
				import_flag = false;
				importedClass = importedClass.trim();
				int index = importedClass.lastIndexOf(".");
				String pkgName = "";
				String className = "";
				if(index>=0){
					pkgName = importedClass.substring(0, index);
					className = importedClass.substring(index+1);
				}
				
				ClassInfo classInfo = new ClassInfo(pkgName, className);
				importedClasses.add(classInfo);
			}
			else if(import_flag == true && (tok_type == IDENTIFIER || tok_type == DOT)){
				importedClass += tok;
			}
			else if(pkg_flag==false && import_flag==false && tok_type == CLASS){
				class_found = true;
				break;
			}
		}
		//Skip to the opening parenthesis
		boolean left_parenthesis_found = false;
		// Everything between the class keyword and its "{" is discarded, such as the class name
		// and any extends or implements list. If no class keyword was found, the tokens are
		// already used up here, so the exception below is thrown.
		while(st.hasMoreTokens()){
			tok = st.nextToken();
			int tok_type = getTokenType(tok);
			if(tok_type == LEFT_PARANTHESIS_2){
				left_parenthesis_found = true;
				break;
			}
		}		
		if(left_parenthesis_found == false)
			throw new ParseException("The property file is not ok", fileName);			
		// The rest is rebuilt by joining tokens, delimiters included. The text after the class's
		// opening brace is therefore reproduced exactly, including the class's closing brace at
		// the end.
		while(st.hasMoreTokens()){
			tok = st.nextToken();
			newcontent = newcontent+tok;
		}
		
		return newcontent;
	}
	
	
	public static String filterComment(String line){		
		StringTokenizer st = new StringTokenizer(line, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		String filteredLine = "";				
		boolean quote_open = false, s_quote_open = false;
		int prev_tok_type = 0, token_type = 0;
		
		while(st.hasMoreTokens()){			
			tok = st.nextToken();						
			token_type = getTokenType(tok);
			
			// A quote directly after a backslash token, or inside the other kind of quote, does not
			// change the quote state. Only the single token before it is checked.
			if(token_type==DOUBLE_QUOTE && prev_tok_type!=SKIP && s_quote_open==false){ 
				quote_open = !quote_open;
			}														
			if(token_type==SINGLE_QUOTE && prev_tok_type!=SKIP && quote_open==false){ 
				s_quote_open = !s_quote_open;
			}			
			// Dropping the rest of the line also drops any code that follows an annotation on the
			// same line; getFileContent then trims the line and skips it if nothing is left.
			if(token_type==AT && quote_open==false && s_quote_open==false){
				//ignore the remaining tokens
				break;
			}
			// A "/" outside a double-quoted string looks at the next token. A second "/" starts a
			// comment; otherwise the "/" is emitted and the token it looked at becomes the current
			// token, so its type feeds prev_tok_type and the append below.
			if(token_type==DIVIDEBY && quote_open==false){
				String nToken = st.hasMoreTokens() ? st.nextToken() : null;
				
				// A "/" at the very end of the line is kept, and the loop ends.
				if(nToken==null){ 
					filteredLine = filteredLine+tok;					
					break;
				}
				token_type = getTokenType(nToken);
				if(token_type==DIVIDEBY){ //This is a comment.
					break;
				}
				else{
					filteredLine = filteredLine+tok;
					tok = nToken;
					token_type = getTokenType(tok);					
				}
				
			}
			prev_tok_type = token_type;
			filteredLine = filteredLine+tok;
		}
		return filteredLine;
	}
	

	/**
	 * Replaces the text "UsedName.VALUE" of each enum constant with the constant's index in that
	 * enum's value list. For values [RED, GREEN] used as Color, "Color.GREEN" becomes "1". Enums
	 * are processed in list order, and each is replaced as plain text with String.replace.
	 */
	private static String replaceAllEnumInfo(String methodBody,
			List<EnumInfo> enumInfos, String fileName) {
		
		Iterator<EnumInfo> it = enumInfos.iterator();
		while(it.hasNext()){
			EnumInfo enumInfo = it.next();
			for(int i=0; i<enumInfo.getValues().size(); i++){
				String val = enumInfo.getValues().get(i);
				String enumVal = enumInfo.getUsedName()+"."+val;
				
				methodBody = methodBody.replace(enumVal, i+"");
			}
		}
		
		return methodBody;
	}
	
	/**
	 * Builds one Branch per outgoing connection of the task, numbered from 1. Each branch takes
	 * its condition from the branchCondition method and its order from the getBranchOrder method,
	 * and the list is sorted by Branch.sortBranch before it is returned. Both methods must exist
	 * in the file, or ParseException is thrown.
	 */
	public static List<Branch> parseBranchConditionAndOrder(Shape task, String fileContent, List<EnumInfo> enumInfos, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		List<Branch> branches = new ArrayList<Branch>();
		List connections = null;
		// A LoopSplitTask uses the no-argument getSourceConnections; every other shape passes
		// false.
		if(task instanceof LoopSplitTask==false)
			connections = task.getSourceConnections(false);
		else
			connections = task.getSourceConnections();
		int noConns = connections.size();
		
		// Enum constants are replaced by their indices before the condition parser sees the body,
		// so conditions compare integers; the order method gets no such replacement.
		String methodBody = getMethodBody(fileContent, fileName, "branchCondition");
		methodBody = replaceAllEnumInfo(methodBody, enumInfos, fileName);
		List<Branch> parsedBranches = BranchConditionParser.parseBranchConditionMethod(methodBody, fileName);

		String branchOrderBody = getMethodBody(fileContent, fileName, "getBranchOrder");
		List<Branch> branchOrders = BranchConditionParser.parseBranchOrderMethod(branchOrderBody, fileName);
		
		for(int i=0; i<noConns; i++ ){
			int brNo = i+1;
			
			Branch br = new Branch();
			br.setBranchNumber(brNo);
			
			// A parsed entry numbered brNo wins. Otherwise an entry numbered 0 serves as the
			// default, and with neither the branch keeps the condition it was constructed with.
			// For example, with 3 connections and parsed entries 1, 2 and 0, branch 3 takes entry
			// 0's condition.
			Branch parsedBr = getBranchCondition(brNo, parsedBranches);
			if(parsedBr != null){
				br.setCondition(parsedBr.getCondition());
			}
			
			Branch branchOrder = getBranchOrder(brNo, branchOrders);
			if(branchOrder != null){
				br.setOrderNumber(branchOrder.getOrderNumber());
			}
			
			branches.add(br);
		}
		
		// Sorting happens only after every branch is filled, so the final position depends on
		// Branch.sortBranch rather than on connection order.
		branches = Branch.sortBranch(branches);
		return branches;
	}
	
	
	/**
	 * The condition half of parseBranchConditionAndOrder on its own. It always calls
	 * getSourceConnections(false) and returns the branches in number order 1..n without sorting.
	 */
	public static List<Branch> parseBranchConditionOnly(Shape task, String fileContent, List<EnumInfo> enumInfos, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		List<Branch> branches = new ArrayList<Branch>();
		List connections = task.getSourceConnections(false);
		int noConns = connections.size();
		
		String methodBody = getMethodBody(fileContent, fileName, "branchCondition");
		methodBody = replaceAllEnumInfo(methodBody, enumInfos, fileName);
		List<Branch> parsedBranches = BranchConditionParser.parseBranchConditionMethod(methodBody, fileName);

		int brNo = 1;
		for(int i=0; i<noConns; i++ ){			
			Branch br = new Branch();
			br.setBranchNumber(brNo);
			
			Branch parsedBr = getBranchCondition(brNo, parsedBranches);
			if(parsedBr != null){
				br.setCondition(parsedBr.getCondition());
			}
			
			branches.add(br);
			brNo++;
		}
		
		return branches;
	}
	
	/**
	 * The order half on its own. Only getBranchOrder has to exist in the file, and the result is
	 * sorted like the combined variant.
	 */
	public static List<Branch> parseBranchOrderOnly(Shape task, String fileContent, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		List<Branch> branches = new ArrayList<Branch>();
		List connections = task.getSourceConnections(false);
		int noConns = connections.size();

		String branchOrderBody = getMethodBody(fileContent, fileName, "getBranchOrder");
		List<Branch> branchOrders = BranchConditionParser.parseBranchOrderMethod(branchOrderBody, fileName);
		
		int brNo = 1;
		for(int i=0; i<noConns; i++ ){			
			Branch br = new Branch();
			br.setBranchNumber(brNo);
			
			Branch branchOrder = getBranchOrder(brNo, branchOrders);
			if(branchOrder != null){
				br.setOrderNumber(branchOrder.getOrderNumber());
			}
			
			branches.add(br);
			brNo++;
		}
		
		branches = Branch.sortBranch(branches);
		return branches;
	}
	
	/**
	 * Linear search that returns the first entry numbered brNo as soon as it is found. An entry
	 * numbered 0 is remembered as the fallback (the last such one if there are several), and null
	 * is returned when neither exists. For numbers [0, 2] and brNo 1, the 0 entry is returned.
	 */
	private static Branch getBranchOrder(int brNo, List<Branch> parsedBranches){
		Branch defaultBr = null;
		
		for(int i=0; i<parsedBranches.size(); i++){
			Branch br = parsedBranches.get(i);
			if(br.getBranchNumber() == brNo){
				return br;
			}
			
			if(br.getBranchNumber() == 0){
				defaultBr = br;
			}
		}
		
		return defaultBr;
	}
	
	/**
	 * Same lookup as getBranchOrder, applied to the parsed conditions.
	 */
	private static Branch getBranchCondition(int brNo, List<Branch> parsedBranches){
		Branch defaultBr = null;
		
		for(int i=0; i<parsedBranches.size(); i++){
			Branch br = parsedBranches.get(i);
			if(br.getBranchNumber() == brNo){
				return br;
			}
			
			if(br.getBranchNumber() == 0){
				defaultBr = br;
			}
		}
		
		return defaultBr;
	}
	
	/**
	 * Consumes the next non-whitespace token, requires it to have expectedType, and returns its
	 * text. The error message reports the numeric code, for example 20 for SEMICOLON. If only
	 * whitespace remains after the first token, nextToken throws NoSuchElementException instead.
	 */
	public static String verifyAndGetNextToken(StringTokenizer st, int expectedType, String fileName) throws ParseException {
		String tok;
		
		if(st.hasMoreElements()==false)
			throw new ParseException("Type mismatch. Expected token type "+expectedType+" not found", fileName);
		tok = st.nextToken();
		if(tok==null)
			throw new ParseException("Type mismatch. Expected token type "+expectedType+" not found", fileName);
		
		int token_type = getTokenType(tok);
		while(token_type == SPACE || token_type == TAB || token_type == NEW_LINE || token_type == CARRIGE_RETURN){
			tok = st.nextToken();
			token_type = getTokenType(tok);
		}
		
		if(token_type != expectedType)
			throw new ParseException("Type mismatch. Expected token type "+expectedType+" not found", fileName);
		
		return tok;
	}
	
	/**
	 * Returns the next token that is not a space, tab, newline or carriage return. If only
	 * whitespace remains, the last whitespace token itself is returned. The caller must make sure
	 * a token exists, since nextToken throws NoSuchElementException on an exhausted tokenizer.
	 */
	public static String getNextTokenSkippingWhiteSpace(StringTokenizer st){
		String tok;
		
		tok = st.nextToken();
		
		int token_type = getTokenType(tok);
		while(st.hasMoreElements() && (token_type == SPACE || token_type == TAB || token_type == NEW_LINE || token_type == CARRIGE_RETURN) ){
			tok = st.nextToken();
			token_type = getTokenType(tok);
		}
		
		return tok;
	}
	
	/**
	 * Exact-name linear search that returns the first match; a name not in the list is reported as
	 * an undeclared variable.
	 */
	private static DVEVariable findVariableByName(List<DVEVariable> vars, String varName, String fileName) throws ParseException{
		Iterator<DVEVariable> it = vars.iterator();
		while(it.hasNext()){
			DVEVariable var = it.next();
			if(var.getVarName().equals(varName))
				return var;
		}
		throw new ParseException("variable "+varName +" was not declared", fileName);
	}

	/**
	 * The two init variants share parseInitMethod and differ only in which method's body they
	 * parse; parseFwdInitMethod reads "initialize" and parseAbtInitMethod reads "abortInitialize".
	 */
	public static List<DVEStatement> parseFwdInitMethod(String fileContent, String fileName, List<DVEVariable> variables, List<EnumInfo> enumInfos) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		String body = getMethodBody(fileContent, fileName, "initialize");
		return parseInitMethod(fileName, variables, enumInfos,
				body);
	}

	public static List<DVEStatement> parseAbtInitMethod(String fileContent, String fileName, List<DVEVariable> variables, List<EnumInfo> enumInfos) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		String body = getMethodBody(fileContent, fileName, "abortInitialize");
		return parseInitMethod(fileName, variables, enumInfos,
				body);
	}

	/**
	 * Translates the statements of an init body, each of the form "name = expr;". A cast "(T)
	 * Util.m(new T[]{v1, v2})" yields a statement carrying nondeterministic values. A getter chain
	 * such as "e.getA()" yields "name = e_a" and registers e_a as a global variable. Parsing stops
	 * at the first statement that does not start with an identifier, such as the closing "}".
	 */
	private static List<DVEStatement> parseInitMethod(String fileName,
			List<DVEVariable> variables, List<EnumInfo> enumInfos, String body)
			throws ParseException {
		List<DVEStatement> statements = new ArrayList<DVEStatement>();
		StringTokenizer st = new StringTokenizer(body, "[]{}~!@#$%^&*()+-=\\|\"';:,.<>?\b\t\r\n /", true);
		String tok = "";
		int tok_type = 0;
		String identifier1 = "";
		
		// The body text starts right after the method's "(", so only a method without parameters
		// shows ")" followed by "{" here.
		verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
		verifyAndGetNextToken(st, LEFT_PARANTHESIS_2, fileName);
		
		while(st.hasMoreElements()){
			tok = getNextTokenSkippingWhiteSpace(st);
			tok_type = getTokenType(tok);
			
			if(tok_type != IDENTIFIER)
				return statements;
			
			String localVarName = tok;//This a method local variable.
			// Only the getter branch completes this text; the cast branch builds its own
			// DVEStatement.
			String statement = localVarName + " = " ;
			
			verifyAndGetNextToken(st, EQUALS, fileName);
			tok = getNextTokenSkippingWhiteSpace(st);
			tok_type = getTokenType(tok);
			// Collects the cast type by joining the tokens up to ")" with whitespace skipped, so
			// "( int )" gives "int".
			if(tok_type == LEFT_PARANTHESIS_1){
				tok = getNextTokenSkippingWhiteSpace(st);
				identifier1 = tok;
				tok_type = getTokenType(tok);
				while(st.hasMoreTokens()){
					tok = getNextTokenSkippingWhiteSpace(st);
					tok_type = getTokenType(tok);
					if(tok_type == RIGHT_PARANTHESIS_1) 
						break;
					else
						identifier1 = identifier1 + tok;
				}
				
				if(VariableParser.isKnownDataType(identifier1, enumInfos)){
					
					//A cast to a known data type expects a Util call producing nondeterministic values.

					tok = getNextTokenSkippingWhiteSpace(st);
					tok_type = getTokenType(tok);

					
					// The exact call shape required is Util . m ( new T [ ] { values } ) ; and the
					// name m is only checked for being an identifier.
					if(tok.equals("Util") == true ){
						verifyAndGetNextToken(st, DOT, fileName);
						verifyAndGetNextToken(st, IDENTIFIER, fileName);
						verifyAndGetNextToken(st, LEFT_PARANTHESIS_1, fileName);
						verifyAndGetNextToken(st, NEW, fileName);
						String dataType = getNextTokenSkippingWhiteSpace(st);
						tok_type = getTokenType(dataType);
						EnumInfo theEnum = null;
						// When the element type is not a primitive or wrapper token, the tokens up
						// to "[" form a qualified name that is matched against each EnumInfo's
						// used name. If none matches, theEnum stays null and the values are read
						// as plain literals.
						if(VariableParser.isKnownDataType(tok_type) == false){
							while(st.hasMoreTokens()){
								tok = getNextTokenSkippingWhiteSpace(st);
								tok_type = getTokenType(tok);
								if(tok_type==LEFT_PARANTHESIS_3)
									break;
								else
									dataType = dataType+tok;
							}
							//We check whether this is an enum
							Iterator<EnumInfo> it = enumInfos.iterator();
							while(it.hasNext()){
								EnumInfo enumInfo = it.next();
								if(enumInfo.getUsedName().equals(dataType)){
									theEnum = enumInfo;
									break;
								}
							}
							
							
						}
						else{
							verifyAndGetNextToken(st, LEFT_PARANTHESIS_3, fileName);
						}
						verifyAndGetNextToken(st, RIGHT_PARANTHESIS_3, fileName);
						verifyAndGetNextToken(st, LEFT_PARANTHESIS_2, fileName);
						
						List<String> values = new ArrayList<String>();
						
						// Plain values go through getValues, which turns booleans into 1 and 0;
						// enum values go through getEnumValues and become indices.
						if(theEnum == null){
							values = getValues(st, fileName);							
						}
						else{
							values = getEnumValues(st, theEnum, fileName);
						}
						
						DVEStatement stObj = new DVEStatement(localVarName+" = ");
						stObj.setNdValues(values);
						
						statements.add(stObj);
						verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
						verifyAndGetNextToken(st, SEMICOLON, fileName);

					}
					else{
						throw new ParseException("Expected Util method for non deterministic data not found", fileName);
					}
				}
				else{
					throw new ParseException("Unknown data type. only primitive type allowed", fileName);					
				}				
			}
			else{
				// Walks the tokens after the entity name up to ";", skipping parentheses. Each
				// ".getX()" appends "_x" with the first letter lowercased, and ".get(i)" appends
				// "_ELEMENT_i". For example, "x = order.getItems().get(i);" gives the global
				// "order_items_ELEMENT_i".
				String entityName = tok;
				String beanProperty = "";
				
				while(st.hasMoreTokens()){				
					tok = getNextTokenSkippingWhiteSpace(st);
					tok_type = getTokenType(tok);
					
					if(tok_type == LEFT_PARANTHESIS_1 || tok_type == RIGHT_PARANTHESIS_1)
						continue;					
					else if(tok_type == SEMICOLON)
						break;
					else if(tok_type == DOT){						
						tok = verifyAndGetNextToken(st, IDENTIFIER, fileName);
						String methodName = tok;						
						if(methodName.startsWith("get")==false){
							throw new ParseException("Expected bean property getter method not found for entity"+entityName, fileName);
						}
						else if(methodName.equals("get")){
							//This is an arraylist
							verifyAndGetNextToken(st, LEFT_PARANTHESIS_1, fileName);
							tok = verifyAndGetNextToken(st, IDENTIFIER, fileName);
							verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
							beanProperty = beanProperty+"_ELEMENT_"+tok;
						}
						else{
							String currentBeanProperty = methodName.substring(3);
							if(currentBeanProperty.length()==0)
								throw new ParseException("Expected bean property not found for entity"+entityName, fileName);															
							verifyAndGetNextToken(st, LEFT_PARANTHESIS_1, fileName);						
							verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
							
							beanProperty = beanProperty+"_"+currentBeanProperty.toLowerCase().charAt(0)+currentBeanProperty.substring(1);
						}
					}
				}
				
				// A statement with no getter call, such as "x = y;", produces no DVEStatement.
				if(beanProperty.length() > 0){						
					// The local variable must already be in variables, because its type becomes
					// the new global's type. The global starts at "0" and is added only if not
					// already present.
					DVEVariable localVar = findVariableByName(variables, localVarName, fileName);
					
					String newVarName = entityName+beanProperty;
					DVEVariable newVar = new DVEVariable(newVarName, localVar.getType(), "0", DVEVariable.GLOBAL);
					DVEVariable.addIntoListIfNotExists(variables, newVar);
					
					statement = statement + newVar.getVarName();
					
					DVEStatement stmtObj = new DVEStatement(statement);
					statements.add(stmtObj);				
				}
			}
			
		}
		return statements;
	}

	public static List<DVEStatement> parseFwdFinalizeMethod(String fileContent, String fileName, List<DVEVariable> variables) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		String body = getMethodBody(fileContent, fileName, "finalize");
		return parseFinalizeMethod(fileName, variables,
				body);
	}	

	public static List<DVEStatement> parseAbtFinalizeMethod(String fileContent, String fileName, List<DVEVariable> variables) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		String body = getMethodBody(fileContent, fileName, "abortFinalize");
		return parseFinalizeMethod(fileName, variables,
				body);
	}

	/**
	 * Mirrors the getter branch of parseInitMethod for writes. The property comes from the setter
	 * name after "set", and the last identifier before ";" is the assigned local. For example,
	 * "order.getItem().setPrice(p);" gives "order_item_price = p".
	 */
	private static List<DVEStatement> parseFinalizeMethod(String fileName,
			List<DVEVariable> variables, String body) throws ParseException {
		List<DVEStatement> statements = new ArrayList<DVEStatement>();
		
		StringTokenizer st = new StringTokenizer(body, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		int tok_type = 0;
		
		verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
		verifyAndGetNextToken(st, LEFT_PARANTHESIS_2, fileName);
		
		while(st.hasMoreElements()){
			tok = getNextTokenSkippingWhiteSpace(st);
			tok_type = getTokenType(tok);
			
			if(tok_type != IDENTIFIER)
				return statements;
			
			String entityName = tok;
			String beanProperty = "";
			String localVarName = "";
			
			while(st.hasMoreTokens()){				
				tok = getNextTokenSkippingWhiteSpace(st);
				tok_type = getTokenType(tok);
				
				if(tok_type == DOT){						
					tok = verifyAndGetNextToken(st, IDENTIFIER, fileName);
					String methodName = tok;
					if(methodName.startsWith("set")==false && methodName.startsWith("get")==false){
						throw new ParseException("Expected bean property setter/getter method not found for entity"+entityName, fileName);
					}
					else if(methodName.equals("get")){
						//This is an arraylist
						verifyAndGetNextToken(st, LEFT_PARANTHESIS_1, fileName);
						tok = verifyAndGetNextToken(st, IDENTIFIER, fileName);
						verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
						beanProperty = beanProperty+"_ELEMENT_"+tok;
					}
					else{
						String currentBeanProperty = methodName.substring(3);
						if(currentBeanProperty.length()==0)
							throw new ParseException("Expected bean property not found for entity"+entityName+"in method finalize.", fileName);															
						verifyAndGetNextToken(st, LEFT_PARANTHESIS_1, fileName);
						
						currentBeanProperty = currentBeanProperty.toLowerCase().charAt(0)+currentBeanProperty.substring(1);
						beanProperty = beanProperty+"_"+currentBeanProperty;
					}
				}
				else if(tok_type==LEFT_PARANTHESIS_1 || tok_type==RIGHT_PARANTHESIS_1)
					continue;
				else if(tok_type == IDENTIFIER){
					localVarName = tok;
				}
				else if(tok_type == SEMICOLON)
					break;			
			}
			
			// Prints every parsed statement to standard output, including ones without a property
			// that produce no DVEStatement.
			System.out.println("Parsed statement : "+entityName+" "+beanProperty+" = "+localVarName);
			
			// As in parseInitMethod, the assigned local must already be declared, since its type
			// is copied to the new global.
			if(beanProperty.length() > 0){						
				DVEVariable localVar = findVariableByName(variables, localVarName, fileName);
				
				String newVarName = entityName+beanProperty;
				DVEVariable newVar = new DVEVariable(newVarName, localVar.getType(), "0", DVEVariable.GLOBAL);
				DVEVariable.addIntoListIfNotExists(variables, newVar);
			
				String statement = newVar.getVarName() + " = " + localVarName;
					
				DVEStatement stmtObj = new DVEStatement(statement);
				statements.add(stmtObj);
			}			
		}
		
		return statements;
	}


	
	/**
	 * action and abort bodies share parseActionMethod and differ only in which method they read.
	 */
	public static List<DVEStatement> parseFwdActionMethod(String fileContent, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		String body = getMethodBody(fileContent, fileName, "action");
		return parseActionMethod(fileName,
				body);
	}
	
	public static List<DVEStatement> parseAbortMethod(String fileContent, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError{
		String body = getMethodBody(fileContent, fileName, "abort");
		return parseActionMethod(fileName,
				body);
	}

	/**
	 * Turns each statement of the body into a DVEStatement made of its tokens joined by single
	 * spaces, without the semicolon. For example, "x=x+1;" becomes "x = x + 1 ". Parsing stops at
	 * the first statement that does not start with an identifier.
	 */
	private static List<DVEStatement> parseActionMethod(String fileName,
			String body) throws ParseException, ca.elbetra.logic.gui.exception.InternalError {
		List<DVEStatement> statements = new ArrayList<DVEStatement>();
		StringTokenizer st = new StringTokenizer(body, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		int tok_type = 0;
		
		// Skip the end of the parameter list and the opening brace of the body
		verifyAndGetNextToken(st, RIGHT_PARANTHESIS_1, fileName);
		verifyAndGetNextToken(st, LEFT_PARANTHESIS_2, fileName);
		
		while(st.hasMoreElements()){
			tok = getNextTokenSkippingWhiteSpace(st);
			tok_type = getTokenType(tok);
			
			if(tok_type != IDENTIFIER)
				return statements;
			
			String statement = tok+" "+getStatement(st);
			
			DVEStatement stobj = new DVEStatement(statement);
			statements.add(stobj);
		}
		return statements;
	}
	
	/**
	 * Reads tokens up to and including the next ";", drops whitespace, and appends each kept token
	 * followed by a space. Without a ";" it returns everything that remains.
	 */
	private static String getStatement(StringTokenizer st) {
		String stmt = "";
		String tok;
		int tok_type;
		while(st.hasMoreElements()){
			tok = getNextTokenSkippingWhiteSpace(st);
			tok_type = getTokenType(tok);
			if(tok_type == SEMICOLON)
				break;
			stmt = stmt+tok+" ";
		}
		return stmt;
	}	

	/**
	 * Reads literals until "}", skipping commas. "Boolean.TRUE" or any case of "true" after
	 * "Boolean." gives "1", and any other Boolean.X gives "0". The keywords true and false give
	 * "1" and "0", and any other token is kept as its text.
	 */
	private static List<String> getValues(StringTokenizer st, String fileName) throws ParseException{
		List<String> values = new ArrayList<String>();
		while(st.hasMoreElements()){
			String tok = getNextTokenSkippingWhiteSpace(st);
			int tok_type = getTokenType(tok);
			if(tok_type == RIGHT_PARANTHESIS_2)
				break;
			else if(tok_type == COMMA)
				continue;
			else if(tok_type == BOOLEAN){
				verifyAndGetNextToken(st, DOT, fileName);
				tok = getNextTokenSkippingWhiteSpace(st);
				if(tok.equalsIgnoreCase("True")){
					tok = "1";
				}
				else{
					tok = "0";
				}							
			}
			else if(tok_type == TRUE){
				tok = "1";
			}
			else if(tok_type == FALSE){
				tok = "0";
			}
				
			values.add(tok);
		}
		return values;
	}
	
	/**
	 * Builds a dotted name such as "Color.GREEN" and, at each "," or "}", maps the part after the
	 * last dot to its index in enumInfo's values; with [RED, GREEN], "Color.GREEN" gives "1". A
	 * name that is not in the list adds nothing, and a name without a dot throws. enumName is
	 * never cleared, but only the text after its last dot is used, so later items still resolve.
	 */
	private static List<String> getEnumValues(StringTokenizer st, EnumInfo enumInfo, String fileName) throws ParseException{
		List<String> values = new ArrayList<String>();
		String enumName = "";
		
		while(st.hasMoreElements()){
			String tok = getNextTokenSkippingWhiteSpace(st);
			int tok_type = getTokenType(tok);
				
			if(tok_type == RIGHT_PARANTHESIS_2 || tok_type == COMMA){
				int lastDotIndex = enumName.lastIndexOf(".");
				if(lastDotIndex == -1)
					throw new ParseException("Error parsing enum "+enumName, fileName);
				String enumValue = enumName.substring(lastDotIndex + 1);
				
				List<String> envalues = enumInfo.getValues();
				for(int i=0; i<envalues.size(); i++){
					if(envalues.get(i).equals(enumValue)){
						values.add(i+"");
						break;
					}
				}
				
				if(tok_type == RIGHT_PARANTHESIS_2)
					break;
				
				continue;
			}
			else if(tok_type == IDENTIFIER){
				enumName = enumName+tok;
			}
			else if(tok_type == DOT){
				enumName = enumName + ".";
			}
		}
		
		return values;
	}
	
	public static void main(String [] args) throws IOException, ParseException, ca.elbetra.logic.gui.exception.InternalError{
	}

}
