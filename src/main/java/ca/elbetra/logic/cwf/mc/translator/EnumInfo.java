package ca.elbetra.logic.cwf.mc.translator;

import java.util.ArrayList;
import java.util.List;

/**
 * An enum declared in another class and used by a task property file. The property file names it
 * as "Class.Enum" (the used name); its values, in declaration order, are filled in by EnumParser.
 */
public class EnumInfo {

	private String className;
	private String enumName;
	private List<String> values = new ArrayList<String>();

	public EnumInfo(String packageName, String className, String enumName) {
		this.className = className;
		this.enumName = enumName;
	}

	public String getEnumName() {
		return enumName;
	}

	public String getUsedName() {
		return className + "." + enumName;
	}

	public List<String> getValues() {
		return values;
	}
}
