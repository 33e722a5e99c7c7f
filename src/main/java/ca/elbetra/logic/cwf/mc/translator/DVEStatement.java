package ca.elbetra.logic.cwf.mc.translator;

import ca.elbetra.logic.cwf.parser.MethodParser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Encapsulates a DVE statement together with its text tokens and its
 * possible non-deterministic values.
 */
public class DVEStatement {
	/**
	 * The actual DVE statement
	 */
	private String statement;
	/**
	 * A collection of possible values at this statement if the value of this
	 * statement is non-deterministic
	 */
	private List<String> ndValues;
	/**
	 * Tokens within the statement
	 */
	private List<String> tokens = new ArrayList<String>();
	private boolean preserved;

	/**
	 * @param stmt
	 */
	public DVEStatement(String stmt) {
		// Tokens are computed only here; setStatement later changes the text but leaves the tokens
		// as they were.
		statement = stmt;
		preserved = false;

		/* split out all the individual tokens */
		StringTokenizer st = new StringTokenizer(stmt,
				"[]{}~!@#$%^&*()+-=\\|\"\';:.,<>?\b\t\r\n /");
		while (st.hasMoreElements()) {
			String tok = st.nextToken();

			/* grab only the text tokens */
			int tok_type = MethodParser.getTokenType(tok);
			// A token is kept only if MethodParser gives it type IDENTIFIER and it is not a number, so "3"
			// above is never stored.
			if (tok_type == MethodParser.IDENTIFIER) {
				/* only keep the token if it's not a number */
				if (!MethodParser.isNumber(tok)) {
					tokens.add(tok);
				}
			}
		}
	}

	/**
	 * @return the statement
	 */
	public String getStatement() {
		return statement;
	}

	/**
	 * @param statement
	 *            the statement to set
	 */
	public void setStatement(String statement) {
		this.statement = statement;
	}

	/**
	 * @return the ndValues
	 */
	public List<String> getNdValues() {
		return ndValues;
	}

	/**
	 * @param ndValues
	 *            the ndValues to set
	 */
	public void setNdValues(List<String> ndValues) {
		this.ndValues = ndValues;
	}

	/**
	 * Return a list of assignment statements that implement the possible values
	 * of this ND statement; the statement is expected to be the left hand side
	 * of an assignment statement. An empty list is returned if no ndValues are
	 * set.
	 * 
	 * @return list of assignment statements
	 */
	public List<DVEStatement> getNDStatements() {
		List<DVEStatement> stmts = new ArrayList<DVEStatement>();
		// An empty ndValues list also yields an empty result.
		if (ndValues == null) {
			return stmts;
		}

		for (String nData : ndValues) {
			// The value is appended with no separator, so the statement must already end in the
			// operator. For example, "x = " plus "2" gives "x = 2". Each new statement is
			// re-tokenized and starts unpreserved.
			DVEStatement stmt = new DVEStatement(statement + nData);
			stmts.add(stmt);
		}
		return stmts;
	}

	/**
	 * @return the tokens
	 */
	public List<String> getTokens() {
		return tokens;
	}

	/**
	 * @return the preserved
	 */
	public boolean isPreserved() {
		return preserved;
	}

	/**
	 * @param preserved
	 *            the preserved to set
	 */
	public void setPreserved(boolean preserved) {
		this.preserved = preserved;
	}

}
