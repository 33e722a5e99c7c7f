package ca.elbetra.logic.cwf.parser;

import ca.elbetra.logic.cwf.mc.translator.ClassInfo;
import ca.elbetra.logic.cwf.mc.translator.EnumInfo;
import ca.elbetra.logic.gui.exception.FileNotFoundException;
import ca.elbetra.logic.gui.exception.ParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The parser class for parsing Java enum file.
 */
public class EnumParser {

	/**
	 * Parses the input file for the enum information
	 */
	public static void parseFileForEnum(String content, EnumInfo enumInfo, String fileName) throws IOException, ParseException {
		List<ClassInfo> importedClasses = new ArrayList<ClassInfo>();
		// Only the part from the class onward is scanned. Imports are collected into a local list.
		content = MethodParser.skipUntilClass(content, fileName, importedClasses);
		try {
			// parse the file for enum
			parseEnum(content, enumInfo, fileName);
		}
		catch (FileNotFoundException e) {
			// The project's FileNotFoundException is reported to callers as a ParseException.
			throw new ParseException("Error parsing properties file ", fileName);
		}
	}

	private static void parseEnum(String content, EnumInfo enumInfo, String fileName) throws ParseException, FileNotFoundException, IOException {
		String enumName = enumInfo.getEnumName();
		List<EnumInfo> enums = new ArrayList<EnumInfo>();
		StringTokenizer st = new StringTokenizer(content, "[]{}~!@#$%^&*()+-=\\|\"';:.,<>?\b\t\r\n /", true);
		String tok = "";
		boolean quote_open = false;
		boolean s_quote_open = false;
		boolean enum_flag = false;
		int prev_tok_type = 0;
		int token_type = 0;
		String identifier1 = "";
		String identifier2 = "";
		int parenthesis_count = 0;
		while (st.hasMoreTokens()) {
			tok = st.nextToken();
			token_type = MethodParser.getTokenType(tok);

			// Outside a string these token types are dropped before prev_tok_type is updated. They
			// therefore never count as the token preceding a quote.
			if (quote_open == false && (token_type == MethodParser.PUBLIC
					|| token_type == MethodParser.PRIVATE
					|| token_type == MethodParser.VOID)) {
				continue;
			}
			if (token_type == MethodParser.DOUBLE_QUOTE) {
				// A quote right after a SKIP token, or inside the other kind of quote, does not
				// toggle the string state.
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
					&& token_type == MethodParser.ENUM) {
				// Only a declaration at depth 0 and outside a string is examined. A different name
				// is skipped and scanning continues for a later match.
				enum_flag = true;
				tok = MethodParser.getNextTokenSkippingWhiteSpace(st);
				if (tok.equals(enumName) == false) {
					boolean found = false;
					continue;
				}
				MethodParser.verifyAndGetNextToken(st,
						MethodParser.LEFT_PARANTHESIS_2, fileName);
				List<String> enumValues = enumInfo.getValues();
				// Identifiers up to the first RIGHT_PARANTHESIS_2 or SEMICOLON token are added to the list from
				// getValues(), in source order and with duplicates kept; a constant's arguments in
				// parentheses are skipped. If the name never matches, the values are left untouched.
				int argument_count = 0;
				while (st.hasMoreTokens()) {
					tok = st.nextToken();
					token_type = MethodParser.getTokenType(tok);
					if (token_type == MethodParser.COMMA) {
						continue;
					}
					else if (token_type == MethodParser.RIGHT_PARANTHESIS_2 || token_type == MethodParser.SEMICOLON) {
						return;
					}
					else if (token_type == MethodParser.LEFT_PARANTHESIS_1 || token_type == MethodParser.RIGHT_PARANTHESIS_1) {
						argument_count += (token_type == MethodParser.LEFT_PARANTHESIS_1 ? 1 : -1);
					}
					else if (token_type == MethodParser.IDENTIFIER && argument_count == 0) {
						enumValues.add(tok);
					}
				}
			}
			else if (quote_open == false && parenthesis_count == 0
					&& token_type == MethodParser.LEFT_PARANTHESIS_1) {
				if (identifier1.length() == 0) {
					throw new ParseException("There are problems in the file. Expected identifier (method name) not found ", fileName);
				}
			}
			else if (quote_open == false && token_type == MethodParser.LEFT_PARANTHESIS_2) {
				// increment the parenthesis count
				parenthesis_count++;
			}
			else if (quote_open == false && token_type == MethodParser.RIGHT_PARANTHESIS_2) {
				// decrement parenthesis count
				parenthesis_count--;
			}

			prev_tok_type = token_type;
		}
	}

}
