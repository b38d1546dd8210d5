package ee.brivono.framework.mobile;

/**
 * Texts of one session reminder and its lead time in minutes, copied into its QueryRequest.
 */
public class ReminderInfo {
	private String title;
	private String note;
	private String tag;
	private int minutes;
	private String owner;
	private String source;
	private String extra;

	/**
	 * The zone is not read; the lead time serves as both priority and count.
	 */
	public ReminderInfo(String title, String note, String tag, int minutes, String owner, String source, String extra, String zone) {
		this.title = title;
		this.note = note;
		this.tag = tag;
		this.minutes = minutes;
		this.owner = owner;
		this.source = source;
		this.extra = extra;
	}

	public String getTitle() {
		return title;
	}

	public String getNote() {
		return note;
	}

	public String getTag() {
		return tag;
	}

	public int getPriority() {
		return minutes;
	}

	public String getOwner() {
		return owner;
	}

	public String getSource() {
		return source;
	}

	public String getExtra() {
		return extra;
	}

	public int getCount() {
		return minutes;
	}
}
