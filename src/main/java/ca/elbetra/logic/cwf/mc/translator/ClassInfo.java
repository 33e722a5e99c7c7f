package ca.elbetra.logic.cwf.mc.translator;

/**
 * A class imported by a task property file: its package and simple name.
 */
public class ClassInfo {

	private String packageName;
	private String className;

	public ClassInfo(String packageName, String className) {
		this.packageName = packageName;
		this.className = className;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getClassName() {
		return className;
	}
}
