package ee.brivono.framework.mobile.android.images;

/**
 * One queued picture upload: the uploader's credentials, the picture's file path (the tag of its
 * "task" key in "uploadQueue") and the id of the fine it belongs to (the key's value).
 */
public class UploadTask {
    private String user;
    private String password;
    private String filePath;
    private String fineId;

    public UploadTask(String user, String password, String filePath, String fineId) {
        this.user = user;
        this.password = password;
        this.filePath = filePath;
        this.fineId = fineId;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFineId() {
        return fineId;
    }
}
