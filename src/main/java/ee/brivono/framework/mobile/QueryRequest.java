/*
 * Carries one request as an operation and a parameter, optionally with an id, two times, a label,
 * four flags and fields copied from a ReminderInfo. The later getters read the same fields under
 * reminder-style names. getTitle() returns label, getText() returns id, and getRemindStamp() and
 * getEndStamp() return timestamp and delay. isBike(), mayStop(), mayExtend() and isNp() return
 * flags P, Q, R and S.
 */
package ee.brivono.framework.mobile;

public class QueryRequest {

	private String operation;
	private String param;
	private String id;
	private long timestamp;
	private String label;
	private long delay;
	private int level;
	private boolean flagP;
	private boolean flagQ;
	private boolean flagR;
	private boolean flagS;
	private String title;
	private String note;
	private String tag;
	private int priority;
	private String owner;
	private String source;
	private String extra;
	private int count;

	public QueryRequest() {
	}

	public QueryRequest(String operation, String param) {
		this.operation = operation;
		this.param = param;

		// A null param only prints a stack trace; construction still completes, with param left
		// null.
		if (param == null) {
			try {
				throw new Exception("cal op param: ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public QueryRequest(String operation, String id, long timestamp, String label, long delay, int level, boolean flagP, boolean flagQ, boolean flagR, boolean flagS, String param, ReminderInfo r) {

		// Delegating first applies the same null-param check. r must not be null, because each of
		// its getters is called below.
		this(operation, param);
		this.id = id;
		this.timestamp = timestamp;
		this.label = label;
		this.delay = delay;
		this.level = level;
		this.flagP = flagP;
		this.flagQ = flagQ;
		this.flagR = flagR;
		this.flagS = flagS;
		this.title = r.getTitle();
		this.note = r.getNote();
		this.tag = r.getTag();
		this.priority = r.getPriority();
		this.owner = r.getOwner();
		this.source = r.getSource();
		this.extra = r.getExtra();
		this.count = r.getCount();
	}

	public boolean isFlagS() {
		return this.flagS;
	}

	public boolean isFlagQ() {
		return this.flagQ;
	}

	public boolean isFlagR() {
		return this.flagR;
	}

	/**
	 * isRemoved() and isNew() rest on these two null checks.
	 */
	public boolean isIdNull() {
		return this.id == null;
	}

	public boolean isOperationNull() {
		return this.operation == null;
	}

	public String getOperation() {
		return this.operation;
	}

	public String getId() {
		return this.id;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public String getLabel() {
		return this.label;
	}

	public long getDelay() {
		return this.delay;
	}

	public boolean isFlagP() {
		return this.flagP;
	}

	/**
	 * A delete entry is built with the two-argument constructor, so it carries no id; its
	 * operation holds the reminder's stored id.
	 */
	public boolean isRemoved() {
		return isIdNull();
	}

	/**
	 * A reminder that has no stored id in its operation yet is new.
	 */
	public boolean isNew() {
		return isOperationNull();
	}

	public String getTitle() {
		// Reads label, not the title field filled from r.
		return this.label;
	}

	public String getText() {
		return this.id;
	}

	public long getRemindStamp() {
		return this.timestamp;
	}

	/**
	 * 0 when the session shows no expiry.
	 */
	public long getEndStamp() {
		return this.delay;
	}

	public boolean isBike() {
		return this.flagP;
	}

	public boolean mayStop() {
		return this.flagQ;
	}

	public boolean mayExtend() {
		return this.flagR;
	}

	public boolean isNp() {
		return this.flagS;
	}
}
