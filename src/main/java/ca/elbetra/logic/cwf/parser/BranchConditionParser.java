package ca.elbetra.logic.cwf.parser;

import ca.elbetra.logic.cwf.mc.Branch;
import ca.elbetra.logic.gui.exception.ParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The utility class for parsing Branch's condition
 */
public class BranchConditionParser {

	/**
	 * Parse the input String and
	 * returns the list of Branch orders
	 */
	public static List<Branch> parseBranchOrderMethod(String body, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError {

		List<Branch> orders = new ArrayList<Branch>();

		// The delimiters come back as tokens, so each whitespace or punctuation character is its
		// own token. Readers skip whitespace only where it does not matter.
		StringTokenizer st = new StringTokenizer(body, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		int token_type = 0;
		String identifier = "";
		String brNumber = "";
		String condition = "";
		// The header must match a fixed token sequence. The identifier read here is the parameter
		// name, and every prefixed entry below must name it.
		MethodParser.verifyAndGetNextToken(st, MethodParser.INT_p, fileName);
		String param = MethodParser.verifyAndGetNextToken(st, MethodParser.IDENTIFIER, fileName);
		MethodParser.verifyAndGetNextToken(st, MethodParser.RIGHT_PARANTHESIS_1, fileName);
		MethodParser.verifyAndGetNextToken(st, MethodParser.LEFT_PARANTHESIS_2, fileName);

		while (st.hasMoreElements()) {
			tok = MethodParser.getNextTokenSkippingWhiteSpace(st);
			token_type = MethodParser.getTokenType(tok);
			// An ELSE token is consumed and the next token is used instead. If the input ends
			// right after it, the orders collected so far are returned.
			if (token_type == MethodParser.ELSE) {
				tok = MethodParser.getNextTokenSkippingWhiteSpace(st);
				if (tok == null) {
					return orders;
				}
				else {
					token_type = MethodParser.getTokenType(tok);
				}
			}
			// An entry is either the prefixed form carrying a branch number, or a bare form whose
			// branch number defaults to "0". Any other token ends parsing and returns the list
			// built so far.
			if (token_type == MethodParser.IF) {
				MethodParser.verifyAndGetNextToken(st, MethodParser.LEFT_PARANTHESIS_1, fileName);
				identifier = MethodParser.verifyAndGetNextToken(st, MethodParser.IDENTIFIER, fileName);
				if (identifier.equals(param) == false) {
					throw new ParseException("Error parsing file. Argument is not used in the condition.", fileName);
				}
				MethodParser.verifyAndGetNextToken(st, MethodParser.EQUALS, fileName);
				MethodParser.verifyAndGetNextToken(st, MethodParser.EQUALS, fileName);
				brNumber = MethodParser.verifyAndGetNextToken(st, MethodParser.IDENTIFIER, fileName);
				MethodParser.verifyAndGetNextToken(st, MethodParser.RIGHT_PARANTHESIS_1, fileName);
				MethodParser.verifyAndGetNextToken(st, MethodParser.RETURN, fileName);
			}
			else if (token_type == MethodParser.RETURN) {
				brNumber = "0";
			}
			else {
				return orders;
			}
			// The order number comes next. A non-numeric or missing token, where Integer.parseInt
			// gets null, is reported as InternalError rather than ParseException.
			tok = MethodParser.getNextTokenSkippingWhiteSpace(st);

			// get order number
			int orderNumber = 0;
			try {
				orderNumber = Integer.parseInt(tok);
			}
			catch (NumberFormatException nfe) {
				throw new ca.elbetra.logic.gui.exception.InternalError("Expected order number in getOrder method not found.");
			}
			// Each order entry must end with a SEMICOLON token.
			MethodParser.verifyAndGetNextToken(st, MethodParser.SEMICOLON, fileName);
			Branch newBr = new Branch(brNumber, orderNumber);
			orders.add(newBr);
		}

		return orders;
	}

	/**
	 * Parse the input String and
	 * returns the list of Branches and their conditions.
	 */
	public static List<Branch> parseBranchConditionMethod(String body, String fileName) throws ParseException, ca.elbetra.logic.gui.exception.InternalError {
		List<Branch> conditions = new ArrayList<Branch>();
		StringTokenizer st = new StringTokenizer(body, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		String filteredContent = "";
		boolean quote_open = false;
		boolean s_quote_open = false;
		int prev_tok_type = 0;
		int token_type = 0;
		String identifier = "";
		String brNumber = "";
		String condition = "";
		int parenthesis_count = 0;
		MethodParser.verifyAndGetNextToken(st, MethodParser.INT_p, fileName);
		String param = MethodParser.verifyAndGetNextToken(st, MethodParser.IDENTIFIER, fileName);
		MethodParser.verifyAndGetNextToken(st, MethodParser.RIGHT_PARANTHESIS_1, fileName);
		MethodParser.verifyAndGetNextToken(st, MethodParser.LEFT_PARANTHESIS_2, fileName);

		while (st.hasMoreElements()) {
			tok = MethodParser.getNextTokenSkippingWhiteSpace(st);
			token_type = MethodParser.getTokenType(tok);
			if (token_type == MethodParser.ELSE) {
				tok = MethodParser.getNextTokenSkippingWhiteSpace(st);
				if (tok == null) {
					return conditions;
				}
				else {
					token_type = MethodParser.getTokenType(tok);
				}
			}
			if (token_type == MethodParser.IF) {
				MethodParser.verifyAndGetNextToken(st, MethodParser.LEFT_PARANTHESIS_1, fileName);
				identifier = MethodParser.verifyAndGetNextToken(st, MethodParser.IDENTIFIER, fileName);
				if (identifier.equals(param) == false) {
					throw new ParseException("Error parsing file. Argument is not used in the condition.", fileName);
				}
				MethodParser.verifyAndGetNextToken(st, MethodParser.EQUALS, fileName);
				MethodParser.verifyAndGetNextToken(st, MethodParser.EQUALS, fileName);
				brNumber = MethodParser.verifyAndGetNextToken(st, MethodParser.IDENTIFIER, fileName);
				MethodParser.verifyAndGetNextToken(st, MethodParser.RIGHT_PARANTHESIS_1, fileName);
				MethodParser.verifyAndGetNextToken(st, MethodParser.RETURN, fileName);
			}
			else if (token_type == MethodParser.RETURN) {
				brNumber = "0";
			}
			else {
				return conditions;
			}
			condition = "";

			// Raw nextToken keeps whitespace, so the condition text is copied verbatim. It stops
			// at the first SEMICOLON token, so a condition can never contain one. If the input runs
			// out, the partial or empty text is still stored.
			while (st.hasMoreTokens()) {
				tok = st.nextToken(); // collect the condition tokens, white space included
				token_type = MethodParser.getTokenType(tok);
				if (token_type == MethodParser.SEMICOLON) {
					break;
				}
				condition += tok;
			}
			Branch newCondition = new Branch(brNumber, condition);
			conditions.add(newCondition);
		}
		return conditions;
	}

}
