package ee.brivono.framework.mobile;

/**
 * The reminders to store in one "now-remind:multiupdate" call, the texts of the reminder dialog,
 * and the handler that gets one reply per reminder.
 */
public class UpdateRequest {
	private ResultHandler responseHandler;
	private QueryRequest[] reminders;
	private String reminderDialogTitle;
	private String cancelButtonText;
	private String openButtonText;
	private String multipleParkingsText;

	/**
	 * Leaves every dialog text null.
	 */
	public UpdateRequest(ResultHandler responseHandler, Token extendCommand, QueryRequest[] reminders) {
		this.responseHandler = responseHandler;
		this.reminders = reminders;
	}

	/**
	 * Only the dialog title, the cancel and open button texts and the multiple parkings text are
	 * kept; the other texts, the settings and the extend command are not read.
	 */
	public UpdateRequest(ResultHandler responseHandler, String reminderDialogTitle, String okText, String cancelButtonText, String openButtonText, String multipleParkingsText, String shortTitle, String viewText, String language, Object settings, QueryRequest[] reminders, Token extendCommand) {
		this(responseHandler, extendCommand, reminders);
		this.reminderDialogTitle = reminderDialogTitle;
		this.cancelButtonText = cancelButtonText;
		this.openButtonText = openButtonText;
		this.multipleParkingsText = multipleParkingsText;
	}

	public QueryRequest[] getReminders() {
		return reminders;
	}

	public ResultHandler getResponseHandler() {
		return responseHandler;
	}

	public String getReminderDialogTitle() {
		return reminderDialogTitle;
	}

	public String getCancelButtonText() {
		return cancelButtonText;
	}

	public String getOpenButtonText() {
		return openButtonText;
	}

	public String getMultipleParkingsText() {
		return multipleParkingsText;
	}
}
