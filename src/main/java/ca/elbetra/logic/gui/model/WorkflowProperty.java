package ca.elbetra.logic.gui.model;

/**
 * The settings of one workflow: where it lives, its name, its author, whether it is the root
 * net of its container and whether it is true-compensable. The clone counter numbers the copies
 * of a subnet during a translation.
 */
public class WorkflowProperty {

	public static final String FILE_EXTENSION = "cwf";

	/** Workspace path of the folder holding the workflow, e.g. "/proj/src/demo". */
	private String container;
	private String workflowName;
	private String authorName;
	private boolean rootNetFlag;
	private boolean trueCompensableFlag;
	private transient int cloneCounter = 0;

	/**
	 * The workflow name is the file name without its ".cwf" extension.
	 */
	public WorkflowProperty(String container, String fileName, String authorName, boolean rootNetFlag,
			boolean trueCompensableFlag) {
		this.container = container;
		if (fileName.endsWith("." + FILE_EXTENSION)) {
			fileName = fileName.substring(0, fileName.length() - FILE_EXTENSION.length() - 1);
		}
		this.workflowName = fileName;
		this.authorName = authorName;
		this.rootNetFlag = rootNetFlag;
		this.trueCompensableFlag = trueCompensableFlag;
	}

	public void updateAttributes(String authorName, boolean rootNetFlag, boolean trueCompensableFlag) {
		this.authorName = authorName;
		this.rootNetFlag = rootNetFlag;
		this.trueCompensableFlag = trueCompensableFlag;
	}

	public String getContainer() {
		return container;
	}

	public String getWorkflowName() {
		return workflowName;
	}

	public String getAuthorName() {
		return authorName;
	}

	public boolean isRootNetFlag() {
		return rootNetFlag;
	}

	public boolean isTrueCompensableFlag() {
		return trueCompensableFlag;
	}

	public int getCloneCounter() {
		return cloneCounter;
	}

	public void incrementCloneCounter() {
		cloneCounter++;
	}

	public void resetCloneCounter() {
		cloneCounter = 0;
	}

	/**
	 * The package of the generated project: the container's path below its source folder (the
	 * first two segments, project and source folder), e.g. "/proj/src/demo/app" gives "demo.app".
	 * A container with no path below a source folder gives its last segment.
	 */
	public String getRootPackage() {
		String[] segments = container.replace('\\', '/').replaceAll("^/+|/+$", "").split("/+");
		if (segments.length <= 2) {
			return segments[segments.length - 1];
		}
		String pkg = segments[2];
		for (int i = 3; i < segments.length; i++) {
			pkg += "." + segments[i];
		}
		return pkg;
	}

	/**
	 * The package of the workflow's generated classes: the root package and the workflow name.
	 */
	public String getPackageName() {
		return getRootPackage() + "." + workflowName;
	}
}
