package ee.brivono.framework.mobile;

/**
 * Asks the image cache for one splash image: the file is downloaded from baseUrl when it is not
 * stored yet, and splashPrefix becomes the prefix of the active splash image.
 */
public class ImageRequest {
	private String baseUrl;
	private String splashPrefix;
	private String fileName;

	public ImageRequest(String baseUrl, String splashPrefix, String fileName) {
		this.baseUrl = baseUrl;
		this.splashPrefix = splashPrefix;
		this.fileName = fileName;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public String getSplashPrefix() {
		return splashPrefix;
	}

	public String getFileName() {
		return fileName;
	}
}
